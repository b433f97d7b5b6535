// Stand-in for the Bukkit API, which is not served here: only the members the plug-in and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers each method of the listener marked with EventHandler for the event it takes. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The loaded plug-in of that name, or null. */
    Plugin getPlugin(String name);
}
