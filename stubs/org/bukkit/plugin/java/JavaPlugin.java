// Stand-in for Bukkit's JavaPlugin: its data folder plugins/<name>/, logger, description, commands and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private URLClassLoader loader;
    private final Map<String, Command> commands = new HashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    @SuppressWarnings("unchecked")
    public final void init(Map<String, Object> yml, File pluginsFolder, URLClassLoader loader) {
        this.description = new PluginDescriptionFile(yml);
        this.dataFolder = new File(pluginsFolder, description.getName());
        this.logger = Logger.getLogger(description.getName());
        this.loader = loader;
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((name, properties) -> commands.put(name,
                new Command(name, String.valueOf(properties.getOrDefault("usage", "/<command>")), this)));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Marks the plugin first, then calls onEnable or onDisable, so a plugin can disable itself from onEnable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    /** Copies config.yml out of the plugin's jar when the data folder has none. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            // If the jar has no config.yml, findResource gives null and this throws a
            // NullPointerException, where Bukkit throws an IllegalArgumentException.
            try (InputStream in = loader.findResource("config.yml").openStream()) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void reloadConfig() {
        Map<String, Object> values = null;
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values = new Yaml().load(in);
            } catch (IOException e) {
                logger.severe("Could not read " + file + ": " + e.getMessage());
            }
        }
        // No defaults from the jar's config.yml are attached, unlike Bukkit, so a key missing from
        // the file gives the caller's def rather than the jar's value.
        config = new FileConfiguration(values == null ? Map.of() : values);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
