// Minecraft server and ProtocolLib stand-in.
package standin;

import com.comphenix.protocol.*;
import com.comphenix.protocol.events.PacketListener;
import com.google.common.collect.ImmutableSet;
import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.event.server.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scoreboard.*;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends ProtocolLibrary implements Server, PluginManager, ScoreboardManager, Scoreboard {
    private static final Plugin PROTOCOL_LIB = () -> "ProtocolLib";
    private static final Set<PacketListener> PACKET_LISTENERS = new HashSet<>();
    private final PrintStream out;
    private final boolean protocolLib;
    private final Map<String, StandInPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, PluginCommand> commands = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Team> teams = new HashMap<>();
    private final Map<String, Team> entryTeams = new HashMap<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final JavaPlugin plugin;
    private boolean enabled = true;

    public StandInServer(File folder, PrintStream out, boolean protocolLib) throws ReflectiveOperationException {
        this.out = out;
        this.protocolLib = protocolLib;
        Bukkit.setServer(this);
        PACKET_LISTENERS.clear();
        if (getProtocolManager() == null) {
            // Only addPacketListener and getPacketListeners work on this manager; any other call
            // throws UnsupportedOperationException, unlike ProtocolLib's full manager.
            init(PROTOCOL_LIB, null, new ByteBuddy().subclass(ProtocolManager.class).method(ElementMatchers.isAbstract())
                    .intercept(InvocationHandlerAdapter.of((manager, method, args) -> switch (method.getName()) {
                        case "addPacketListener" -> {
                            PACKET_LISTENERS.add((PacketListener) args[0]);
                            yield null;
                        }
                        case "getPacketListeners" -> ImmutableSet.copyOf(PACKET_LISTENERS);
                        default -> throw new UnsupportedOperationException(method.getName());
                    })).make().load(getClass().getClassLoader()).getLoaded().getConstructor().newInstance(), null, null);
        }
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        for (String command : ((Map<String, ?>) description.get("commands")).keySet()) {
            commands.put(command, new PluginCommand(command));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.getLogger().setUseParentHandlers(false);
        plugin.getLogger().addHandler(new ConsoleHandler() {
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        });
        plugin.onEnable();
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        StandInServer server = new StandInServer(new File("."), System.out, true);
        Scanner input = new Scanner(System.in);
        for (String line = ""; !line.equals("stop"); ) {
            line = input.hasNextLine() ? input.nextLine() : "stop";
            server.handle(line);
        }
    }

    public void handle(String line) {
        int colon = line.indexOf(": ");
        String[] words = (colon < 0 ? line : line.substring(0, colon)).split(" ");
        StandInPlayer player = players.get(words[words.length - 1]);
        String text = line.substring(colon + 2);
        if (line.equals("stop")) {
            disablePlugin(plugin);
        } else if (words[0].equals("join")) {
            player = players.computeIfAbsent(words[1], StandInPlayer::new);
            player.permissions = List.of(Arrays.copyOfRange(words, 2, words.length));
            player.hidden.clear();
            player.online = true;
            PlayerJoinEvent event = new PlayerJoinEvent(player, player.name + " joined the game");
            callEvent(event);
            print(event.getJoinMessage());
        } else if (words[0].equals("quit")) {
            player.online = false;
            PlayerQuitEvent event = new PlayerQuitEvent(player, player.name + " left the game");
            callEvent(event);
            print(event.getQuitMessage());
        } else if (words[0].equals("tab")) {
            words = text.split(" ", -1);
            String last = words[words.length - 1].toLowerCase();
            PluginCommand command = text.startsWith("/") ? commands.get(words[0].substring(1)) : null;
            TabCompleteEvent event = new TabCompleteEvent(player, new ArrayList<>(command != null
                    ? command.tabComplete(player, words[0].substring(1), Arrays.copyOfRange(words, 1, words.length))
                    : getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(last)).toList()));
            callEvent(event);
            player.sendMessage("tab: " + String.join(", ", event.getCompletions()));
        } else if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            callEvent(event);
            words = text.substring(1).split(" ");
            PluginCommand command = commands.get(words[0]);
            if (!event.isCancelled() && (command == null || !command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length)))) {
                player.sendMessage("Unknown command.");
            }
        } else {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text, new LinkedHashSet<>(getOnlinePlayers()));
            // Fired on the calling thread, though Bukkit fires player chat asynchronously.
            callEvent(event);
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage(String.format(event.getFormat(), player.name, text));
            }
        }
    }

    private void print(String message) {
        if (message != null) {
            out.println(message);
        }
    }

    public String getVersion() {
        return "git-StandIn (MC: 1.19.2)";
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return players.getOrDefault(name, new StandInPlayer(name));
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    public List<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    public Plugin getPlugin(String name) {
        // Only ProtocolLib is known, and only when enabled for this run; Bukkit returns any loaded
        // plugin, this one included.
        return protocolLib && name.equals("ProtocolLib") ? PROTOCOL_LIB : null;
    }

    /**
     * Ignores its argument and disables the loaded plugin once; its handlers stay registered,
     * while Bukkit unregisters a disabled plugin's listeners.
     */
    public void disablePlugin(Plugin plugin) {
        if (enabled) {
            enabled = false;
            this.plugin.onDisable();
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    /**
     * Handlers run in registration order with no regard to priority or cancellation, unlike
     * Bukkit, which orders them by EventPriority.
     */
    public void callEvent(Event event) {
        for (var handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public Scoreboard getMainScoreboard() {
        return this;
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    /**
     * Replaces a team of the same name, while Bukkit throws when the name is already in use.
     */
    public Team registerNewTeam(String name) {
        teams.put(name, new StandInTeam(name));
        return teams.get(name);
    }

    public Team getEntryTeam(String entry) {
        return entryTeams.get(entry);
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final Set<Player> hidden = new HashSet<>();
        private List<String> permissions;
        private boolean online;

        StandInPlayer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        }

        public boolean isOnline() {
            return online;
        }

        public boolean hasPlayedBefore() {
            return players.get(name) == this;
        }

        public Player getPlayer() {
            return online ? this : null;
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            // Only listed permissions count; Bukkit also applies operator status and permission
            // defaults.
            return permissions.contains(permission);
        }

        public void hidePlayer(Plugin plugin, Player player) {
            print(player != this && hidden.add(player) ? name + " stops seeing " + player.getName() : null);
        }

        public void showPlayer(Plugin plugin, Player player) {
            print(hidden.remove(player) ? name + " sees " + player.getName() + " again" : null);
        }

        public boolean canSee(Player player) {
            return !hidden.contains(player);
        }
    }

    private class StandInTeam implements Team {
        private final String name;

        StandInTeam(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void addEntry(String entry) {
            print(entryTeams.put(entry, this) != this ? entry + " joins team " + name : null);
        }

        public boolean removeEntry(String entry) {
            print(entryTeams.get(entry) == this ? entry + " leaves team " + name : null);
            return entryTeams.remove(entry, this);
        }

        public void setOption(Option option, OptionStatus status) {
            out.println("team " + name + ": " + option + " " + status);
        }
    }
}
