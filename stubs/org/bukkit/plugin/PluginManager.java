// Stand-in for Bukkit's PluginManager: loads and enables a plugin by its plugin.yml, finds plugins and their
// commands, and disables them.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {

    private final File pluginsFolder;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public PluginManager(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Loads the plugin in a jar (or a class folder) from its plugin.yml, then enables it. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(yml, pluginsFolder, loader);
        addPlugin(plugin);
        // Enables straight after loading, whereas Bukkit's loadPlugin only loads and leaves
        // enabling to a separate call; no dependencies are checked.
        plugin.setEnabled(true);
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Command getCommand(String name) {
        for (Plugin plugin : plugins.values()) {
            Command command = plugin instanceof JavaPlugin javaPlugin ? javaPlugin.getCommand(name) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin) {
            javaPlugin.setEnabled(false);
        }
    }

    public void disablePlugins() {
        plugins.values().forEach(this::disablePlugin);
    }
}
