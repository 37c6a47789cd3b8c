// Bukkit API stand-in; it keeps the cancelled state of the events that implement Cancellable.
package org.bukkit.event;

public abstract class Event {
    private boolean cancel;

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
