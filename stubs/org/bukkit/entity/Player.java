// Stand-in for the Bukkit API, which is not served here: only the members the plug-in and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    boolean isOp();

    boolean getAllowFlight();

    /** Taking flight away also ends flying. */
    void setAllowFlight(boolean flight);

    void setFlying(boolean value);
}
