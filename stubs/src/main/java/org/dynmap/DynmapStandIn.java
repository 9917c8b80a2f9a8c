/*
 * Keeps each corner's x, y and z but drops its world, which dynmap's addcorner also accepts.
 */
package org.dynmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the dynmap web-map plugin, not the real one: keeps marker areas in memory and
 * answers the dmarker commands addcorner, addarea, deletearea and listareas in its own log.
 */
public class DynmapStandIn extends JavaPlugin implements CommandExecutor {
    private static final Pattern OPTION = Pattern.compile("(\\w+):(\"[^\"]*\"|\\S+)");
    private final List<String> corners = new ArrayList<>();
    private final Map<String, String> areas = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        getCommand("dmarker").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        Matcher matcher = OPTION.matcher(String.join(" ", args));
        while (matcher.find()) options.put(matcher.group(1), matcher.group(2));
        String id = options.get("id");
        switch (args.length > 0 ? args[0] : "") {
            case "addcorner" -> {
                corners.add(args[1] + "," + args[2] + "," + args[3]);
                getLogger().info("Added corner " + corners.size());
            }
            case "addarea" -> {
                if (id == null || areas.containsKey(id)) {
                    getLogger().info("Error creating area");
                } else {
                    areas.put(id, "label:" + options.get("label") + " world:" + options.get("world") + " color:"
                            + options.get("color") + " fillcolor:" + options.get("fillcolor") + " corners:" + String.join(" ", corners));
                    getLogger().info("Added area id:" + id);
                }
                corners.clear();
            }
            case "deletearea" -> getLogger().info(areas.remove(id) != null ? "Deleted area id:" + id : "area not found");
            case "listareas" -> {
                areas.forEach((areaId, area) -> getLogger().info("id:" + areaId + " " + area));
                getLogger().info(areas.size() + " areas");
            }
            default -> getLogger().info("dmarker addcorner|addarea|deletearea|listareas");
        }
        return true;
    }
}
