// Stand-in for Bukkit's PluginDescriptionFile: the name and version read from plugin.yml.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {

    private final String name;
    private final String version;

    public PluginDescriptionFile(Map<String, Object> yml) {
        this.name = String.valueOf(yml.get("name"));
        this.version = String.valueOf(yml.get("version"));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
