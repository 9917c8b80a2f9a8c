/*
 * Dispatches events by reflection at call time and ignores handler priority, which Bukkit uses to
 * order handlers.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Bukkit plugin manager: the loaded plugins, their commands and their listeners. */
public class PluginManager {
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Map.Entry<Plugin, Listener>> listeners = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(Map.entry(plugin, listener));
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public List<JavaPlugin> getPlugins() { return plugins; }

    public PluginCommand getCommand(String label) {
        return plugins.stream().filter(JavaPlugin::isEnabled).map(plugin -> plugin.getCommand(label))
                .filter(command -> command != null).findFirst().orElse(null);
    }

    /** Hands the event to each @EventHandler method of an enabled plugin that takes its type. */
    public void callEvent(Object event) {
        for (Map.Entry<Plugin, Listener> entry : listeners) {
            if (!entry.getKey().isEnabled()) continue;
            // Only public methods count here; Bukkit also finds a listener's non-public handler
            // methods.
            for (Method method : entry.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getValue(), event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        entry.getKey().getLogger().log(Level.SEVERE, "Could not pass event", cause);
                    }
                }
            }
        }
    }
}
