// Stand-in for the Bukkit API, which is not served here: only the members the plug-in and the stand-in server call.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static calls handed on to the running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Set by the server at start; a new server replaces the one before it. */
    public static void setServer(Server server) {
        // Unlike Bukkit, whose setServer throws once a server is set, this call accepts any number
        // of servers.
        Bukkit.server = server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }
}
