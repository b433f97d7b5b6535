// Stand-in for PlaceholderAPI, which is not served here: only the members the plug-in and the stand-in server call.
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

import me.clip.placeholderapi.PlaceholderAPI;

/** Answers the placeholders %identifier_params% of one identifier. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across reloads of PlaceholderAPI itself. */
    public boolean persist() {
        return false;
    }

    /** The text for the params, or null when they are not a placeholder of this expansion. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers the expansion, in place of any earlier one with the same identifier. */
    public boolean register() {
        PlaceholderAPI.registerExpansion(this);
        return true;
    }
}
