/*
 * Watches player movement across chunk borders and shows an enter or exit notice when the town
 * under the player changes. Each player's last announced town name and the time of the last notice
 * are kept in per-UUID maps; the town lookup goes through TownManager. Notices are built from
 * config or plugin messages, colour-coded with '&', and sent as a title, chat line or action bar,
 * depending on several config switches read on every call.
 */
package ru.draralia.townborders.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitRunnable;

import ru.draralia.townborders.TownBorders;

public class TownBorderListener implements Listener {

    private final TownBorders plugin;
    private final Map<UUID, String> lastTown = new HashMap<>();
    private final Map<UUID, Long> messageCooldown = new HashMap<>();

    public TownBorderListener(TownBorders plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Moves within one chunk cannot change the town, so only chunk crossings are checked.
        if (event.getFrom().getChunk().equals(event.getTo().getChunk())) {
            return;
        }

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Town currentTown = plugin.getTownManager().getTownByChunk(event.getTo().getChunk());
        String currentTownName = currentTown != null ? currentTown.getName() : null;
        String lastTownName = lastTown.get(uuid);

        long now = System.currentTimeMillis();
        long cooldown = plugin.getConfig().getLong("border-messages.cooldown", 3000);

        // Inside the cooldown the method returns before touching lastTown, so crossings then are
        // not recorded: with the default 3000 ms and a notice at 10000, a move at 12000 is ignored
        // and one at 13000 is handled.
        if (messageCooldown.containsKey(uuid)) {
            if (messageCooldown.get(uuid) + cooldown > now) {
                return;
            }
        }

        // Going straight from one town into another gives only an enter notice for the new town,
        // with no exit notice for the old one.
        if (currentTownName != null && !currentTownName.equals(lastTownName)) {
            lastTown.put(uuid, currentTownName);
            messageCooldown.put(uuid, now);
            sendBorderMessage(player, "enter", currentTownName);
        }
        else if (currentTownName == null && lastTownName != null) {
            lastTown.remove(uuid);
            messageCooldown.put(uuid, now);
            sendBorderMessage(player, "exit", lastTownName);
        }
    }

    private void sendBorderMessage(Player player, String type, String townName) {
        String messageType = plugin.getConfig().getString("border-messages.type", "title");
        boolean titleEnabled = plugin.getConfig().getBoolean("border-messages.title-enabled", true);
        boolean actionbarEnabled = plugin.getConfig().getBoolean("border-messages.actionbar-enabled", true);
        boolean showInActionbarAfterTitle = plugin.getConfig().getBoolean("border-messages.show-in-actionbar", true);
        int titleFadeIn = plugin.getConfig().getInt("border-messages.title-fade-in", 10);
        int titleShow = plugin.getConfig().getInt("border-messages.title-show", 40);
        int titleFadeOut = plugin.getConfig().getInt("border-messages.title-fade-out", 10);
        String configMessage = plugin.getConfig().getString("border-messages." + type + "_message");
        String message;

        if (configMessage != null && !configMessage.isEmpty()) {
            // "{0}" in the configured text is replaced with the town name; an absent or empty
            // entry falls back to the plugin's enter_town or exit_town message.
            message = configMessage.replace("{0}", townName);
        } else {
            message = type.equals("enter") ?
                    plugin.getMessage("enter_town", townName) :
                    plugin.getMessage("exit_town", townName);
        }

        String coloredMessage = ChatColor.translateAlternateColorCodes('&', message);

        if (titleEnabled) {
            // Any type other than "chat" falls to a title, including "actionbar", so that type
            // also sends a title while titles are enabled.
            switch (messageType.toLowerCase()) {
                case "title":
                    player.sendTitle(coloredMessage, "", titleFadeIn, titleShow, titleFadeOut);
                    break;
                case "chat":
                    player.sendMessage(coloredMessage);
                    break;
                default:
                    player.sendTitle(coloredMessage, "", titleFadeIn, titleShow, titleFadeOut);
                    break;
            }
        }

        if (actionbarEnabled) {
            if (messageType.equalsIgnoreCase("actionbar")) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        new TextComponent(coloredMessage));
            } else if (titleEnabled && showInActionbarAfterTitle) {
                // The delay is in server ticks; the default 20 is one second at the normal 20
                // ticks per second.
                long actionbarDelay = plugin.getConfig().getLong("border-messages.actionbar-delay", 20);

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                                new TextComponent(coloredMessage));
                    }
                }.runTaskLater(plugin, actionbarDelay);
            } else if (!titleEnabled) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        new TextComponent(coloredMessage));
            }
        }
    }
}
