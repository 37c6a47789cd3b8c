// Bukkit stand-in.
package org.bukkit;

public enum ChatColor {
    /**
     * Only three of Bukkit's colors exist here.
     */
    RED, GREEN, YELLOW;

    @Override
    public String toString() {
        return "\u00a7" + "cae".charAt(ordinal());
    }
}
