/*
 * Operators hold every permission and others none, whereas Bukkit also honours each permission's
 * declared default.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** Stand-in for a player on the stand-in Server: what it is sent goes to the server's output. */
public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final boolean op;
    private Location location;

    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.location = location;
    }

    /** The same id for the same name, across restarts. */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    @Override public String getName() { return name; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    /**
     * Prints only the title; the subtitle and fade times are ignored.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + " title] " + title);
    }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent component) {
            server.print("[" + name + (type == ChatMessageType.ACTION_BAR ? " actionbar] " : "] ") + component.toPlainText());
        }
    }
}
