package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit event of a player walking from one place to another. */
public record PlayerMoveEvent(Player getPlayer, Location getFrom, Location getTo) {
}
