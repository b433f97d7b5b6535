// Stand-in for the Bukkit API, which is not served here: only the members the plug-in and the stand-in server call.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player of that name, in any case, or null. */
    Player getPlayer(String name);

    World getWorld(String name);

    List<World> getWorlds();
}
