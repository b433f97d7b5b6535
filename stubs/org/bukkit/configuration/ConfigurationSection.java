// Stand-in for the Bukkit API, which is not served here: only the members the plug-in and the stand-in server call.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The keys of this section; with deep, also the dotted paths of the sections below it. */
    Set<String> getKeys(boolean deep);
}
