// Bukkit stand-in.
package org.bukkit.event;

public abstract class Event {
    /**
     * Bukkit keeps this on Cancellable, not Event.
     */
    private boolean cancel;

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
