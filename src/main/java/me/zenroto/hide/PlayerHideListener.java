/*
 * Bukkit event listener that applies the hidden sets to joins, quits, chat, tab completion and the
 * list commands. Each handler checks the sender's or the viewer's hide.see or hideLive.see
 * permission and hides or filters only for those who lack it. On join it hides the new player from
 * others, hides already-online hidden players from the new player, and puts hideLive players back
 * into the nametag team.
 */
package me.zenroto.hide;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class PlayerHideListener implements Listener {

    private final HidePlugin plugin;

    public PlayerHideListener(HidePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        boolean isHidden = plugin.getHiddenPlayers().contains(player.getUniqueId());
        boolean isHiddenLive = plugin.getHiddenLivePlayers().contains(player.getUniqueId());

        if (isHidden || isHiddenLive) {
            // The join message is suppressed for both lists, though only the plain hide list also
            // hides the player's entity here.
            event.setJoinMessage(null); // Скрываем сообщение о входе
            if (isHidden) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (!online.hasPermission("hide.see")) {
                        online.hidePlayer(plugin, player); // Скрываем вошедшего от остальных
                    }
                }
            }
        }

        // This is the reverse direction: a newcomer without hide.see must not see players on the
        // hide list who are already online.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (plugin.getHiddenPlayers().contains(online.getUniqueId()) && !player.hasPermission("hide.see")) {
                player.hidePlayer(plugin, online);
            }
        }

        // The team entry is added again on each join, with the team created if absent.
        if (isHiddenLive) {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam("hideLiveTeam");
            if (team == null) {
                team = scoreboard.registerNewTeam("hideLiveTeam");
                team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
            }
            team.addEntry(player.getName());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (plugin.getHiddenPlayers().contains(event.getPlayer().getUniqueId()) ||
                plugin.getHiddenLivePlayers().contains(event.getPlayer().getUniqueId())) {
            event.setQuitMessage(null); // Скрываем сообщение о выходе
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (plugin.getHiddenPlayers().contains(player.getUniqueId())) {
            // A message from a hide-list player reaches only recipients who hold hide.see.
            event.getRecipients().removeIf(p -> !p.hasPermission("hide.see"));
        }
        if (plugin.getHiddenLivePlayers().contains(player.getUniqueId())) {
            // The snapshot is taken before the removal so that recipients removed below still
            // receive the anonymous copy. If the sender is on both lists, the earlier removal has
            // already left only hide.see holders here.
            Player[] recipients = event.getRecipients().toArray(new Player[0]);
            event.getRecipients().removeIf(p -> !p.hasPermission("hideLive.see"));
            // The format drops any prefix and shows only the name and the message to the
            // recipients still listed, who all hold hideLive.see.
            event.setFormat("%1$s: %2$s");
            for (Player recipient : recipients) {
                if (!recipient.hasPermission("hideLive.see")) {
                    recipient.sendMessage("???: " + event.getMessage());
                    event.getRecipients().remove(recipient); // Убираем из стандартного механизма
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onTabComplete(TabCompleteEvent event) {
        if (event.getSender() instanceof Player player) {
            if (!player.hasPermission("hide.see")) {
                // Each completion is looked up as a player name, and any that resolves to a hidden
                // UUID is dropped. HIGH priority makes this run after normal-priority handlers
                // have added their entries.
                event.getCompletions().removeIf(completion -> {
                    OfflinePlayer target = Bukkit.getOfflinePlayer(completion);
                    return plugin.getHiddenPlayers().contains(target.getUniqueId());
                });
            }
            if (!player.hasPermission("hideLive.see")) {
                event.getCompletions().removeIf(completion -> {
                    OfflinePlayer target = Bukkit.getOfflinePlayer(completion);
                    return plugin.getHiddenLivePlayers().contains(target.getUniqueId());
                });
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage().toLowerCase();

        // Matching is by prefix on the lowercased message, and the command is then cancelled, so
        // the server's own list output never runs.
        if (message.startsWith("/list") || message.startsWith("/who") || message.startsWith("/online")) {
            StringBuilder visibleList = new StringBuilder();
            int visibleCount = 0;

            for (Player online : Bukkit.getOnlinePlayers()) {
                boolean isHidden = plugin.getHiddenPlayers().contains(online.getUniqueId()) && !player.hasPermission("hide.see");
                boolean isHiddenLive = plugin.getHiddenLivePlayers().contains(online.getUniqueId()) && !player.hasPermission("hideLive.see");

                // A player counts as visible unless they are on a list whose see permission this
                // sender lacks. For example, with A, B and C online, C on the hide list and a
                // sender without hide.see, the sender gets 2 followed by A, B.
                if (!isHidden && !isHiddenLive) {
                    if (visibleList.length() > 0) {
                        visibleList.append(", ");
                    }
                    visibleList.append(online.getName());
                    visibleCount++;
                }
            }

            if (visibleCount == 0) {
                player.sendMessage(ChatColor.YELLOW + "Онлайн игроков: 0");
            } else {
                player.sendMessage(ChatColor.YELLOW + "Онлайн игроков: " + visibleCount + ": " + visibleList);
            }
            event.setCancelled(true);
        }
    }
}
