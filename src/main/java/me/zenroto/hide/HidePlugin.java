/*
 * Main plugin class: holds the two sets of hidden UUIDs, loads them from config.yml on enable and
 * writes them back on every change and on disable. It registers HideCommand for both commands and
 * PlayerHideListener, and installs a ProtocolLib listener that removes hideLive players from
 * outgoing tab-list packets. Loading runs before the ProtocolLib check, so a missing ProtocolLib
 * disables the plugin after the sets are read, and onDisable then writes them back.
 */
package me.zenroto.hide;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.PlayerInfoData;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class HidePlugin extends JavaPlugin {

    /**
     * Concurrent sets, because they are read from the async chat handler and the packet listener
     * as well as the main thread.
     */
    private final Set<UUID> hiddenPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> hiddenLivePlayers = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadHiddenPlayers();

        if (getServer().getPluginManager().getPlugin("ProtocolLib") == null) {
            getLogger().severe("ProtocolLib не найден! Команда /hideLive требует ProtocolLib для работы.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getLogger().info("Hide включён! Используй /hide или /hideLive <игрок> для скрытия ника.");

        HideCommand command = new HideCommand(this);
        getCommand("hide").setExecutor(command);
        getCommand("hide").setTabCompleter(command);
        getCommand("hideLive").setExecutor(command);
        getCommand("hideLive").setTabCompleter(command);
        getServer().getPluginManager().registerEvents(new PlayerHideListener(this), this);

        setupProtocolLib();
    }

    @Override
    public void onDisable() {
        saveHiddenPlayers();
        getLogger().info("Hide выключен.");
    }

    /**
     * Both getters return the live sets; HideCommand changes them directly and must call
     * saveHiddenPlayers afterwards to persist the change.
     */
    public Set<UUID> getHiddenPlayers() {
        return hiddenPlayers;
    }

    public Set<UUID> getHiddenLivePlayers() {
        return hiddenLivePlayers;
    }

    /**
     * A missing key gives an empty list; a malformed UUID string is logged and skipped, so it
     * vanishes from the file on the next save.
     */
    private void loadHiddenPlayers() {
        FileConfiguration config = getConfig();
        List<String> hiddenList = config.getStringList("hidden-players");
        for (String uuid : hiddenList) {
            try {
                hiddenPlayers.add(UUID.fromString(uuid));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Некорректный UUID в config.yml (hidden-players): " + uuid);
            }
        }

        List<String> hiddenLiveList = config.getStringList("hidden-live-players");
        for (String uuid : hiddenLiveList) {
            try {
                hiddenLivePlayers.add(UUID.fromString(uuid));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Некорректный UUID в config.yml (hidden-live-players): " + uuid);
            }
        }
    }

    public void saveHiddenPlayers() {
        FileConfiguration config = getConfig();
        // Each save replaces both keys with the full current sets; the order of entries follows
        // the set and is not kept.
        config.set("hidden-players", hiddenPlayers.stream().map(UUID::toString).toList());
        config.set("hidden-live-players", hiddenLivePlayers.stream().map(UUID::toString).toList());
        saveConfig();
    }

    private void setupProtocolLib() {
        ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
        protocolManager.addPacketListener(new PacketAdapter(this, PacketType.Play.Server.PLAYER_INFO) {
            @Override
            public void onPacketSending(PacketEvent event) {
                Player receiver = event.getPlayer();
                // Only hideLive.see is checked here; players on the plain hide list are filtered
                // through hidePlayer instead of this packet filter.
                if (receiver.hasPermission("hideLive.see")) {
                    getLogger().log(Level.FINE, "Player {0} has hideLive.see, skipping TabList filter", receiver.getName());
                    return;
                }

                // The first info list is read, stripped and written back. For example, a packet
                // listing players A and B, with B in hiddenLivePlayers, reaches this receiver with
                // A only.
                List<PlayerInfoData> playerInfoDataList = event.getPacket().getPlayerInfoDataLists().read(0);
                playerInfoDataList.removeIf(data -> {
                    UUID uuid = data.getProfile().getUUID();
                    boolean isHidden = hiddenLivePlayers.contains(uuid);
                    if (isHidden) {
                        getLogger().log(Level.FINE, "Removing player {0} from TabList for {1}", new Object[]{uuid, receiver.getName()});
                    }
                    return isHidden;
                });
                event.getPacket().getPlayerInfoDataLists().write(0, playerInfoDataList);
            }
        });
    }
}
