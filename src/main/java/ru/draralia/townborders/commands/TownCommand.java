/*
 * Handles the /town command and its tab completion. Admin subcommands are matched first and gated
 * by the townborders.admin permission, so console can run delete, clearallchunks and reload. Among
 * the other subcommands, console may only run list. Players can create, claim and unclaim chunks,
 * and view town info and lists. Chunk changes go to the Town model, TownManager.syncChunkOwner,
 * DatabaseManager.saveChunks and dynmap markers. The colour suggestion list is built once in the
 * constructor, and completion filters town names by ownership for non-admins.
 */
package ru.draralia.townborders.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import ru.draralia.townborders.TownBorders;
import ru.draralia.townborders.models.Town;

public class TownCommand implements CommandExecutor, TabCompleter {
    private final TownBorders plugin;
    /**
     * Colour names from the town-colors config section, then eight hex colours with "#" and the
     * same eight without it; filled once at construction, so a reload does not refresh it. Used
     * only for hints and completion, while create validates colours by format.
     */
    private final List<String> availableColors;

    public TownCommand(TownBorders plugin) {
        this.plugin = plugin;
        this.availableColors = new ArrayList<>();

        // getConfigurationSection returns null when the section is absent, so the guard skips
        // config names in that case.
        if (plugin.getConfig().getConfigurationSection("town-colors") != null) {
            availableColors.addAll(plugin.getConfig().getConfigurationSection("town-colors").getKeys(false));
        }

        availableColors.addAll(Arrays.asList(
                "#00FF00", "#FFD700", "#FF5555", "#00AAFF", "#FF00AA", "#AAFF00", "#FFAA00", "#AA00FF"
        ));

        availableColors.addAll(Arrays.asList(
                "00FF00", "FFD700", "FF5555", "00AAFF", "FF00AA", "AAFF00", "FFAA00", "AA00FF"
        ));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length > 0) {
            // Admin names are checked before the player check so these subcommands also work from
            // console; any sender lacking the permission is refused here.
            if (args[0].equalsIgnoreCase("addchunk") || args[0].equalsIgnoreCase("removechunk") ||
                    args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("clearallchunks") ||
                    args[0].equalsIgnoreCase("reload")) {

                if (!sender.hasPermission("townborders.admin")) {
                    sender.sendMessage(ChatColor.RED + plugin.getMessage("no_permission"));
                    return true;
                }
                return handleAdminCommand(sender, args);
            }
        }

        // Console and other non-player senders reach here only with a non-admin subcommand or
        // none; list is their one allowed choice.
        if (!(sender instanceof Player)) {
            if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
                showTownList(sender);
                return true;
            }
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "create":
                if (args.length < 2) {
                    player.sendMessage("§c/town create <name> [color]");
                    player.sendMessage("§7Available colors: " + String.join(", ", availableColors));
                    return true;
                }

                if (plugin.getTownManager().getTownByName(args[1]) != null) {
                    player.sendMessage(ChatColor.RED + plugin.getMessage("town_exists"));
                    return true;
                }

                // The third argument wins; otherwise default-town-color is used, and "#00FF00" is
                // used if that key is missing.
                String color = args.length >= 3 ? args[2] : plugin.getConfig().getString("default-town-color", "#00FF00");
                // A colour name from town-colors stands for its hex value.
                color = plugin.getConfig().getString("town-colors." + color, color);

                // A bare six-digit hex gets "#" prepended, e.g. "ff0000" → "#ff0000"; a name not
                // in town-colors, such as "purple", is rejected here. An empty string skips this
                // block and fails the next check.
                if (!color.startsWith("#") && !color.isEmpty()) {
                    if (color.matches("^[0-9A-Fa-f]{6}$")) {
                        color = "#" + color;
                    } else {
                        player.sendMessage("§cInvalid color format! Use hex format like #FF0000 or FF0000");
                        return true;
                    }
                }

                // Requires exactly "#" plus six hex digits, so short forms like "#F00" and
                // malformed config values are refused.
                if (!color.matches("^#[0-9A-Fa-f]{6}$")) {
                    player.sendMessage("§cInvalid color format! Use hex format like #FF0000 or FF0000");
                    return true;
                }

                // The outcome arrives through the callback's boolean; args[1] is captured for the
                // success text.
                plugin.getTownManager().createTown(player, args[1], color, success -> {
                    if (success) {
                        player.sendMessage(ChatColor.GREEN + plugin.getMessage("town_created", args[1]));
                    } else {
                        player.sendMessage(ChatColor.RED + plugin.getMessage("town_create_failed"));
                    }
                });
                break;

