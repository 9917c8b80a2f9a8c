/*
 * Holds every town in memory, keyed by id, together with a reverse index from chunk key
 * ("world;x;z") to owning town id. Lookups read only these maps; changes update memory first, then
 * persist through the database manager's futures, and finally hop to the main thread through the
 * scheduler before touching Dynmap or running callbacks. Both maps are concurrent because the
 * database futures' continuations may write to them off the main thread. Until the first load
 * completes, every lookup returns null.
 */
package ru.draralia.townborders.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.entity.Player;

import ru.draralia.townborders.TownBorders;
import ru.draralia.townborders.models.Town;

public class TownManager {
    private final TownBorders plugin;
    private final Map<Integer, Town> towns = new ConcurrentHashMap<>();
    /**
     * Must always agree with each town's own chunk list; addChunk, removeChunkInternal, deleteTown
     * and syncChunkOwner change both together.
     */
    private final Map<String, Integer> chunkOwner = new ConcurrentHashMap<>();

    public TownManager(TownBorders plugin) {
        this.plugin = plugin;
        load();
    }

    private void load() {
        // Runs when the database future completes, possibly on another thread, so the marker
        // refresh is pushed to the main thread.
        plugin.getDatabaseManager().getAllTowns().thenAccept(list -> {
            towns.clear();
            chunkOwner.clear();

            for (Town town : list) {
                towns.put(town.getId(), town);
                for (String chunk : town.getChunks()) {
                    chunkOwner.put(chunk, town.getId());
                }
                plugin.getLogger().info("Loaded town: " + town.getName() + " (ID: " + town.getId() + ")");
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getDynmap().updateAllMarkers();
            });

            plugin.getLogger().info("Loaded " + towns.size() + " towns");
        });
    }

    public Town getTownByName(String name) {
        // Case-insensitive linear scan; if names differ only in case, the first one met wins.
        return towns.values().stream()
                .filter(t -> t.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public Town getTownByPlayer(UUID uuid) {
        // Returns the first town whose owner matches, so a player owning several towns gets only
        // one of them.
        Town result = towns.values().stream()
                .filter(t -> t.getOwner().equals(uuid))
                .findFirst()
                .orElse(null);

        if (result != null) {
            plugin.getLogger().info("getTownByPlayer: " + uuid + " -> " + result.getName());
        }
        return result;
    }

    public Town getTownByChunk(Chunk chunk) {
        String key = chunk.getWorld().getName() + ";" + chunk.getX() + ";" + chunk.getZ();
        Integer id = chunkOwner.get(key);
        return id != null ? towns.get(id) : null;
    }

    public void createTown(Player player, String name, String color, Consumer<Boolean> callback) {
        // The name check happens before the asynchronous insert, so two requests for the same name
        // made together can both pass it.
        if (getTownByName(name) != null) {
            plugin.getLogger().warning("Town name already exists: " + name);
            callback.accept(false);
            return;
        }

        plugin.getDatabaseManager().createTown(name, player.getUniqueId(), color).thenAccept(id -> {
            // The database reports failure as id -1; either way the callback is run on the main
            // thread.
            if (id != -1) {
                Town town = new Town(id, name, player.getUniqueId(), color);
                // A new town has no chunks yet, so chunkOwner needs no update here.
                towns.put(id, town);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.getDynmap().updateAllMarkers();
                    callback.accept(true);
                });

                plugin.getLogger().info("Created town: " + name + " (ID: " + id + ")");
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> callback.accept(false));
                plugin.getLogger().severe("Failed to create town: " + name);
            }
        });
    }

    public void addChunk(Player player, Chunk chunk, Town town) {
        String chunkKey = chunk.getWorld().getName() + ";" + chunk.getX() + ";" + chunk.getZ();

        Town existingOwner = getTownByChunk(chunk);
        // A chunk owned by another town is refused; one already owned by this town is caught by
        // the next check instead.
        if (existingOwner != null && existingOwner.getId() != town.getId()) {
            player.sendMessage(plugin.getMessage("chunk_already_claimed", existingOwner.getName()));
            return;
        }

        if (town.hasChunk(chunkKey)) {
            player.sendMessage(plugin.getMessage("chunk_already_yours"));
            return;
        }

        // Memory is updated before saving, so the claim takes effect at once even though the save
        // is still pending.
        town.addChunk(chunkKey);
        chunkOwner.put(chunkKey, town.getId());

        player.sendMessage(plugin.getMessage("chunk_added", town.getName()));

        plugin.getDatabaseManager().saveChunks(town).thenRun(() -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // addChunkMarker schedules once more, so the map area appears a tick after the
                // save has finished.
                plugin.getDynmap().addChunkMarker(town, chunkKey);
            });
        });
    }

    public void removeChunk(Player player, Chunk chunk, Town town) {
        String chunkKey = chunk.getWorld().getName() + ";" + chunk.getX() + ";" + chunk.getZ();

        // Only the given town's own chunks can be removed; another town's chunk gets the same
        // refusal as unclaimed land.
        if (!town.hasChunk(chunkKey)) {
            player.sendMessage(plugin.getMessage("chunk_not_yours", town.getName()));
            return;
        }

        removeChunkInternal(town, chunkKey);
        player.sendMessage(plugin.getMessage("chunk_removed", town.getName()));
    }

    private void removeChunkInternal(Town town, String chunkKey) {
        town.removeChunk(chunkKey);
        chunkOwner.remove(chunkKey);

        plugin.getDatabaseManager().saveChunks(town).thenRun(() -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getDynmap().removeChunkMarker(town, chunkKey);
            });
        });
    }

    /** Brings chunkOwner in step with a town whose chunk list was changed directly. */
    public void syncChunkOwner(Town town) {
        // Clears every chunk mapped to this town first, so chunks dropped from its list lose their
        // owner before the current ones are put back.
        chunkOwner.values().removeIf(id -> id == town.getId());
        for (String chunk : town.getChunks()) {
            chunkOwner.put(chunk, town.getId());
        }
    }

    public void deleteTown(Town town) {
        plugin.getLogger().info("Deleting town: " + town.getName() + " (ID: " + town.getId() + ")");

        for (String chunkKey : town.getChunks()) {
            String[] parts = chunkKey.split(";");
            if (parts.length >= 3) {
                String areaId = "town_" + town.getId() + "_" + parts[0] + "_" + parts[1] + "_" + parts[2];
                // Deletes the map areas on the calling thread before the chunk list is cleared
                // below, since the ids are built from those keys.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "dmarker deletearea id:" + areaId);
            }
        }

        for (String chunk : town.getChunks()) {
            chunkOwner.remove(chunk);
        }
        town.getChunks().clear();

        // The emptied chunk list is saved first and the town record is deleted only after that
        // save completes.
        plugin.getDatabaseManager().saveChunks(town).thenRun(() -> {
            plugin.getDatabaseManager().deleteTown(town.getId());
        });

        towns.remove(town.getId());
    }

    public void deleteTownByName(String name) {
        Town town = getTownByName(name);
        if (town != null) {
            deleteTown(town);
        }
    }

    public List<Town> getAllTowns() {
        // Returns a copy, so callers may iterate it while towns are added or removed.
        return new ArrayList<>(towns.values());
    }

    public void reload() {
        // Between these clears and the load finishing, every lookup returns null.
        towns.clear();
        chunkOwner.clear();
        load();
    }
}
