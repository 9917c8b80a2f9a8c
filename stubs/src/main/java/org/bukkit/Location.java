package org.bukkit;

/** Stand-in for a Bukkit location: a block x,z in a world. */
public record Location(World world, int x, int z) {
    public Chunk getChunk() {
        return new Chunk(world, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
    }
}
