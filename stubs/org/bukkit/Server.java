// Stand-in for a Bukkit server (not the real host): loads the plugins in plugins/*.jar by their plugin.yml and runs
// the console lines read from standard input; see README.md.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PlaceholderAPIPlugin placeholderAPI = new PlaceholderAPIPlugin();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = message -> System.out.println("[console] " + message);

    public Server(File folder) {
        pluginManager = new PluginManager(new File(folder, "plugins"));
        pluginManager.addPlugin(placeholderAPI);
        // Each new Server replaces the static one, whereas Bukkit refuses to redefine its server
        // once set.
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.pluginManager.loadPlugin(jar);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.dispatch(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.pluginManager.disablePlugins();
    }

    /** Runs one console line: {@code <player>|console /<command> [args]}, {@code xp <player> <level>}, {@code papi <player> <text>}. */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("xp")) {
            Player player = player(words[1]);
            player.setLevel(Integer.parseInt(words[2]));
            player.setExp(0.0f);
        } else if (words[0].equals("papi")) {
            System.out.println(placeholderAPI.setPlaceholders(player(words[1]), line.trim().split("\\s+", 3)[2]));
        } else if (words.length > 1 && words[1].startsWith("/")) {
            CommandSender sender = words[0].equals("console") ? console : player(words[0]);
            String label = words[1].substring(1);
            Command command = pluginManager.getCommand(label);
            if (command == null) {
                sender.sendMessage("Unknown command: /" + label);
            } else {
                command.execute(sender, label, Arrays.copyOfRange(words, 2, words.length));
            }
        } else if (!line.isBlank()) {
            System.out.println("Unknown line: " + line);
        }
    }

    private Player player(String name) {
        // Players appear on first mention here, unlike a real server, where they must join.
        return players.computeIfAbsent(name, Player::new);
    }

    /**
     * A case-sensitive lookup of names a console line has used; Bukkit matches online players
     * ignoring case.
     */
    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
