package com.zenreto.xpvault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin as the stand-in server loads it: from plugin.yml, in a temporary server folder. */
class XPVaultPluginTest {

    @TempDir
    File folder;
    private Server server;
    private XPVaultPlugin plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void capture() {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        Logger.getLogger("XPVault").addHandler(logHandler);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.getPluginManager().disablePlugins();
        }
        System.setOut(stdout);
        Logger.getLogger("XPVault").removeHandler(logHandler);
    }

    /** Starts the server (again) in the same folder, loading the plugin from target/classes. */
    private void start() throws Exception {
        stop();
        capture();
        server = new Server(folder);
        plugin = (XPVaultPlugin) server.getPluginManager().loadPlugin(new File("target/classes"));
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.dispatch(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void startWritesConfigOpensTheVaultAndAnswersInfo() throws Exception {
        start();
        assertTrue(new File(folder, "plugins/XPVault/config.yml").isFile());
        assertTrue(new File(folder, "plugins/XPVault/vault.db").isFile());
        assertTrue(log.contains("XPVault has been enabled successfully! Loaded 0 saved balance(s)."), log.toString());
        String info = run("alice /info");
        assertTrue(info.contains("[alice] Current XP: Level 0 (0 XP)"), info);
        assertTrue(info.contains("[alice] Vault balance: 0 XP"), info);
    }
}
