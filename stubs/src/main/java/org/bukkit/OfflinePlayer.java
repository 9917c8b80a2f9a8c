package org.bukkit;

/** Stand-in for a Bukkit offline player: its name, null for a player never seen. */
public interface OfflinePlayer {
    String getName();
}
