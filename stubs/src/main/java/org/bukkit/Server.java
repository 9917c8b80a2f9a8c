/*
 * Tests make a new one per start and call tick to run scheduled tasks; joined players live only in
 * this instance.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.dynmap.DynmapStandIn;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server, not a real one: it loads the map stand-in "dynmap" and then each
 * plugin.yml on the classpath, ticks one main thread 20 times a second, and takes console lines:
 * join NAME [op], move NAME X Z, as NAME LINE, tab NAME LINE, stop, or a console command.
 */
public class Server {
    private final File folder;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new HashMap<>();
    private final World world = new World("world");
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out::println);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
            } catch (IOException ignored) {
            }
            input.add("stop");
        });
        reader.setDaemon(true);
        server.start();
        reader.start();
        // One console line a tick, as a server takes them.
        for (String line = input.poll(); !"stop".equals(line); line = input.poll()) {
            try {
                if (line != null) server.console(line);
            } catch (RuntimeException e) {
                server.print("Could not run \"" + line + "\": " + e);
            }
            server.tick();
            Thread.sleep(50);
        }
        server.stop();
    }

    public void start() {
        Bukkit.setServer(this);
        load(new DynmapStandIn(), "dynmap", List.of("dmarker"));
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
                try (InputStream in = url.openStream()) {
                    Map<String, Object> description = new Yaml().load(in);
                    Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
                    JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                            .getDeclaredConstructor().newInstance();
                    load(plugin, (String) description.get("name"), commands.keySet().stream().map(String::valueOf).toList());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            print("Could not load a plugin: " + e);
        }
        // Plugins are enabled in load order, dynmap always first, with none of the sorting by
        // plugin.yml depend and softdepend entries that Bukkit applies.
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Error enabling", e);
            }
        }
    }

    private void load(JavaPlugin plugin, String name, List<String> commands) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print("[" + name + "] " + level + record.getMessage() + (record.getThrown() != null ? ": " + record.getThrown() : ""));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        plugin.init(this, name, logger, commands);
        pluginManager.getPlugins().add(plugin);
    }

    /** Disables the plugins, last loaded first. */
    public void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (JavaPlugin plugin : plugins) {
            plugin.setEnabled(false);
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Error disabling", e);
            }
        }
    }

    public void tick() {
        scheduler.tick();
    }

    /** Runs one console line on the main thread. */
    public void console(String line) {
        String[] words = line.split(" ", 3);
        if (!List.of("join", "move", "as", "tab").contains(words[0])) {
            dispatchCommand(console, line);
        } else if (words.length > 1 && words[0].equals("join")) {
            players.put(words[1], new Player(this, words[1], words.length > 2 && words[2].equals("op"), new Location(world, 0, 0)));
        } else if (words.length < 3 || !players.containsKey(words[1])) {
            print("Usage: join NAME [op] | move NAME X Z | as NAME LINE | tab NAME LINE, for a player who joined");
        } else if (words[0].equals("move")) {
            Player player = players.get(words[1]);
            String[] xz = words[2].trim().split(" +");
            Location to = new Location(world, Integer.parseInt(xz[0]), Integer.parseInt(xz[1]));
            Location from = player.getLocation();
            // Unlike Bukkit, which fires PlayerMoveEvent before the player moves and can undo a
            // cancelled move, this moves the player first and ignores the event afterwards.
            player.setLocation(to);
            pluginManager.callEvent(new PlayerMoveEvent(player, from, to));
        } else if (words[0].equals("as")) {
            dispatchCommand(players.get(words[1]), words[2]);
        } else {
            String[] typed = words[2].split(" ", -1);
            PluginCommand command = pluginManager.getCommand(typed[0]);
            List<String> offered = command == null || command.getTabCompleter() == null ? List.of()
                    : command.getTabCompleter().onTabComplete(players.get(words[1]), command, typed[0],
                    Arrays.copyOfRange(typed, 1, typed.length));
            print("[" + words[1] + " tab] " + String.join(" ", offered));
        }
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        try {
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            // Unlike Bukkit, which wraps an executor's exception in a CommandException and throws
            // it, this prints the error and reports the command as handled.
            print("Error running /" + line + ": " + e);
            return true;
        }
    }

    /** Colour codes are dropped, as a plain console shows no colour. */
    public synchronized void print(String line) {
        out.accept(line.replaceAll("§.", ""));
    }

    /**
     * Only players who joined this Server object are found, whereas Bukkit also knows players who
     * played before.
     */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id))
                .findFirst().map(player -> (OfflinePlayer) player).orElse(() -> null);
    }

    public File getFolder() { return folder; }
    public CommandSender getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
}
