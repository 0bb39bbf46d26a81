// Stand-in for Bukkit's Plugin: a named plugin that is enabled or not.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
