// Bukkit stand-in.
package org.bukkit.event.server;

import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

public class TabCompleteEvent extends Event {
    private final CommandSender sender;
    private final List<String> completions;

    /**
     * No buffer text here, unlike Bukkit's event.
     */
    public TabCompleteEvent(CommandSender sender, List<String> completions) {
        this.sender = sender;
        this.completions = completions;
    }

    public CommandSender getSender() {
        return sender;
    }

    public List<String> getCompletions() {
        return completions;
    }
}
