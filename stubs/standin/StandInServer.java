// Stand-in for a Minecraft server, which is not served here: it loads the plug-in of plugin.yml the way a
// server does, ticks its tasks 20 times a second, hands it events and commands, and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final File workDir;
    private final PrintStream out;
    private final List<World> worlds = List.of(new StandInWorld("world"), new StandInWorld("world_nether"),
            new StandInWorld("world_the_end"));
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Registered> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private long currentTick;

    /** A server whose plugins/ folder is under workDir and whose console prints to out. */
    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.enable();
        server.print("Ready. Console lines: join, quit, as, tab, world, flight, fall, papi, reload, stop, or fly ...");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console input failed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick(1);
                nextTick += TICK_NANOS;
            } else if (!server.handle(line)) {
                return;
            }
        }
    }

    /** Loads the plug-in that plugin.yml on the class path names, and enables it. */
    public void enable() throws ReflectiveOperationException {
        Bukkit.setServer(this);
        PluginDescriptionFile description =
                new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(workDir, "plugins/" + description.getName()));
        plugin.getLogger().addHandler(new Handler() {
            public void publish(LogRecord record) {
                print(record.getLevel() + " [" + description.getName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugins.put("PlaceholderAPI", new Plugin() {
        });
        plugins.put(description.getName(), plugin);
        plugin.onEnable();
    }

    /** Disables the plug-in: onDisable, then its tasks and listeners end. */
    public void disable() {
        plugin.onDisable();
        tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
        listeners.removeIf(registered -> registered.plugin == plugin);
        plugins.values().remove(plugin);
    }

    /** Handles one console line; false after stop. */
    public boolean handle(String line) {
        String[] words = line.strip().split(" ");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words);
                case "quit" -> {
                    StandInPlayer player = player(words[1]);
                    callEvent(new PlayerQuitEvent(player));
                    players.remove(player.name.toLowerCase());
                    print(player.name + " left the game");
                }
                case "as" -> dispatch(player(words[1]), rest(line).strip(), false);
                case "tab" -> dispatch(player(words[1]), rest(line), true);
                case "world" -> {
                    StandInPlayer player = player(words[1]);
                    World world = getWorld(words[2]);
                    if (world == null) {
                        throw new IllegalArgumentException("No world " + words[2]);
                    }
                    player.world = world;
                    print(player.name + " is now in " + world.getName());
                }
                case "flight" -> flight(player(words[1]), words[2]);
                case "fall" -> {
                    StandInPlayer player = player(words[1]);
                    boolean cancelled = callEvent(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL))
                            .isCancelled();
                    print(cancelled ? "Fall damage to " + player.name + " was cancelled" : player.name + " took fall damage");
                }
                case "papi" -> print(PlaceholderAPI.setPlaceholders(player(words[1]), rest(line).strip()));
                case "reload" -> {
                    disable();
                    enable();
                }
                case "stop" -> {
                    disable();
                    return false;
                }
                default -> dispatch(console, line.strip(), false);
            }
        } catch (IndexOutOfBoundsException e) {
            print("Missing words after " + words[0] + ": see the README's console lines");
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        } catch (ReflectiveOperationException | RuntimeException e) {
            print("Error: " + e);
        }
        return true;
    }

    /** Runs the tasks due in each of the next ticks, without waiting. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (!task.cancelled && task.nextRun <= currentTick) {
                    task.nextRun += task.period;
                    // An exception from a task leaves tick and skips the remaining tasks of that
                    // tick, whereas Bukkit logs it and keeps scheduling.
                    task.runnable.run();
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    private void join(String[] words) {
        String name = words[1];
        boolean op = words.length > 2 && words[2].equals("op");
        Set<String> permissions = Set.of(Arrays.copyOfRange(words, op ? 3 : 2, words.length));
        StandInPlayer player = new StandInPlayer(name, op, permissions, worlds.get(0));
        players.put(name.toLowerCase(), player);
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void flight(StandInPlayer player, String state) {
        if (!state.equals("on") && !state.equals("off")) {
            throw new IllegalArgumentException("flight <name> on|off");
        }
        boolean flying = state.equals("on");
        if (flying && !player.allowFlight) {
            print(player.name + " is not allowed to fly");
        } else if (callEvent(new PlayerToggleFlightEvent(player, flying)).isCancelled()) {
            print(player.name + " tried to " + (flying ? "fly" : "stop flying") + ": cancelled");
        } else {
            player.flying = flying;
            print(player.name + (flying ? " is flying" : " stopped flying"));
        }
    }

    /** Runs a command line, or prints what its tab completer offers. */
    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: " + words[0]);
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) {
            print(String.valueOf(command.getTabCompleter().onTabComplete(sender, command, words[0], args)));
        } else {
            command.getExecutor().onCommand(sender, command, words[0], args);
        }
    }

    /** What follows the first two words of a console line. */
    private static String rest(String line) {
        return line.stripLeading().split(" ", 3)[2];
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online");
        }
        return player;
    }

    private void print(String text) {
        out.println(text.replaceAll("\u00A7.", ""));
    }

    private <E extends Event> E callEvent(E event) {
        // Handlers run in registration order, ignoring the priority and ignoreCancelled of
        // EventHandler that Bukkit honours, and a handler's exception ends the dispatch here
        // instead of being logged by Bukkit.
        for (Registered registered : new ArrayList<>(listeners)) {
            if (registered.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    registered.method.invoke(registered.listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
        return event;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned; Bukkit also registers the
        // listener class's own non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                listeners.add(new Registered(plugin, listener, method));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        // Nothing checks that the plugin is enabled, unlike Bukkit, which refuses tasks from a
        // disabled plugin.
        Task task = new Task(plugin, runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public Player getPlayer(String name) {
        // Only a whole name, ignoring case, matches here; Bukkit's getPlayer also matches an
        // online player by name prefix.
        return players.get(name.toLowerCase());
    }

    @Override
    public World getWorld(String name) {
        // World names match case-sensitively here, while Bukkit looks them up ignoring case.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    private record Registered(Plugin plugin, Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(Plugin owner, Runnable runnable, long nextRun, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final class StandInWorld implements World {
        private final String name;

        private StandInWorld(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<Player> getPlayers() {
            return players.values().stream().filter(player -> player.world == this).collect(Collectors.toList());
        }
    }

    /** An online player, with an offline-mode UUID from its name and exactly the permissions it joined with. */
    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final boolean op;
        private final Set<String> permissions;
        private World world;
        private boolean allowFlight;
        private boolean flying;

        private StandInPlayer(String name, boolean op, Set<String> permissions, World world) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.op = op;
            this.permissions = permissions;
            this.world = world;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the permissions given at join count, and op grants nothing here, while Bukkit
            // also grants ops and all players the permissions that plugin.yml gives them by
            // default.
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        @Override
        public boolean getAllowFlight() {
            return allowFlight;
        }

        @Override
        public void setAllowFlight(boolean flight) {
            allowFlight = flight;
            flying &= flight;
        }

        @Override
        public void setFlying(boolean value) {
            // Flying is set even without allowFlight, where Bukkit throws
            // IllegalArgumentException.
            flying = value;
        }
    }
}
