/*
 * Mirrors town claims onto the Dynmap web map as one filled square area per claimed chunk, driving
 * Dynmap only through console "dmarker" commands. The constructor checks once whether Dynmap is
 * loaded, and every public method returns early when it is not. Adding, removing and refreshing
 * markers is deferred to a scheduled main-thread task, while the cleanup methods delete areas at
 * once on the calling thread. Chunk keys arrive as "world;x;z" strings, and each area id is
 * rebuilt from them as "town_<id>_<world>_<x>_<z>", so creation and deletion address the same
 * area.
 */
package ru.draralia.townborders.managers;

import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

import ru.draralia.townborders.TownBorders;
import ru.draralia.townborders.models.Town;

public class DynmapIntegration {
    private final TownBorders plugin;
    private final boolean enabled;
    private final Logger dynmapLogger;

    public DynmapIntegration(TownBorders plugin) {
        this.plugin = plugin;
        this.enabled = Bukkit.getPluginManager().getPlugin("dynmap") != null;
        this.dynmapLogger = enabled ? Bukkit.getPluginManager().getPlugin("dynmap").getLogger() : null;

        if (enabled) {
            plugin.getLogger().info("Dynmap found");
            suppressLogging();
        }
    }

    // Hides Dynmap's console output produced by the marker commands sent from this class
    private void suppressLogging() {
        if (dynmapLogger == null) return;

        // The new filter wraps whatever filter Dynmap already had, so messages that pass the text
        // checks are still judged by it; with no previous filter they are logged.
        final Filter oldFilter = dynmapLogger.getFilter();
        dynmapLogger.setFilter(new Filter() {
            @Override
            public boolean isLoggable(LogRecord record) {
                String msg = record.getMessage();
                // Only these fixed substrings are dropped; any other Dynmap message, or one with a
                // null message, falls through to the previous filter.
                if (msg != null && (
                        msg.contains("Error creating area") ||
                                msg.contains("area not found") ||
                                msg.contains("Added corner") ||
                                msg.contains("Deleted area") ||
                                msg.contains("Added area")
                )) {
                    return false;
                }
                return oldFilter != null ? oldFilter.isLoggable(record) : true;
            }
        });
    }

    private void sendDynmapCommand(String command) {
        if (!enabled) return;
        // Commands run as the console, so they must be issued on the main thread; every caller
        // reaches this through a scheduled task or from onDisable.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    /**
     * Called on the main thread from TownManager; each town gets its own scheduled task, so all
     * markers are rebuilt one tick later.
     */
    public void updateAllMarkers() {
        for (Town town : plugin.getTownManager().getAllTowns()) {
            updateTownMarkers(town);
        }
    }

    private void createMarkerDirect(Town town, String chunkKey) {
        // Keys with fewer than three parts are skipped silently, but non-numeric coordinates make
        // Integer.parseInt throw NumberFormatException.
        String[] parts = chunkKey.split(";");
        if (parts.length < 3) return;

        String worldName = parts[0];
        int chunkX = Integer.parseInt(parts[1]);
        int chunkZ = Integer.parseInt(parts[2]);

        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        // The max edge is the first block of the next chunk, so the square covers all 16 blocks:
        // chunk -2;5 gives x -32..-16 and z 80..96.
        int maxX = (chunkX + 1) * 16;
        int maxZ = (chunkZ + 1) * 16;

        String areaId = "town_" + town.getId() + "_" + worldName + "_" + chunkX + "_" + chunkZ;
        String color = town.getColor();
        // Strips a leading '#' and then every non-hex character, e.g. "#FF8800" becomes "FF8800".
        String dynmapColor = (color.startsWith("#") ? color.substring(1) : color).replaceAll("[^0-9A-Fa-f]", "");

        // Deleting first lets a repeated call for the same chunk replace its area instead of
        // colliding with the existing id.
        sendDynmapCommand("dmarker deletearea id:" + areaId);
        // The four corners trace the square in order, and the following addarea builds the area
        // from the corners queued so far.
        sendDynmapCommand(String.format("dmarker addcorner %d %d %d %s", minX, 0, minZ, worldName));
        sendDynmapCommand(String.format("dmarker addcorner %d %d %d %s", maxX, 0, minZ, worldName));
        sendDynmapCommand(String.format("dmarker addcorner %d %d %d %s", maxX, 0, maxZ, worldName));
        sendDynmapCommand(String.format("dmarker addcorner %d %d %d %s", minX, 0, maxZ, worldName));
        String createAreaCommand = String.format("dmarker addarea id:%s label:%s world:%s color:%s fillcolor:%s",
                areaId, quoteArg(town.getName()), worldName, dynmapColor, dynmapColor);
        sendDynmapCommand(createAreaCommand);
    }

    private static String quoteArg(String value) {
        // Removes double quotes and control characters before wrapping in quotes, so a name like
        // My "Town" is passed as "My Town" and cannot end the quoted label early.
        return "\"" + value.replaceAll("[\"\\p{Cntrl}]", "") + "\"";
    }

    public void addChunkMarker(Town town, String chunkKey) {
        if (!enabled) return;

        new BukkitRunnable() {
            @Override
            public void run() {
                createMarkerDirect(town, chunkKey);
            }
        }.runTask(plugin);
    }

    public void removeChunkMarker(Town town, String chunkKey) {
        if (!enabled) return;

        new BukkitRunnable() {
            @Override
            public void run() {
                String[] parts = chunkKey.split(";");
                if (parts.length < 3) return;

                // The id is built from the raw key parts, matching the id createMarkerDirect made
                // from the parsed numbers as long as the coordinates are written plainly.
                String areaId = "town_" + town.getId() + "_" + parts[0] + "_" + parts[1] + "_" + parts[2];
                sendDynmapCommand("dmarker deletearea id:" + areaId);
            }
        }.runTask(plugin);
    }

    public void updateTownMarkers(Town town) {
        if (!enabled) return;

        new BukkitRunnable() {
            @Override
            public void run() {
                // Walks the town's chunk list when the task runs, not when it is scheduled, so
                // chunks added in between are included.
                for (String chunkKey : town.getChunks()) {
                    createMarkerDirect(town, chunkKey);
                }
            }
        }.runTask(plugin);
    }

    // Deletes at once, on the calling thread: from onDisable no task can be scheduled any more.
    public void cleanupTown(Town town) {
        if (!enabled) return;

        for (String chunkKey : town.getChunks()) {
            String[] parts = chunkKey.split(";");
            if (parts.length < 3) continue;

            String areaId = "town_" + town.getId() + "_" + parts[0] + "_" + parts[1] + "_" + parts[2];
            sendDynmapCommand("dmarker deletearea id:" + areaId);
        }
    }

    public void cleanup() {
        if (!enabled) return;

        // Iterates a copy from getAllTowns, so towns removed during cleanup do not disturb the
        // loop.
        for (Town town : plugin.getTownManager().getAllTowns()) {
            cleanupTown(town);
        }
    }
}
