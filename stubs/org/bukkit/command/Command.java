// Stand-in for a Bukkit plugin command declared in plugin.yml, with the executor the plugin binds to it.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class Command {

    private final String name;
    private final String usage;
    private final Plugin owner;
    private CommandExecutor executor;

    public Command(String name, String usage, Plugin owner) {
        this.name = name;
        this.usage = usage;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        // Sends the disabled message instead of throwing as Bukkit's PluginCommand does, and
        // checks no permission.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        } else if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }
}
