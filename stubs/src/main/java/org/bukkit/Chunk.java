package org.bukkit;

/** Stand-in for a Bukkit chunk: two chunks are equal when world, x and z are. */
public record Chunk(World getWorld, int getX, int getZ) {
}
