package ru.draralia.townborders.models;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A town and the chunks it holds, as keys of the form "world;x;z".
 */
public class Town {
    private final int id;
    private final String name;
    private final UUID owner;
    private final String color;
    private final List<String> chunks = new ArrayList<>();

    public Town(int id, String name, UUID owner, String color) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.color = color;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public UUID getOwner() { return owner; }
    public String getColor() { return color; }

    /** The town's own list, not a copy: changes made through it change the town. */
    public List<String> getChunks() { return chunks; }

    public boolean hasChunk(String chunkKey) {
        return chunks.contains(chunkKey);
    }

    /**
     * Skips a key already held, so the list stays free of duplicates while it changes only here.
     * The check scans the whole list.
     */
    public void addChunk(String chunkKey) {
        if (!chunks.contains(chunkKey)) {
            chunks.add(chunkKey);
        }
    }

    /**
     * Removes the first equal key; with no duplicates that is the only one.
     */
    public void removeChunk(String chunkKey) {
        chunks.remove(chunkKey);
    }
}
