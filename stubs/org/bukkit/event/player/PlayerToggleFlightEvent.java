// Stand-in for the Bukkit API, which is not served here: only the members the plug-in and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player starting (isFlying true) or stopping flight; when cancelled, the flying state stays. */
public class PlayerToggleFlightEvent extends Event {
    private final Player player;
    private final boolean isFlying;
    private boolean cancelled;

    public PlayerToggleFlightEvent(Player player, boolean isFlying) {
        this.player = player;
        this.isFlying = isFlying;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isFlying() {
        return isFlying;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
