/*
 * Bukkit plugin entry point that wires the rest of the plugin together and serves localized text.
 * On enable it saves and reloads the config, reads the language, and loads messages. It then
 * creates the database, town and dynmap managers, registers the border listener when border
 * messages are enabled, and binds the town command as both executor and tab completer. Other
 * classes reach the managers through the getters or the static instance, and getMessage is their
 * shared text lookup. On disable, dynmap cleanup runs before the database is closed.
 */
package ru.draralia.townborders;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.draralia.townborders.commands.TownCommand;
import ru.draralia.townborders.managers.DatabaseManager;
import ru.draralia.townborders.managers.DynmapIntegration;
import ru.draralia.townborders.managers.TownManager;
import ru.draralia.townborders.models.TownBorderListener;

public class TownBorders extends JavaPlugin {
    /**
     * Set at the start of onEnable, so getInstance returns null until the plugin has been enabled.
     */
    private static TownBorders instance;
    private DatabaseManager databaseManager;
    private TownManager townManager;
    private DynmapIntegration dynmap;
    /**
     * Holds only top-level keys from the language YAML; loadMessages clears and refills it, so a
     * reload replaces the old set instead of merging with it.
     */
    private Map<String, String> messages = new HashMap<>();
    private String currentLanguage;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        reloadConfig();

        // Read before loadMessages because the resource path is built from this value; it is only
        // assigned here, so a later reload keeps the language chosen at enable.
        currentLanguage = getConfig().getString("language", "en");
        loadMessages();

        databaseManager = new DatabaseManager(this);
        townManager = new TownManager(this);
        dynmap = new DynmapIntegration(this);

        if (getConfig().getBoolean("border-messages.enabled", true)) {
            getServer().getPluginManager().registerEvents(new TownBorderListener(this), this);
            getLogger().info("Border messages enabled!");
        }

        TownCommand townCommand = new TownCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml, and this guard
        // avoids a NullPointerException in that case.
        if (getCommand("town") != null) {
            getCommand("town").setExecutor(townCommand);
            getCommand("town").setTabCompleter(townCommand);
        }

        Bukkit.getConsoleSender().sendMessage("§a[TownBorders] Plugin enabled! Language: " + currentLanguage);
    }

    @Override
    public void onDisable() {
        // Null checks let onDisable run even when onEnable stopped before these were created.
        if (dynmap != null) dynmap.cleanup();
        if (databaseManager != null) databaseManager.close();
        Bukkit.getConsoleSender().sendMessage("§c[TownBorders] Plugin disabled!");
    }

    /**
     * Reads /messages_<language>.yml from the plugin jar and falls back to /messages_en.yml. Any
     * exception is only logged, which can leave the map partly filled or empty.
     */
    public void loadMessages() {
        messages.clear();
        String filePath = "/messages_" + currentLanguage + ".yml";

        try (InputStream input = getClass().getResourceAsStream(filePath)) {
            if (input == null) {
                getLogger().warning("Language file not found: " + filePath + ", using English fallback");
                try (InputStream fallback = getClass().getResourceAsStream("/messages_en.yml")) {
                    if (fallback != null) {
                        YamlConfiguration msgConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(fallback, StandardCharsets.UTF_8));
                        for (String key : msgConfig.getKeys(false)) {
                            messages.put(key, msgConfig.getString(key));
                        }
                    }
                }
                // Returns before the success log; if the English file is also missing, the map
                // stays empty and getMessage returns keys as text.
                return;
            }

            YamlConfiguration msgConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
            for (String key : msgConfig.getKeys(false)) {
                messages.put(key, msgConfig.getString(key));
            }
            getLogger().info("Loaded " + messages.size() + " messages for language: " + currentLanguage);
        } catch (Exception e) {
            getLogger().warning("Failed to load language file: " + e.getMessage());
        }
    }

    public String getMessage(String key, String... args) {
        // An unknown key is returned as the message itself. {0}, {1}… are replaced by args in
        // order, then & colour codes are translated; e.g. "&aTown {0} created" with arg "Oak"
        // becomes "§aTown Oak created".
        String message = messages.getOrDefault(key, key);
        for (int i = 0; i < args.length; i++) {
            message = message.replace("{" + i + "}", args[i]);
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public static TownBorders getInstance() { return instance; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public TownManager getTownManager() { return townManager; }
    public DynmapIntegration getDynmap() { return dynmap; }
}