            case "claim":
                if (args.length < 2) {
                    player.sendMessage("§c/town claim <town_name>");
                    return true;
                }
                Town claimTown = plugin.getTownManager().getTownByName(args[1]);
                if (claimTown == null) {
                    player.sendMessage(ChatColor.RED + plugin.getMessage("town_not_found"));
                    return true;
                }
                // Ownership is compared by UUID; only the owner may claim for a named town.
                if (!claimTown.getOwner().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + plugin.getMessage("not_owner"));
                    return true;
                }
                // The chunk is the one the player stands in, not a chunk given as an argument.
                plugin.getTownManager().addChunk(player, player.getLocation().getChunk(), claimTown);
                break;

            case "unclaim":
                if (args.length < 2) {
                    player.sendMessage("§c/town unclaim <town_name>");
                    return true;
                }
                Town unclaimTown = plugin.getTownManager().getTownByName(args[1]);
                if (unclaimTown == null) {
                    player.sendMessage(ChatColor.RED + plugin.getMessage("town_not_found"));
                    return true;
                }
                if (!unclaimTown.getOwner().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + plugin.getMessage("not_owner"));
                    return true;
                }
                plugin.getTownManager().removeChunk(player, player.getLocation().getChunk(), unclaimTown);
                break;

            case "unclaimall":
                // Acts on the town TownManager associates with the player; the owner check below
                // still refuses a town owned by someone else.
                Town unclaimAllTown = plugin.getTownManager().getTownByPlayer(player.getUniqueId());
                if (unclaimAllTown == null) {
                    player.sendMessage(ChatColor.RED + plugin.getMessage("town_not_found"));
                    return true;
                }
                if (!unclaimAllTown.getOwner().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + plugin.getMessage("not_owner"));
                    return true;
                }

                // Count is read before the loop, because the loop empties the town.
                int chunksCount = unclaimAllTown.getChunks().size();
                // Iterates over a copy so removeChunk does not change the list being looped over.
                List<String> chunksToRemove = new ArrayList<>(unclaimAllTown.getChunks());
                for (String chunk : chunksToRemove) {
                    unclaimAllTown.removeChunk(chunk);
                    // Chunks are saved after each single removal, and the dynmap marker is removed
                    // alongside.
                    plugin.getDatabaseManager().saveChunks(unclaimAllTown);
                    plugin.getDynmap().removeChunkMarker(unclaimAllTown, chunk);
                }
                // Ownership is synced once, after the whole chunk set has changed.
                plugin.getTownManager().syncChunkOwner(unclaimAllTown);
                player.sendMessage("§aRemoved " + chunksCount + " chunks from " + unclaimAllTown.getName());
                break;

            case "info":
                Town town = null;
                if (args.length >= 2) {
                    town = plugin.getTownManager().getTownByName(args[1]);
                    if (town == null) {
                        player.sendMessage(ChatColor.RED + plugin.getMessage("town_not_found"));
                        return true;
                    }
                    // With a name given, only admins or the town's owner may view it; without a
                    // name, the player's own town is shown.
                    if (!player.hasPermission("townborders.admin") && !town.getOwner().equals(player.getUniqueId())) {
                        player.sendMessage(ChatColor.RED + plugin.getMessage("no_permission"));
                        return true;
                    }
                } else {
                    town = plugin.getTownManager().getTownByPlayer(player.getUniqueId());
                    if (town == null) {
                        player.sendMessage(ChatColor.RED + plugin.getMessage("town_not_found"));
                        return true;
                    }
                }
                player.sendMessage("§a=== " + town.getName() + " ===");
                // getOfflinePlayer(...).getName() can be null for a player the server has never
                // seen, which prints "null".
                player.sendMessage("§7Owner: §f" + Bukkit.getOfflinePlayer(town.getOwner()).getName());
                player.sendMessage("§7Chunks: §f" + town.getChunks().size());
                player.sendMessage("§7Color: §f" + town.getColor());
                break;

            case "list":
                showTownList(player);
                break;

            case "my":
                showMyTowns(player);
                break;

            default:
                sendHelp(player);
                break;
        }
        return true;
    }

    /**
     * Filters all towns by owner UUID and ignores the admin permission, unlike showTownList, which
     * shows admins every town.
     */
    private void showMyTowns(Player player) {
        List<Town> towns = plugin.getTownManager().getAllTowns();
        List<Town> playerTowns = towns.stream()
                .filter(t -> t.getOwner().equals(player.getUniqueId()))
                .collect(Collectors.toList());

        if (playerTowns.isEmpty()) {
            player.sendMessage("§eYou don't own any towns!");
            return;
        }

        player.sendMessage("§6=== Your Towns ===");
        for (Town town : playerTowns) {
            player.sendMessage("§7- " + town.getName() + " §7(Chunks: " + town.getChunks().size() + ")");
        }
        player.sendMessage("§7Total: " + playerTowns.size() + " towns");
    }

    /**
     * Reached only after the permission check in onCommand. It always returns true, so Bukkit
     * never prints the plugin.yml usage text.
     */
    private boolean handleAdminCommand(CommandSender sender, String[] args) {
        switch (args[0].toLowerCase()) {
            case "addchunk":
                if (!(sender instanceof Player)) {
                    sender.sendMessage("§cThis command must be used by a player!");
                    return true;
                }
                Player player = (Player) sender;
                if (args.length < 2) {
                    player.sendMessage("§c/town addchunk <town>");
                    return true;
                }
                Town town = plugin.getTownManager().getTownByName(args[1]);
                if (town != null) {
                    // Key format is world;x;z in chunk coordinates, e.g. chunk (3, -2) in world
                    // "world" gives "world;3;-2".
                    String chunkKey = player.getLocation().getChunk().getWorld().getName() + ";" +
                            player.getLocation().getChunk().getX() + ";" +
                            player.getLocation().getChunk().getZ();
                    // Adds straight to the Town model rather than through TownManager.addChunk,
                    // which claim uses.
                    town.addChunk(chunkKey);
                    plugin.getTownManager().syncChunkOwner(town);
                    // The dynmap marker is added only after the save future completes.
                    plugin.getDatabaseManager().saveChunks(town).thenRun(() ->
                            plugin.getDynmap().addChunkMarker(town, chunkKey));
                    player.sendMessage(ChatColor.GREEN + plugin.getMessage("admin_chunk_added", town.getName()));
                } else {
                    player.sendMessage(ChatColor.RED + plugin.getMessage("town_not_found"));
                }
                break;

            case "removechunk":
                if (!(sender instanceof Player)) {
                    sender.sendMessage("§cThis command must be used by a player!");
                    return true;
                }
                Player remPlayer = (Player) sender;
                if (args.length < 2) {
                    remPlayer.sendMessage("§c/town removechunk <town>");
                    return true;
                }
                Town remTown = plugin.getTownManager().getTownByName(args[1]);
                if (remTown != null) {
                    String chunkKey = remPlayer.getLocation().getChunk().getWorld().getName() + ";" +
                            remPlayer.getLocation().getChunk().getX() + ";" +
                            remPlayer.getLocation().getChunk().getZ();
                    // Only a chunk the town already holds is removed; otherwise the sender is told
                    // it is not claimed.
                    if (remTown.hasChunk(chunkKey)) {
                        remTown.removeChunk(chunkKey);
                        plugin.getTownManager().syncChunkOwner(remTown);
                        plugin.getDatabaseManager().saveChunks(remTown).thenRun(() ->
                                plugin.getDynmap().removeChunkMarker(remTown, chunkKey));
                        remPlayer.sendMessage("§aChunk removed from " + remTown.getName());
                    } else {
                        remPlayer.sendMessage("§cThis chunk is not claimed by " + remTown.getName());
                    }
                } else {
                    remPlayer.sendMessage(ChatColor.RED + plugin.getMessage("town_not_found"));
                }
                break;

            case "delete":
                // A missing town name ends the command with no reply.
                if (args.length < 2) return true;
                Town delTown = plugin.getTownManager().getTownByName(args[1]);
                if (delTown != null) {
                    plugin.getTownManager().deleteTown(delTown);
                    sender.sendMessage(ChatColor.GREEN + plugin.getMessage("admin_town_deleted"));
                } else {
                    sender.sendMessage(ChatColor.RED + plugin.getMessage("town_not_found"));
                }
                break;

            case "clearallchunks":
                if (args.length < 2) return true;
                Town clearTown = plugin.getTownManager().getTownByName(args[1]);
                if (clearTown != null) {
                    int count = clearTown.getChunks().size();
                    // Removes each chunk and its marker from a copy of the list, then saves once
                    // and syncs ownership after the loop.
                    List<String> chunksToRemove = new ArrayList<>(clearTown.getChunks());
                    for (String chunk : chunksToRemove) {
                        clearTown.removeChunk(chunk);
                        plugin.getDynmap().removeChunkMarker(clearTown, chunk);
                    }
                    plugin.getDatabaseManager().saveChunks(clearTown);
                    plugin.getTownManager().syncChunkOwner(clearTown);
                    sender.sendMessage("§aRemoved " + count + " chunks from " + clearTown.getName());
                } else {
                    sender.sendMessage(plugin.getMessage("town_not_found"));
                }
                break;

            case "reload":
                // Config is reloaded first so TownManager.reload and loadMessages read the new
                // values; loadMessages still uses the language chosen at enable.
                plugin.reloadConfig();
                plugin.getTownManager().reload();
                plugin.loadMessages();
                sender.sendMessage(ChatColor.GREEN + plugin.getMessage("reloaded"));
                break;

            default:
                sendAdminHelp(sender);
                break;
        }
        return true;
    }

    /**
     * Non-admin players see only towns they own, with a "Your Towns" header. Console and admins
     * see every town.
     */
    private void showTownList(CommandSender sender) {
        List<Town> towns = plugin.getTownManager().getAllTowns();

        if (sender instanceof Player && !sender.hasPermission("townborders.admin")) {
            Player player = (Player) sender;
            towns = towns.stream()
                    .filter(t -> t.getOwner().equals(player.getUniqueId()))
                    .collect(Collectors.toList());
            if (towns.isEmpty()) {
                player.sendMessage("§eYou don't own any towns!");
                return;
            }
            player.sendMessage("§6=== Your Towns ===");
        } else {
            if (towns.isEmpty()) {
                sender.sendMessage("§eNo towns created yet!");
                return;
            }
            sender.sendMessage("§6=== All Towns ===");
        }

        for (Town town : towns) {
            sender.sendMessage("§7- " + town.getName() + " §7(Chunks: " + town.getChunks().size() + ")");
        }
        sender.sendMessage("§7Total: " + towns.size() + " towns");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> result = new ArrayList<>();
        if (args.length == 1) {
            List<String> commands = new ArrayList<>(Arrays.asList("create", "claim", "unclaim", "unclaimall", "info", "list", "my"));
            if (sender.hasPermission("townborders.admin")) {
                commands.addAll(Arrays.asList("addchunk", "removechunk", "delete", "clearallchunks", "reload"));
            }
            for (String c : commands) {
                if (c.toLowerCase().startsWith(args[0].toLowerCase())) {
                    result.add(c);
                }
            }
        }
        if (args.length == 2) {
            // Town names are offered only for subcommands that take an existing town; create is
            // left out because it takes a new name.
            if (args[0].equalsIgnoreCase("claim") || args[0].equalsIgnoreCase("unclaim") ||
                    args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("addchunk") ||
                    args[0].equalsIgnoreCase("removechunk") || args[0].equalsIgnoreCase("delete") ||
                    args[0].equalsIgnoreCase("clearallchunks")) {

                List<Town> townsToShow;
                // Non-admin players are offered only towns they own, matching what showTownList
                // shows them.
                if (sender instanceof Player && !sender.hasPermission("townborders.admin")) {
                    Player player = (Player) sender;
                    townsToShow = plugin.getTownManager().getAllTowns().stream()
                            .filter(t -> t.getOwner().equals(player.getUniqueId()))
                            .collect(Collectors.toList());
                } else {
                    townsToShow = plugin.getTownManager().getAllTowns();
                }

                for (Town town : townsToShow) {
                    if (town.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        result.add(town.getName());
                    }
                }
            }
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("create")) {
            for (String c : availableColors) {
                // Each entry is matched by both its hashed and stored form, and the stored form is
                // suggested. E.g. typing "#ff" matches both "FFD700" (via "#FFD700") and
                // "#FFD700", so both are offered.
                String colorWithHash = c.startsWith("#") ? c : "#" + c;
                if (colorWithHash.toLowerCase().startsWith(args[2].toLowerCase()) ||
                        c.toLowerCase().startsWith(args[2].toLowerCase())) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    /**
     * The admin section is appended only for senders with townborders.admin.
     */
    private void sendHelp(Player player) {
        player.sendMessage("§6=== TownBorders Commands ===");
        player.sendMessage("§e/town create <name> [color] §7- create a town");
        player.sendMessage("§e/town claim <name> §7- claim a chunk for your town");
        player.sendMessage("§e/town unclaim <name> §7- remove a chunk from your town");
        player.sendMessage("§e/town unclaimall §7- remove all chunks from your town");
        player.sendMessage("§e/town info [name] §7- info about a town");
        player.sendMessage("§e/town list §7- list your towns");
        player.sendMessage("§e/town my §7- list all your towns");
        if (player.hasPermission("townborders.admin")) {
            player.sendMessage("§7--- Admin Commands ---");
            player.sendMessage("§e/town addchunk <town> §7- add current chunk to town");
            player.sendMessage("§e/town removechunk <town> §7- remove current chunk from town");
            player.sendMessage("§e/town clearallchunks <town> §7- remove ALL chunks from town");
            player.sendMessage("§e/town delete <town> §7- delete town");
            player.sendMessage("§e/town reload §7- reload plugin");
        }
    }

    private void sendAdminHelp(CommandSender sender) {
        sender.sendMessage("§6=== TownBorders Admin Commands ===");
        sender.sendMessage("§e/town addchunk <town> §7- add current chunk to town");
        sender.sendMessage("§e/town removechunk <town> §7- remove current chunk from town");
        sender.sendMessage("§e/town clearallchunks <town> §7- remove ALL chunks from town");
        sender.sendMessage("§e/town delete <town> §7- delete town");
        sender.sendMessage("§e/town reload §7- reload plugin");
    }
}
