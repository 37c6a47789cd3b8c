/*
 * Handles the hide and hideLive commands, which toggle a named player's UUID in one of the
 * plugin's two hidden sets, save the sets to config, and apply the change at once if the target is
 * online. Plain hide works through per-viewer hidePlayer/showPlayer for viewers lacking the see
 * permission. hideLive works through a scoreboard team that never shows nametags, while
 * HidePlugin's packet filter drops those players from the tab list. It also offers tab completion
 * of player names that skips hidden players for senders without the matching see permission.
 */
package me.zenroto.hide;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class HideCommand implements CommandExecutor, TabCompleter {

    private final HidePlugin plugin;

    public HideCommand(HidePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // One executor serves both commands; the command name picks the permission pair and the
        // set used in every later step.
        boolean isHideLive = command.getName().equalsIgnoreCase("hideLive");
        String permission = isHideLive ? "hideLive.use" : "hide.use";
        String seePermission = isHideLive ? "hideLive.see" : "hide.see";

        if (!sender.hasPermission(permission)) {
            sender.sendMessage(ChatColor.RED + "У тебя нет прав на эту команду!");
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(ChatColor.RED + "Использование: /" + label + " <игрок>");
            return true;
        }

        String playerName = args[0];
        // A name lookup yields a profile even for names that never joined, so the check below
        // rejects a target that has neither played before nor is online.
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        UUID targetUUID = target.getUniqueId();

        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(ChatColor.RED + "Игрок " + playerName + " никогда не играл на сервере!");
            return true;
        }

        Set<UUID> targetList = isHideLive ? plugin.getHiddenLivePlayers() : plugin.getHiddenPlayers();
        // The action text is chosen before toggling: a UUID already in the set becomes visible,
        // any other becomes hidden.
        String action = targetList.contains(targetUUID) ? "теперь виден" : "скрыт";
        String message = isHideLive ? "включая nametag" : "в списках и чате";

        if (targetList.contains(targetUUID)) {
            targetList.remove(targetUUID);
            // The set is saved before the visual change, so a failure in the live update below
            // still leaves the new state on disk.
            plugin.saveHiddenPlayers();

            if (target.isOnline()) {
                Player targetPlayer = target.getPlayer();
                if (!isHideLive) {
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        if (!online.hasPermission(seePermission)) {
                            online.showPlayer(plugin, targetPlayer);
                        }
                    }
                }
                if (isHideLive) {
                    Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
                    Team team = scoreboard.getEntryTeam(targetPlayer.getName());
                    // The entry is removed only if its team is hideLiveTeam, so membership in any
                    // other team is left as it is.
                    if (team != null && team.getName().equals("hideLiveTeam")) {
                        team.removeEntry(targetPlayer.getName());
                    }
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        // Only viewers who currently see the target are refreshed, and the packet
                        // filter in HidePlugin no longer strips the UUID because it has just left
                        // the set.
                        if (!online.hasPermission(seePermission) && online.canSee(targetPlayer)) {
                            online.hidePlayer(plugin, targetPlayer); // Заново шлём запись в TabList
                            online.showPlayer(plugin, targetPlayer);
                        }
                    }
                }
            }

            sender.sendMessage(ChatColor.GREEN + "Игрок " + playerName + " " + action + " " + message + ".");
            if (target.isOnline()) {
                target.getPlayer().sendMessage(ChatColor.YELLOW + "Твой ник " + action + " " + message + ".");
            }
        } else {
            targetList.add(targetUUID);
            plugin.saveHiddenPlayers();

            if (target.isOnline()) {
                Player targetPlayer = target.getPlayer();
                if (!isHideLive) {
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        if (!online.hasPermission(seePermission)) {
                            online.hidePlayer(plugin, targetPlayer);
                        }
                    }
                }
                if (isHideLive) {
                    Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
                    // The team is created once, with nametags set to NEVER, and is then reused by
                    // this command and by the join handler.
                    Team team = scoreboard.getTeam("hideLiveTeam");
                    if (team == null) {
                        team = scoreboard.registerNewTeam("hideLiveTeam");
                        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
                    }
                    team.addEntry(targetPlayer.getName());
                }
            }

            sender.sendMessage(ChatColor.GREEN + "Игрок " + playerName + " " + action + " " + message + ".");
            if (target.isOnline()) {
                target.getPlayer().sendMessage(ChatColor.YELLOW + "Твой ник " + action + " " + message + ".");
            }
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean isHideLive = command.getName().equalsIgnoreCase("hideLive");
        String seePermission = isHideLive ? "hideLive.see" : "hide.see";
        if (!sender.hasPermission(isHideLive ? "hideLive.use" : "hide.use")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                // Matching is a case-insensitive prefix test, and profiles with no known name are
                // skipped.
                if (player.getName() != null && player.getName().toLowerCase().startsWith(args[0].toLowerCase())
                        && (sender.hasPermission(seePermission) || !(isHideLive ? plugin.getHiddenLivePlayers() : plugin.getHiddenPlayers()).contains(player.getUniqueId()))) {
                    completions.add(player.getName());
                }
            }
            return completions;
        }

        return new ArrayList<>();
    }
}
