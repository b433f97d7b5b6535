/*
 * Implements a Bukkit plugin that rations flight per player: each player without the
 * infinite-flight permission has a remaining time in milliseconds, which a once-per-second
 * scheduler task counts down while flight is allowed, turning flight off when it reaches zero. The
 * maps flyTimes, flyTasks and flightDisabledTime tie the pieces together. Commands, the join
 * handler and the countdown task read and write flyTimes, startFlyTimer is the only place that
 * creates entries in flyTasks, and several paths that switch flight off record a timestamp that
 * onEntityDamage uses to forgive one fall shortly after. Remaining times persist to playerdata.yml
 * on disable, on reload and every five minutes, while blocked worlds live in config.yml and are
 * checked before flight is allowed. An inner PlaceholderAPI expansion exposes the same remaining
 * time through formatTime.
 */
package me.elreto.flycountdown;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as plugin main class, event listener, and executor and tab completer for the fly command;
 * onEnable registers this same instance for all three roles, so every handler shares the maps
 * declared below.
 */
public class FlyCountdown extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    
    /**
     * A missing key means the player has no metered time. Entries are removed when time runs out
     * and set to 0 by /fly take, so the checks below treat both absent and non-positive values as
     * having no time.
     */
    private Map<UUID, Long> flyTimes = new HashMap<>(); // Stores remaining fly time in milliseconds
    /**
     * Holds at most one countdown per player; only startFlyTimer adds entries, and quit, toggle,
     * plain /fly disable and the timer's own expiry each cancel the task and remove its key
     * together.
     */
    private Map<UUID, BukkitTask> flyTasks = new HashMap<>(); // Stores active countdown tasks
    /**
     * Values are System.currentTimeMillis timestamps compared against FALL_DAMAGE_IMMUNITY_TIME in
     * onEntityDamage; an entry is removed only when it actually cancels a fall, otherwise it stays
     * until the next disable overwrites it.
     */
    private Map<UUID, Long> flightDisabledTime = new HashMap<>(); // Stores when player's flight was disabled
    /**
     * Backing file and in-memory YAML for per-player times, kept apart from config.yml;
     * setupDataFile creates both before loadConfig reads from dataConfig.
     */
    private File dataFile;
    private FileConfiguration dataConfig;
    /**
     * Parsed by parseTimeString from default-fly-time, so an unreadable value becomes 0, which
     * startFlyTimer then treats as expired for first-time joiners.
     */
    private long defaultFlyTime; // Default flight time in milliseconds
    private String prefix; // Message prefix
    /**
     * Matched against exact, case-sensitive world names with List.contains; blockworld and
     * allowworld change this same list and write it back to config.yml.
     */
    private List<String> blockedWorlds; // Worlds where flight is disabled
    /**
     * Each countdown task sends its one-off warning the first time its remaining time is at or
     * below this value, so a value of 0 pushes the warning to the final tick.
     */
    private long popupWarningTime; // Time when a popup warning will appear (rather than just a message)
    
    // Fall damage immunity time in milliseconds (5 seconds)
    private static final long FALL_DAMAGE_IMMUNITY_TIME = 5000;
    
    /**
     * Startup order matters: the data file must exist before loadConfig, because loadConfig ends
     * by reading dataConfig through loadPlayerData, and flyTimes must be filled before timers
     * start for players who are already online when the plugin enables.
     */
    @Override
    public void onEnable() {
        // Load configuration
        saveDefaultConfig();
        
        // Set up player data file
        setupDataFile();
        
        // Load config values
        loadConfig();
        
        // Register events and command
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand looks up the command declared in plugin.yml, so fly must be declared there
        // for these two calls to work.
        getCommand("fly").setExecutor(this);
        getCommand("fly").setTabCompleter(this);
        
        // Start flight timer for online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            // Skip infinite fly players
            if (flyTimes.containsKey(playerId) && !player.hasPermission("FlyCountdown.fly.inf")) {
                // Only players with a stored entry get a countdown; startFlyTimer also turns
                // allowFlight on, so each of them resumes from the saved time unless they stand in
                // a blocked world or have no time left.
                startFlyTimer(player);
            }
        }
        
        // Start auto-save task
        new BukkitRunnable() {
            // Runs synchronously every 6000 ticks, which is 300 seconds at the standard 20 ticks
            // per second; the first save also waits this same delay after enabling.
            @Override
            public void run() {
                savePlayerData();
                getLogger().info("Auto-saved player flight data");
            }
        }.runTaskTimer(this, 6000L, 6000L); // Run every 5 minutes
        
        // Register PlaceholderAPI expansion if available
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is an inner class, so it reads this instance's flyTimes directly;
            // registration is skipped when PlaceholderAPI is not installed.
            new FlyCountdownExpansion(this).register();
            getLogger().info("Registered PlaceholderAPI expansion");
        }
        
        getLogger().info("FlyCountdown plugin has been enabled!");
    }
    
    /**
     * Reads every setting from the current getConfig() view, which is why the reload command calls
     * reloadConfig first; ending with loadPlayerData merges the data file into flyTimes without
     * clearing the map.
     */
    private void loadConfig() {
        // Load the default fly time
        String defaultTimeString = getConfig().getString("default-fly-time", "30m");
        // For example the default "30m" parses to 30 * 60 * 1000 = 1800000 ms.
        defaultFlyTime = parseTimeString(defaultTimeString);
        
        // Load the prefix
        prefix = ChatColor.translateAlternateColorCodes('&', 
            getConfig().getString("prefix", "&6[FlyCountdown] &r"));
        
        // Load popup warning time
        String popupWarningTimeString = getConfig().getString("Popup-fly-warning", "1m");
        // With the default "1m" this is 60000 ms, so the warning fires once a countdown reaches
        // one minute left.
        popupWarningTime = parseTimeString(popupWarningTimeString);
        
        // Load blocked worlds
        blockedWorlds = getConfig().getStringList("blocked-worlds");
        
        // Load player data
        loadPlayerData();
    }
    
    /**
     * Makes sure playerdata.yml exists before loading it; if creation fails the error is only
     * logged and loading still goes ahead.
     */
    private void setupDataFile() {
        dataFile = new File(getDataFolder(), "playerdata.yml");
        if (!dataFile.exists()) {
            try {
                // The plugin folder is created first, because createNewFile fails when the parent
                // directory is missing.
                getDataFolder().mkdirs();
                dataFile.createNewFile();
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create playerdata.yml", e);
            }
        }
        
        // Loads even a newly created empty file; the result is the dataConfig that loadPlayerData
        // reads and savePlayerData rewrites.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }
    
    /**
     * Copies each players.<uuid>.remaining-time into flyTimes, overwriting any in-memory value for
     * that UUID. A missing remaining-time reads as 0, and keys that are not valid UUIDs are
     * skipped with a warning instead of stopping the load.
     */
    private void loadPlayerData() {
        // A file with no players section, such as a fresh one, leaves flyTimes untouched and logs
        // nothing.
        if (dataConfig.contains("players")) {
            for (String uuidString : dataConfig.getConfigurationSection("players").getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(uuidString);
                    long remainingTime = dataConfig.getLong("players." + uuidString + ".remaining-time");
                    flyTimes.put(playerId, remainingTime);
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid UUID in playerdata.yml: " + uuidString);
                }
            }
            getLogger().info("Loaded flight data for " + flyTimes.size() + " players");
        }
    }
    
    /**
     * Rewrites the whole players section from flyTimes so the file mirrors memory; a UUID whose
     * entry was removed, for example on expiry, drops out of the file instead of keeping a stale
     * time.
     */
    private void savePlayerData() {
        dataConfig.set("players", null); // Clear existing data
        
        for (Map.Entry<UUID, Long> entry : flyTimes.entrySet()) {
            String uuidString = entry.getKey().toString();
            // Stores milliseconds, so a player with 90 seconds left is written as remaining-time:
            // 90000 under players.<uuid>.
            dataConfig.set("players." + uuidString + ".remaining-time", entry.getValue());
        }
        
        try {
            // A failed write is only logged; flyTimes stays in memory, so the next auto-save or
            // disable writes it again.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save playerdata.yml", e);
        }
    }
    
    /**
     * Saves before cancelling tasks; the values written are whatever each countdown last put into
     * flyTimes, at most one run old, and cancelling afterwards does not change them.
     */
    @Override
    public void onDisable() {
        savePlayerData();
        
        // Cancel all running tasks
        for (BukkitTask task : flyTasks.values()) {
            task.cancel();
        }
        
        getLogger().info("FlyCountdown plugin has been disabled!");
    }
    
    /**
     * Infinite-flight players are skipped and get no flyTimes entry. The FlyCountdown.fly check
     * only gates the first-time default grant; a player who already has an entry gets a countdown
     * regardless, and startFlyTimer turns flight on as soon as they join.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Skip for players with infinite fly permission
        if (player.hasPermission("FlyCountdown.fly.inf")) {
            return;
        }
        
        // Check if this is a first-time joiner without fly time (and doesn't have infinite time permission)
        if (!flyTimes.containsKey(playerId) && player.hasPermission("FlyCountdown.fly")) {
            // Give default fly time
            flyTimes.put(playerId, defaultFlyTime);
            // formatTime renders the grant, for example 1800000 ms as "30m".
            player.sendMessage(prefix + ChatColor.GREEN + "You have been given " + formatTime(defaultFlyTime) + " of flight time!");
        }
        
        if (flyTimes.containsKey(playerId)) {
            // A stored value of 0 or less also comes through here; startFlyTimer then turns flight
            // off, removes the entry and sends the expired message.
            startFlyTimer(player);
        }
    }
    
    /**
     * Stopping the task freezes the remaining time, because only the countdown lowers flyTimes;
     * onPlayerJoin restarts it from that same value.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        
        // Cancel any active timer tasks but don't remove the player's fly time
        if (flyTasks.containsKey(playerId)) {
            flyTasks.get(playerId).cancel();
            flyTasks.remove(playerId);
        }
        
        // Data stays in memory and is saved:
        // 1. On the 5-minute auto-save task
        // 2. When the plugin is disabled
    }
    
    /**
     * Central entry point for metered flight: it enforces the blocked-world rule, replaces any
     * running countdown with a fresh one that starts from flyTimes, turns flight on and announces
     * the time. Join, enable, plain /fly, toggle, add and take all call it, so each restart also
     * resets the notification and popup state held inside the task.
     */
    private void startFlyTimer(Player player) {
        UUID playerId = player.getUniqueId();
        
        // Check if player is in a blocked world
        if (blockedWorlds.contains(player.getWorld().getName())) {
            player.setAllowFlight(false);
            player.setFlying(false);
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.world-blocked", "&cFlight is disabled in this world!")));
            return;
        }
        
        // Cancel existing task if it exists
        if (flyTasks.containsKey(playerId)) {
            // The put after scheduling below replaces this map entry with the new task.
            flyTasks.get(playerId).cancel();
        }
        
        final long remainingTime = flyTimes.getOrDefault(playerId, 0L);
        
        // Don't start timer if no time left
        if (remainingTime <= 0) {
            player.setAllowFlight(false);
            player.setFlying(false);
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.flight-expired", "&cYour flight time has expired!")));
            flyTimes.remove(playerId);
            flightDisabledTime.put(playerId, System.currentTimeMillis());
            return;
        }
        
        // Start new countdown task
        BukkitTask task = new BukkitRunnable() {
            private long timeLeft = remainingTime;
            // Starts at the initial time so the first once-a-minute notice comes after 60 runs,
            // not on the first one.
            private long lastNotification = remainingTime;
            private boolean popupWarningShown = false;
            
            @Override
            public void run() {
                // Check if player is in a blocked world
                if (blockedWorlds.contains(player.getWorld().getName())) {
                    player.setAllowFlight(false);
                    player.setFlying(false);
                    player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                        getConfig().getString("messages.world-blocked", "&cFlight is disabled in this world!")));
                    cancel();
                    flyTasks.remove(playerId);
                    return;
                }
                
                // A run happens every 20 ticks, nominally one second, so time is counted in ticks
                // rather than wall-clock time; when the server runs fewer ticks per second, flight
                // time drains more slowly.
                timeLeft -= 1000; // Decrement by 1 second (1000ms)
                
                // Update the player's remaining time
                flyTimes.put(playerId, timeLeft);
                
                // Send notification messages based on time left
                boolean shouldNotify = false;
                
                // Last 10 seconds: notify every second
                if (timeLeft <= 10000 && lastNotification - timeLeft >= 1000) {
                    shouldNotify = true;
                }
                // Otherwise: notify every minute
                else if (lastNotification - timeLeft >= 60000) {
                    shouldNotify = true;
                }
                
                // Show popup warning when time is low
                if (timeLeft <= popupWarningTime && !popupWarningShown) {
                    player.sendMessage(prefix + ChatColor.GOLD + " " + ChatColor.YELLOW + "Warning: " +
                        ChatColor.WHITE + "You have " + formatTime(timeLeft) + 
                        ChatColor.YELLOW + " of flight time remaining!");
                    popupWarningShown = true;
                }
                
                if (shouldNotify) {
                    player.sendMessage(prefix + ChatColor.YELLOW + "Flight time remaining: " + formatTime(timeLeft));
                    lastNotification = timeLeft;
                }
                
                // Time is up
                if (timeLeft <= 0) {
                    player.setAllowFlight(false);
                    player.setFlying(false);
                    player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                        getConfig().getString("messages.flight-expired", "&cYour flight time has expired!")));
                    flyTimes.remove(playerId);
                    cancel();
                    flyTasks.remove(playerId);
                    flightDisabledTime.put(playerId, System.currentTimeMillis());
                }
            }
        }.runTaskTimer(this, 20L, 20L); // Run every second (20 ticks)
        
        // Stored after scheduling so quit, toggle and later restarts can find and cancel this
        // exact task.
        flyTasks.put(playerId, task);
        
        // Enable flight for the player
        player.setAllowFlight(true);
        // Shows the starting remainingTime, before the first decrement; %time% is replaced after
        // the colour codes are translated.
        player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
            getConfig().getString("messages.flight-enabled", "&aFlight enabled! Time remaining: %time%"))
            .replace("%time%", formatTime(remainingTime)));
    }
    
    /**
     * Any first argument that is not a known subcommand falls through to toggling the sender's own
     * flight, so "/fly foo" acts like "/fly". Because true is returned after the name check,
     * Bukkit never prints the usage text for this command.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!"fly".equalsIgnoreCase(command.getName())) {
            return false;
        }
        
        // Handle subcommands
        if (args.length > 0) {
            if ("add".equalsIgnoreCase(args[0])) {
                return handleAddCommand(sender, args);
            } else if ("take".equalsIgnoreCase(args[0])) {
                return handleTakeCommand(sender, args);
            } else if ("reload".equalsIgnoreCase(args[0])) {
                return handleReloadCommand(sender);
            } else if ("check".equalsIgnoreCase(args[0])) {
                return handleCheckCommand(sender, args);
            } else if ("toggle".equalsIgnoreCase(args[0])) {
                return handleToggleCommand(sender, args);
            } else if ("blockworld".equalsIgnoreCase(args[0])) {
                return handleBlockWorldCommand(sender, args);
            } else if ("allowworld".equalsIgnoreCase(args[0])) {
                return handleAllowWorldCommand(sender, args);
            }
        }
        
        // Handle basic fly toggle (must be a player)
        if (!(sender instanceof Player)) {
            sender.sendMessage(prefix + ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        UUID playerId = player.getUniqueId();
        
        // Check base permission
        if (!player.hasPermission("FlyCountdown.fly")) {
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.no-permission", "&cYou don't have permission to use this command!")));
            return true;
        }
        
        // Check if player is in a blocked world
        if (blockedWorlds.contains(player.getWorld().getName())) {
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.world-blocked", "&cFlight is disabled in this world!")));
            return true;
        }
        
        // Handle infinite flight permission
        if (player.hasPermission("FlyCountdown.fly.inf")) {
            // Infinite flight only flips allowFlight, with no timer and no flyTimes entry; this
            // branch writes no fall-damage timestamp.
            player.setAllowFlight(!player.getAllowFlight());
            if (player.getAllowFlight()) {
                player.sendMessage(prefix + ChatColor.GREEN + "Flight enabled! (Infinite)");
            } else {
                player.sendMessage(prefix + ChatColor.RED + "Flight disabled!");
            }
            return true;
        }
        
        // For regular flight permission
        if (player.getAllowFlight()) {
            // Disable flight
            player.setAllowFlight(false);
            player.setFlying(false);
            // The time is read before the task is cancelled, so it includes the last second the
            // countdown took off; a player with no entry sees 0s.
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.flight-disabled", "&cFlight disabled! Remaining time: %time%"))
                .replace("%time%", formatTime(flyTimes.getOrDefault(playerId, 0L))));
            
            // Cancelling freezes the time at its current value; the next /fly restarts from it
            // through startFlyTimer.
            if (flyTasks.containsKey(playerId)) {
                flyTasks.get(playerId).cancel();
                flyTasks.remove(playerId);
            }
        } else {
            // Enable flight if player has remaining time
            if (!flyTimes.containsKey(playerId) || flyTimes.get(playerId) <= 0) {
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                    getConfig().getString("messages.no-time-remaining", "&cYou don't have any flight time remaining!")));
                return true;
            }
            
            // startFlyTimer checks the blocked world and the time again, turns flight on and sends
            // the enabled message itself.
            startFlyTimer(player);
            // startFlyTimer already sends a message
        }
        
        return true;
    }
    
    /**
     * Requires the target to be online, since Bukkit.getPlayer finds only connected players. The
     * amount is added to any stored time, for example 120000 ms plus "30s" becomes 150000 ms;
     * input that parses to 0, such as an unknown unit like "5x", is rejected.
     */
    private boolean handleAddCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("FlyCountdown.admin")) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.no-permission", "&cYou don't have permission to add flight time!")));
            return true;
        }
        
        if (args.length < 3) {
            sender.sendMessage(prefix + ChatColor.RED + "Usage: /fly add <player> <time>");
            return true;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(prefix + ChatColor.RED + "Player not found: " + args[1]);
            return true;
        }
        
        long timeToAdd = parseTimeString(args[2]);
        if (timeToAdd <= 0) {
            sender.sendMessage(prefix + ChatColor.RED + "Invalid time format. Use values like 30s, 15m, 2h, 1d");
            return true;
        }
        
        UUID targetId = target.getUniqueId();
        long currentTime = flyTimes.getOrDefault(targetId, 0L);
        flyTimes.put(targetId, currentTime + timeToAdd);
        
        sender.sendMessage(prefix + ChatColor.GREEN + "Added " + formatTime(timeToAdd) + " of flight time to " + target.getName());
        target.sendMessage(prefix + ChatColor.GREEN + "You received " + formatTime(timeToAdd) + " of flight time from " + sender.getName());
        
        // Restart the fly timer if the player is allowed to fly
        if (target.getAllowFlight() && !target.hasPermission("FlyCountdown.fly.inf")) {
            // Only a player who can fly right now gets a restarted countdown, which picks up the
            // new total and resets its notices; otherwise the time is just stored for the next
            // time flight is turned on.
            startFlyTimer(target);
        }
        
        return true;
    }
    
    /**
     * Works like add but subtracts and clamps at zero. A leading minus is stripped before parsing,
     * so "-5m" and "5m" both take 300000 ms.
     */
    private boolean handleTakeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("FlyCountdown.admin")) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.no-permission", "&cYou don't have permission to take flight time!")));
            return true;
        }
        
        if (args.length < 3) {
            sender.sendMessage(prefix + ChatColor.RED + "Usage: /fly take <player> <time>");
            return true;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(prefix + ChatColor.RED + "Player not found: " + args[1]);
            return true;
        }
        
        // Get time and remove the minus sign if present
        String timeString = args[2];
        boolean isNegative = timeString.startsWith("-");
        if (isNegative) {
            timeString = timeString.substring(1);
        }
        
        long timeToTake = parseTimeString(timeString);
        if (timeToTake <= 0) {
            sender.sendMessage(prefix + ChatColor.RED + "Invalid time format. Use values like 30s, 15m, 2h, 1d");
            return true;
        }
        
        UUID targetId = target.getUniqueId();
        long currentTime = flyTimes.getOrDefault(targetId, 0L);
        
        // Ensure we don't go below 0
        long newTime = Math.max(0, currentTime - timeToTake);
        // Stores 0 rather than removing the key: 60000 ms minus "5m" gives max(0, -240000) = 0.
        // The messages below report the requested amount, which in that case is more than was
        // actually removed.
        flyTimes.put(targetId, newTime);
        
        sender.sendMessage(prefix + ChatColor.GREEN + "Removed " + formatTime(timeToTake) + " of flight time from " + target.getName());
        target.sendMessage(prefix + ChatColor.RED + "You lost " + formatTime(timeToTake) + " of flight time by " + sender.getName());
        
        // Restart the fly timer if the player is allowed to fly
        if (target.getAllowFlight() && !target.hasPermission("FlyCountdown.fly.inf")) {
            // With 0 left, the restarted timer at once turns flight off, removes the entry and
            // records the fall-damage timestamp.
            startFlyTimer(target);
        }
        
        return true;
    }
    
    /**
     * loadConfig replaces prefix, defaultFlyTime, popupWarningTime and the blockedWorlds list;
     * countdown tasks already running keep their own remaining time and see the new blocked list
     * on their next run, since they read the field each time.
     */
    private boolean handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("FlyCountdown.reload")) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.no-permission", "&cYou don't have permission to use this command!")));
            return true;
        }
        
        // Save the live times first, so reading player data again keeps them
        savePlayerData();
        // Reload the config
        reloadConfig();
        // Must come after reloadConfig, because loadConfig reads getConfig() and would otherwise
        // see the old values.
        loadConfig();
        
        sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
            getConfig().getString("messages.config-reloaded", "&aConfiguration reloaded successfully!")));
        return true;
    }
    
    /**
     * Without a name the sender checks themself, which the console cannot do. The infinite
     * permission is tested before flyTimes, so such a player is reported as infinite even when an
     * entry exists.
     */
    private boolean handleCheckCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("FlyCountdown.check")) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.no-permission", "&cYou don't have permission to use this command!")));
            return true;
        }
        
        Player target;
        if (args.length < 2) {
            // Check self if no target specified
            if (!(sender instanceof Player)) {
                sender.sendMessage(prefix + ChatColor.RED + "Please specify a player name.");
                return true;
            }
            target = (Player) sender;
        } else {
            target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(prefix + ChatColor.RED + "Player not found: " + args[1]);
                return true;
            }
        }
        
        UUID targetId = target.getUniqueId();
        
        // Handle players with infinite fly time
        if (target.hasPermission("FlyCountdown.fly.inf")) {
            sender.sendMessage(prefix + ChatColor.GREEN + target.getName() + " has infinite flight time.");
            return true;
        }
        
        // Absent and zero entries (zero is left by /fly take) both count as no time.
        if (flyTimes.containsKey(targetId) && flyTimes.get(targetId) > 0) {
            long remainingTime = flyTimes.get(targetId);
            sender.sendMessage(prefix + ChatColor.GREEN + target.getName() + " has " + formatTime(remainingTime) + " of flight time remaining.");
        } else {
            sender.sendMessage(prefix + ChatColor.YELLOW + target.getName() + " has no flight time remaining.");
        }
        
        return true;
    }
    
    // Handler for the toggle command
    private boolean handleToggleCommand(CommandSender sender, String[] args) {
        // Check permission
        if (!sender.hasPermission("FlyCountdown.toggle")) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.no-permission", "&cYou don't have permission to use this command!")));
            return true;
        }
        
        Player target;
        
        // Lets a sender with FlyCountdown.toggle switch flight for themself or another online
        // player; unlike plain /fly, it does not require the target to hold FlyCountdown.fly.
        if (args.length < 2) {
            // Toggle self if no target specified
            if (!(sender instanceof Player)) {
                sender.sendMessage(prefix + ChatColor.RED + "Console must specify a player name: /fly toggle <player>");
                return true;
            }
            target = (Player) sender;
        } else {
            // Try to toggle for specified player
            target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(prefix + ChatColor.RED + "Player not found: " + args[1]);
                return true;
            }
        }
        
        // Check if player is in a blocked world
        if (blockedWorlds.contains(target.getWorld().getName())) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.world-blocked", "&cFlight is disabled in this world!")));
            return true;
        }
        
        UUID targetId = target.getUniqueId();
        
        // Toggle the player's flight
        if (target.getAllowFlight()) {
            // Disable flight
            target.setAllowFlight(false);
            target.setFlying(false);
            
            // Send message to target player
            String message = ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.flight-disabled", "&cFlight disabled! Remaining time: %time%"))
                .replace("%time%", formatTime(flyTimes.getOrDefault(targetId, 0L)));
            
            target.sendMessage(prefix + message);
            
            // Send message to sender if different from target
            if (sender != target) {
                // Reached only when the target is someone else; for a self-toggle the target was
                // assigned from the sender object, so the reference comparison skips a duplicate
                // message.
                sender.sendMessage(prefix + ChatColor.GREEN + "Disabled flight for " + target.getName());
            }
            
            // If player has a timer running, cancel it
            if (flyTasks.containsKey(targetId)) {
                // Stopping the task freezes the time at the value shown in the message above.
                flyTasks.get(targetId).cancel();
                flyTasks.remove(targetId);
            }
        } else {
            // Try to enable flight
            if (target.hasPermission("FlyCountdown.fly.inf")) {
                // Player has infinite flight time
                target.setAllowFlight(true);
                
                // Send message to target player
                target.sendMessage(prefix + ChatColor.GREEN + "Flight enabled! (Infinite)");
                
                // Send message to sender if different from target
                if (sender != target) {
                    // Infinite flight needs no task and no flyTimes entry.
                    sender.sendMessage(prefix + ChatColor.GREEN + "Enabled flight for " + target.getName() + " (Infinite)");
                }
            } else if (flyTimes.containsKey(targetId) && flyTimes.get(targetId) > 0) {
                // Start flight timer
                startFlyTimer(target);
                
                // Send message to sender if different from target
                if (sender != target) {
                    // Read right after startFlyTimer, whose task has not run yet, so this equals
                    // the time the target was just told.
                    sender.sendMessage(prefix + ChatColor.GREEN + "Enabled flight for " + target.getName() +
                                       " with " + formatTime(flyTimes.get(targetId)) + " remaining");
                }
            } else {
                // No time remaining
                sender.sendMessage(prefix + ChatColor.RED + target.getName() + " doesn't have any flight time remaining!");
            }
        }
        
        return true;
    }
    
    /**
     * Adds a loaded world's exact name to blockedWorlds, saves config.yml and grounds non-op
     * players there who are allowed to fly. Bukkit.getWorld only knows loaded worlds, so a world
     * that is not loaded cannot be blocked here.
     */
    private boolean handleBlockWorldCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("FlyCountdown.admin")) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.no-permission", "&cYou don't have permission to use this command!")));
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(prefix + ChatColor.RED + "Usage: /fly blockworld <worldname>");
            
            // Show available worlds for convenience
            List<String> worldNames = Bukkit.getWorlds().stream()
                .map(World::getName)
                .collect(Collectors.toList());
            
            sender.sendMessage(prefix + ChatColor.YELLOW + "Available worlds: " + String.join(", ", worldNames));
            return true;
        }
        
        String worldName = args[1];
        
        // Check if world exists
        if (Bukkit.getWorld(worldName) == null) {
            sender.sendMessage(prefix + ChatColor.RED + "World '" + worldName + "' does not exist!");
            return true;
        }
        
        // Check if world is already blocked
        if (blockedWorlds.contains(worldName)) {
            sender.sendMessage(prefix + ChatColor.YELLOW + "This world is already blocked. Use /fly allowworld " + worldName + " to unblock it.");
            return true;
        }
        
        // Add world to blocked list
        blockedWorlds.add(worldName);
        
        // Update config
        getConfig().set("blocked-worlds", blockedWorlds);
        // saveConfig writes the whole current config, including blocked-worlds, to config.yml so
        // the block lasts across restarts.
        saveConfig();
        
        sender.sendMessage(prefix + ChatColor.RED + "Flight is now BLOCKED in world: " + worldName);
        
        // Disable flight for any players currently in the world
        for (Player player : Bukkit.getWorld(worldName).getPlayers()) {
            // Only the op check applies here; a running countdown stays in flyTasks and stops
            // itself on its next run through its own blocked-world check, which has no op
            // exception.
            if (player.getAllowFlight() && !player.isOp()) {
                player.setAllowFlight(false);
                player.setFlying(false);
                
                player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                    getConfig().getString("messages.world-blocked", "&cFlight is disabled in this world!")));
                
                // Record when flight was disabled for fall damage immunity
                flightDisabledTime.put(player.getUniqueId(), System.currentTimeMillis());
            }
        }
        
        return true;
    }

    /**
     * Removes the name from blockedWorlds and saves config.yml; players in that world do not get
     * flight back and must turn it on again with /fly or toggle.
     */
    private boolean handleAllowWorldCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("FlyCountdown.admin")) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.no-permission", "&cYou don't have permission to use this command!")));
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(prefix + ChatColor.RED + "Usage: /fly allowworld <worldname>");
            
            // Show blocked worlds for convenience
            if (blockedWorlds.isEmpty()) {
                sender.sendMessage(prefix + ChatColor.YELLOW + "No worlds are currently blocked.");
            } else {
                sender.sendMessage(prefix + ChatColor.YELLOW + "Currently blocked worlds: " + String.join(", ", blockedWorlds));
            }
            return true;
        }
        
        String worldName = args[1];
        
        // Check if world exists
        if (Bukkit.getWorld(worldName) == null) {
            sender.sendMessage(prefix + ChatColor.RED + "World '" + worldName + "' does not exist!");
            return true;
        }
        
        // Check if world is already allowed
        if (!blockedWorlds.contains(worldName)) {
            sender.sendMessage(prefix + ChatColor.YELLOW + "Flight is already allowed in this world.");
            return true;
        }
        
        // Remove world from blocked list
        blockedWorlds.remove(worldName);
        
        // Update config
        getConfig().set("blocked-worlds", blockedWorlds);
        saveConfig();
        
        sender.sendMessage(prefix + ChatColor.GREEN + "Flight is now ALLOWED in world: " + worldName);
        
        return true;
    }

    // Prevent flight in blocked worlds and track when flight is turned off
    @EventHandler
    public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {
        // event.isFlying() is the state the player is switching to, so true means an attempt to
        // start flying, and cancelling it keeps them grounded in a blocked world. Operators skip
        // both the block and the timestamp.
        Player player = event.getPlayer();
        
        // Skip for operators
        if (player.isOp()) {
            return;
        }
        
        // Check if the world is blocked
        if (blockedWorlds.contains(player.getWorld().getName()) && event.isFlying()) {
            player.setAllowFlight(false);
            player.setFlying(false);
            player.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.world-blocked", "&cFlight is disabled in this world!")));
            event.setCancelled(true);
            return;
        }
        
        // Track when a player disables flight (for fall damage immunity)
        if (!event.isFlying()) {
            // Recording every switch to not flying gives a player who stops flying in mid-air five
            // seconds of fall-damage immunity.
            flightDisabledTime.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    // Prevent fall damage shortly after flight is disabled
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Only handle player damage
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        
        // Only one fall is forgiven per timestamp, because the entry is removed when damage is
        // cancelled. Example: flight turned off at t; a fall at t+4000 ms is cancelled and clears
        // the entry, while a fall at t+6000 ms deals damage and leaves the entry until it is
        // overwritten.
        Player player = (Player) event.getEntity();
        
        // Check if this is fall damage
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            // Check if player recently disabled flight
            if (flightDisabledTime.containsKey(player.getUniqueId())) {
                long disabledTime = flightDisabledTime.get(player.getUniqueId());
                long currentTime = System.currentTimeMillis();
                
                // If it's been no more than 5 seconds since flight was disabled, cancel fall damage
                if ((currentTime - disabledTime) <= FALL_DAMAGE_IMMUNITY_TIME) {
                    event.setCancelled(true);
                    flightDisabledTime.remove(player.getUniqueId());
                }
            }
        }
    }
    
    /**
     * Suggestions depend on the argument position and the sender's permissions, and each list is
     * filtered by the typed prefix. Returning null for other commands, and when nothing was
     * collected, lets Bukkit fall back to its default completion of online player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!"fly".equalsIgnoreCase(command.getName())) {
            return null;
        }
        
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Provide basic commands
            if (sender.hasPermission("FlyCountdown.admin")) {
                completions.add("add");
                completions.add("take");
                completions.add("blockworld");  // Add blockworld command
                completions.add("allowworld");  // Add allowworld command
            }
            if (sender.hasPermission("FlyCountdown.reload")) {
                completions.add("reload");
            }
            if (sender.hasPermission("FlyCountdown.check")) {
                completions.add("check");
            }
            if (sender.hasPermission("FlyCountdown.toggle")) {
                completions.add("toggle");
            }
            
            // The empty string stays in the list only when nothing has been typed yet, since no
            // non-empty prefix matches it.
            completions.add("");  // Add empty option
            return filterCompletions(completions, args[0]);
        } 
        else if (args.length == 2) {
            // Names are suggested when the sender holds any one of the three permissions,
            // whichever subcommand was typed; without them nothing is collected and null is
            // returned.
            if ("add".equalsIgnoreCase(args[0]) || "check".equalsIgnoreCase(args[0]) || 
                "take".equalsIgnoreCase(args[0]) || "toggle".equalsIgnoreCase(args[0])) {
                // Suggest online player names
                if (sender.hasPermission("FlyCountdown.admin") || sender.hasPermission("FlyCountdown.check") || 
                    sender.hasPermission("FlyCountdown.toggle")) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        completions.add(player.getName());
                    }
                    return filterCompletions(completions, args[1]);
                }
            } else if ("blockworld".equalsIgnoreCase(args[0]) && sender.hasPermission("FlyCountdown.admin")) {
                // Suggest world names that aren't already blocked
                for (World world : Bukkit.getWorlds()) {
                    if (!blockedWorlds.contains(world.getName())) {
                        completions.add(world.getName());
                    }
                }
                return filterCompletions(completions, args[1]);
            } else if ("allowworld".equalsIgnoreCase(args[0]) && sender.hasPermission("FlyCountdown.admin")) {
                // Suggest only the blocked worlds that can be unblocked
                completions.addAll(blockedWorlds);
                return filterCompletions(completions, args[1]);
            }
        } 
        else if (args.length == 3) {
            // Only the amount argument of add and take gets suggestions, and each value is a
            // format parseTimeString accepts.
            if ("add".equalsIgnoreCase(args[0]) || "take".equalsIgnoreCase(args[0])) {
                if (sender.hasPermission("FlyCountdown.admin")) {
                    // Suggest common time values
                    completions.add("30s");
                    completions.add("1m");
                    completions.add("5m");
                    completions.add("10m");
                    completions.add("30m");
                    completions.add("1h");
                    completions.add("1d");
                    return filterCompletions(completions, args[2]);
                }
            }
        }
        
        // Only return null when there's nothing to suggest
        // Otherwise return our completions list
        return completions.isEmpty() ? null : completions;
    }
    
    /**
     * Case-insensitive prefix match: "Bl" keeps "blockworld" but not "allowworld". An empty prefix
     * returns the list unchanged.
     */
    private List<String> filterCompletions(List<String> completions, String partial) {
        if (partial.isEmpty()) {
            return completions;
        }
        
        String lowercasePartial = partial.toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(lowercasePartial))
                .collect(Collectors.toList());
    }
    
    /**
     * Reads a number with one unit letter s, m, h or d and returns milliseconds, or 0 for anything
     * it cannot read, which callers treat as invalid. Digits and other characters are collected
     * separately wherever they appear, so "m5" still means five minutes, while "1h30m" becomes
     * value 130 with unit "hm" and returns 0; units ignore case.
     */
    private long parseTimeString(String timeString) {
        if (timeString == null || timeString.isEmpty()) {
            return 0;
        }
        
        try {
            StringBuilder valueStr = new StringBuilder();
            StringBuilder unitStr = new StringBuilder();
            
            // Split the input into value and unit parts
            for (char c : timeString.toCharArray()) {
                if (Character.isDigit(c)) {
                    valueStr.append(c);
                } else {
                    unitStr.append(c);
                }
            }
            
            if (valueStr.length() == 0) {
                return 0;
            }
            
            // A digit run too long for a long throws NumberFormatException, which is caught below
            // and gives 0.
            long value = Long.parseLong(valueStr.toString());
            String unit = unitStr.toString().toLowerCase();
            
            switch (unit) {
                case "s":
                    return value * 1000;
                case "m":
                    return value * 60 * 1000;
                case "h":
                    return value * 60 * 60 * 1000;
                case "d":
                    // For example "2d" gives 2 * 86400000 = 172800000 ms.
                    return value * 24 * 60 * 60 * 1000;
                default:
                    return 0;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    /**
     * Splits milliseconds into days, hours, minutes and seconds, dropping leftover milliseconds
     * and leaving out zero parts. For example 90061000 ms gives "1d 1h 1m 1s", 3600000 gives "1h",
     * 1500 gives "1s", and 0 or any negative value gives "0s".
     */
    private String formatTime(long milliseconds) {
        if (milliseconds < 0) {
            return "0s";
        }
        
        long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
        milliseconds -= TimeUnit.DAYS.toMillis(days);
        
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        milliseconds -= TimeUnit.HOURS.toMillis(hours);
        
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
        
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (minutes > 0) {
            sb.append(minutes).append("m ");
        }
        // Seconds appear when non-zero, or as "0s" when every larger unit is zero, so the result
        // is never empty.
        if (seconds > 0 || (days == 0 && hours == 0 && minutes == 0)) {
            sb.append(seconds).append("s");
        }
        
        // trim removes the trailing space left when the last part shown is not seconds.
        return sb.toString().trim();
    }

    /**
     * PlaceholderAPI expansion for FlyCountdown
     */
    public class FlyCountdownExpansion extends PlaceholderExpansion {
        
        /**
         * Holds the outer plugin for description data; the placeholder methods reach flyTimes and
         * formatTime through the enclosing instance instead.
         */
        private final FlyCountdown plugin;
        
        public FlyCountdownExpansion(FlyCountdown plugin) {
            this.plugin = plugin;
        }
        
        @Override
        public String getIdentifier() {
            return "flycountdown";
        }
        
        @Override
        public String getAuthor() {
            // Uses List.toString on the author list, so the result includes square brackets.
            return plugin.getDescription().getAuthors().toString();
        }
        
        @Override
        public String getVersion() {
            return plugin.getDescription().getVersion();
        }
        
        @Override
        public boolean persist() {
            // Returning true asks PlaceholderAPI to keep this expansion registered across its own
            // reloads.
            return true;
        }
        
        @Override
        public String onPlaceholderRequest(Player player, String identifier) {
            // A null player gets an empty string instead of a time.
            if (player == null) {
                return "";
            }
            
            // %flycountdown_time% - Return the player's remaining fly time
            if (identifier.equals("time")) {
                // The infinite permission is checked before the stored time; a stored 0 left by
                // /fly take formats as "0s", the same as having no entry.
                UUID playerId = player.getUniqueId();
                
                // If the player has infinite fly time permission
                if (player.hasPermission("FlyCountdown.fly.inf")) {
                    return "\u221e"; // Return infinity symbol for infinite fly time
                }
                
                // If the player has fly time remaining
                if (flyTimes.containsKey(playerId)) {
                    // Shows the value the countdown task writes on each run, so it changes once
                    // per run while flight is on and stays the same while flight is off.
                    return FlyCountdown.this.formatTime(flyTimes.get(playerId));
                }
                
                // Player has no fly time
                return "0s";
            }
            
            // %flycountdown_%
            // This additional placeholder performs the same function as %flycountdown_time%
            if (identifier.isEmpty()) {
                // Same lookup as the time identifier, for the placeholder with an empty
                // identifier.
                UUID playerId = player.getUniqueId();
                
                if (player.hasPermission("FlyCountdown.fly.inf")) {
                    return "\u221e"; // Return infinity symbol for infinite fly time
                }
                
                if (flyTimes.containsKey(playerId)) {
                    return FlyCountdown.this.formatTime(flyTimes.get(playerId));
                }
                
                return "0s";
            }
            
            // null tells PlaceholderAPI the identifier is unknown, so other placeholders under
            // this prefix are left unreplaced.
            return null;
        }
    }
}
