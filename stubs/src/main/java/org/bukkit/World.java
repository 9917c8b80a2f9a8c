package org.bukkit;

/** Stand-in for a Bukkit world: only its name. */
public record World(String getName) {
}
