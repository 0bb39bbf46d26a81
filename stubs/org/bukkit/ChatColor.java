// Stand-in for Bukkit's chat colours: the stand-in console shows plain text, so each colour adds nothing.
package org.bukkit;

public enum ChatColor {
    RED, GREEN, YELLOW, GOLD, AQUA, WHITE;

    @Override
    public String toString() {
        return "";
    }
}
