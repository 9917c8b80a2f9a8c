/*
 * Reads config.yml without merging in the bundled defaults, as Bukkit does.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API's plugin base class, set up by the stand-in Server. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the stand-in Server after the no-argument constructor. */
    public void init(Server server, String name, Logger logger, Collection<String> commandNames) {
        this.server = server;
        this.name = name;
        this.logger = logger;
        this.dataFolder = new File(server.getFolder(), "plugins/" + name);
        // Commands are matched by exact name only; Bukkit's getCommand also lowercases the name
        // and accepts aliases.
        commandNames.forEach(command -> commands.put(command, new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Copies the config.yml resource into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public void reloadConfig() {
        try (Reader reader = new FileReader(new File(dataFolder, "config.yml"), StandardCharsets.UTF_8)) {
            config = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            config = new YamlConfiguration(null);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String command) { return commands.get(command); }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public String getName() { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
