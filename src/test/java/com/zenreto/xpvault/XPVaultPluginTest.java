package com.zenreto.xpvault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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

    /**
     * JUnit gives each test a fresh empty folder, so config.yml and vault.db never carry over
     * between tests; a restart inside one test reuses the folder on purpose.
     */
    @TempDir
    File folder;
    private Server server;
    private XPVaultPlugin plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * Raw, unformatted messages, so assertions can match the plugin's log text exactly.
     */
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
        // UTF-8 here and in run keeps the ✔ in the plugin's messages intact.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        Logger.getLogger("XPVault").addHandler(logHandler);
    }

    @AfterEach
    void stop() {
        // server is still null when a test fails before start; disabling lets the plugin's
        // onDisable run before the folder is reused or removed.
        if (server != null) {
            server.getPluginManager().disablePlugins();
        }
        System.setOut(stdout);
        Logger.getLogger("XPVault").removeHandler(logHandler);
    }

    /** Starts the server (again) in the same folder, loading the plugin from target/classes. */
    private void start() throws Exception {
        // Calling stop then capture restores the streams and re-adds the handler exactly once. A
        // restart therefore neither registers the handler twice, which would double every log
        // entry, nor leaves the previous plugin enabled.
        stop();
        capture();
        server = new Server(folder);
        plugin = (XPVaultPlugin) server.getPluginManager().loadPlugin(new File("target/classes"));
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Cleared first, so the result holds only what these lines printed.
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

    private int vault(String name) {
        // getPlayerExact gives null for a player no console line has named yet, so this throws for
        // an unknown name.
        return plugin.getVaultBalance(server.getPlayerExact(name).getUniqueId());
    }

    private int xp(String name) {
        return plugin.getCurrentExperiencePoints(server.getPlayerExact(name));
    }

    private Connection database() throws SQLException {
        // Reads the plugin's SQLite file directly; the test opens it only after stop.
        return DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/XPVault/vault.db"));
    }

    /** Asserts that each line prints the message and leaves the XP and the vaults of alice and bob as they were. */
    private void assertRefused(String message, String... lines) {
        // Snapshot taken once, so each refused line is compared with the state before the first
        // one ran.
        int[] before = {xp("alice"), xp("bob"), vault("alice"), vault("bob")};
        for (String line : lines) {
            String printed = run(line);
            assertTrue(printed.contains(message), line + " printed " + printed);
            assertEquals(List.of(before[0], before[1], before[2], before[3]),
                    List.of(xp("alice"), xp("bob"), vault("alice"), vault("bob")), line);
        }
    }

    @Test
    void saveMovesXpIntoTheVaultThroughTheManualFormulaAfterOneWarning() throws Exception {
        start();
        // Level 30 is 1395 points in total and 16 levels are 352, so alice keeps 1395 - 352 =
        // 1043.
        String saved = run("xp alice 30", "alice /save 16l");
        assertTrue(saved.contains("[alice] ✔ Saved 352 XP to your vault. Your balance is now: 352 XP."), saved);
        assertEquals(352, vault("alice"));
        assertEquals(1043, xp("alice"));
        // With no amount the whole 1043 goes to the vault, giving 352 + 1043 = 1395.
        run("alice /save");
        assertEquals(1395, vault("alice"));
        assertEquals(0, xp("alice"));
        assertEquals(1, log.stream().filter(line -> line.startsWith("Paper's native XP API was declared")).count());
    }

    @Test
    void amountsReadPlainCommasSuffixesRoundingHalfUpAndLevels() throws Exception {
        start();
        // Level 21000 is about 1.98 billion points, well over the 1,001,519,353 saved in all
        // below.
        run("xp alice 21000");
        int total = xp("alice");
        long saved = 0;
        String[] amounts = {"500", "1,500", "16k", "1.5m", "1.0005k", "0.001t", "16L"};
        // 1.0005k is 1000.5, which rounds half up to 1001; 0.001t is one billion; 16L is the 352
        // points of 16 levels.
        long[] points = {500, 1500, 16_000, 1_500_000, 1001, 1_000_000_000, 352};
        for (int i = 0; i < amounts.length; i++) {
            run("alice /save " + amounts[i]);
            saved += points[i];
            assertEquals(saved, vault("alice"), amounts[i]);
            assertEquals(total - saved, xp("alice"), amounts[i]);
        }
    }

    @Test
    void saveRefusalsLeaveXpAndVaultsAsTheyWere() throws Exception {
        start();
        run("xp alice 30", "xp bob 0");
        assertRefused("You don't have any XP to save.", "bob /save", "bob /save 5");
        // 3b, which passes 2147483647, must be reported as invalid, while 2b in the give test is
        // checked against the balance instead.
        assertRefused("Invalid amount.", "alice /save abc", "alice /save 1k5", "alice /save -5", "alice /save 3b");
        // 0.4 rounds to 0, so it is refused as non-positive rather than as invalid.
        assertRefused("Amount must be greater than 0.", "alice /save 0.4", "alice /save 0l");
        assertRefused("You only have 1395 XP.", "alice /save 1396");
        // The vault now holds about 1.98 billion, so another billion would pass 2147483647.
        run("xp alice 21000", "alice /save", "xp alice 21000");
        assertRefused("Your vault balance would exceed the maximum XP value (2147483647).", "alice /save 1b");
    }

    @Test
    void restoreMovesXpBackFromTheVault() throws Exception {
        start();
        run("xp alice 30", "alice /save 16l");
        // 352 - 100 leaves 252 in the vault, and 1043 + 100 gives 1143 XP.
        assertTrue(run("alice /restore 100").contains("[alice] ✔ Restored 100 XP from your vault."));
        assertEquals(252, vault("alice"));
        assertEquals(1143, xp("alice"));
        run("alice /restore");
        assertEquals(0, vault("alice"));
        assertEquals(1395, xp("alice"));
    }

    @Test
    void restoreRefusalsLeaveXpAndVaultsAsTheyWere() throws Exception {
        start();
        run("xp alice 30", "xp bob 0", "alice /save 16l");
        assertRefused("You don't have any XP saved in the vault.", "bob /restore", "bob /restore 5");
        assertRefused("Invalid amount.", "alice /restore 1k5");
        assertRefused("Amount must be greater than 0.", "alice /restore 0.4");
        assertRefused("Your vault only has 352 XP.", "alice /restore 353");
        // This leaves an empty vault, 1e9 saved, then a fresh 1.98 billion XP, so restoring 1e9
        // would overflow the XP.
        run("alice /restore", "xp alice 21000", "alice /save 1b", "xp alice 21000");
        assertRefused("Restoring that much would exceed the maximum XP value (2147483647).", "alice /restore 1b");
    }

    @Test
    void infoShowsLevelPointsAndVaultBalance() throws Exception {
        start();
        String info = run("xp alice 30", "alice /save 16l", "alice /info");
        // Level 26 starts at 997 points and level 27 at 1089, so 1043 shows as level 26.
        assertTrue(info.contains("[alice] Current XP: Level 26 (1043 XP)"), info);
        assertTrue(info.contains("[alice] Vault balance: 352 XP"), info);
    }

    @Test
    void giveMovesVaultXpToAnOnlinePlayerAndTellsBoth() throws Exception {
        start();
        run("xp alice 30", "xp bob 0", "alice /save 16l");
        String given = run("alice /give bob 100");
        assertTrue(given.contains("[alice] ✔ Gave 100 XP from your vault to bob. Your vault balance is now: 252 XP."), given);
        assertTrue(given.contains("[bob] ✔ alice gave you 100 XP in your vault."), given);
        // With no amount, the remaining 252 goes, bringing bob to 100 + 252 = 352.
        run("alice /give bob");
        assertEquals(0, vault("alice"));
        assertEquals(352, vault("bob"));
    }

    @Test
    void giveRefusalsLeaveXpAndVaultsAsTheyWere() throws Exception {
        start();
        // alice holds 1e9 in her vault and bob about 1.98 billion, so 200m more would push bob
        // past 2147483647; carol has nothing saved.
        run("xp alice 21000", "xp bob 21000", "alice /save 1b", "bob /save", "xp carol 0");
        assertRefused("Usage: /give <player> [amount|levels]", "alice /give");
        assertRefused("Player 'dave' is not online.", "alice /give dave");
        assertRefused("You can't give XP to yourself.", "alice /give alice");
        assertRefused("You don't have any XP saved in the vault.", "carol /give alice");
        assertRefused("Invalid amount.", "alice /give bob 1k5");
        assertRefused("Amount must be greater than 0.", "alice /give bob 0l");
        assertRefused("You only have 1000000000 XP saved.", "alice /give bob 2b");
        assertRefused("That would push bob's vault over the maximum XP value (2147483647).", "alice /give bob 200m");
    }

    @Test
    void theConsoleIsRefusedEveryCommand() throws Exception {
        start();
        String printed = run("console /save", "console /restore", "console /info", "console /give alice");
        // The -1 limit keeps trailing empty strings, so the pieces minus one count every
        // occurrence, including one at the very end.
        assertEquals(4, printed.split("\\[console\\] This command must be used in-game by a player\\.", -1).length - 1, printed);
    }

    @Test
    void levelsPlaceholderShowsWholeLevelsAndLeavesUnknownOnesAsTyped() throws Exception {
        start();
        run("xp alice 30", "alice /save 16l");
        // A vault of 352 points shows as 16 whole levels; an identifier the expansion does not
        // answer stays as typed.
        assertEquals("16 %xpvault_nope%", run("papi alice %xpvault_levels% %xpvault_nope%").trim());
    }

    @Test
    void configuredCapRefusesSavesAndGivesPastIt() throws Exception {
        new File(folder, "plugins/XPVault").mkdirs();
        // Written before start, so saveDefaultConfig finds a file and leaves this one-key config
        // in place.
        Files.writeString(new File(folder, "plugins/XPVault/config.yml").toPath(), "max-vault-balance: 400\n");
        start();
        run("xp alice 30", "xp bob 30", "alice /save 16l", "bob /save 16l");
        // Both saving and giving would take a 352 balance to 401, one over the cap.
        assertRefused("maximum allowed vault balance (400).", "alice /save 49", "alice /give bob 49");
        // 352 + 48 = 400 is accepted, so the cap itself is allowed.
        run("alice /save 48");
        assertEquals(400, vault("alice"));
    }

    @Test
    void balancesComeBackAfterARestartWithoutEmptiedRowsOrBadUuids() throws Exception {
        start();
        // bob restores everything, leaving his balance at 0.
        run("xp alice 30", "xp bob 30", "alice /save 16l", "bob /save 16l", "bob /restore");
        stop();
        try (Connection db = database(); Statement statement = db.createStatement()) {
            ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM balances");
            // One row means bob's emptied balance was not kept.
            assertEquals(1, rows.getInt(1));
            statement.execute("INSERT INTO balances (uuid, total) VALUES ('not-a-uuid', 5)");
        }
        start();
        // Only alice's row counts; the row with an unparsable UUID is not loaded.
        assertTrue(log.contains("XPVault has been enabled successfully! Loaded 1 saved balance(s)."), log.toString());
        // The new Server starts with no players, so these lines create alice and bob before vault
        // can look them up.
        run("xp alice 0", "xp bob 0");
        assertEquals(352, vault("alice"));
        assertEquals(0, vault("bob"));
    }

    @Test
    void aDatabaseThatCannotBeOpenedDisablesThePlugin() throws Exception {
        // A directory in place of the file keeps SQLite from opening vault.db.
        new File(folder, "plugins/XPVault/vault.db").mkdirs();
        start();
        assertFalse(plugin.isEnabled());
        assertTrue(log.contains("Failed to connect to the SQLite database. Disabling XPVault."), log.toString());
        assertTrue(run("alice /info").contains("plugin is disabled"));
    }

    @Test
    void levelsForPointsAtTheSegmentEdgesAndUnknownPlayersHaveNoBalance() throws Exception {
        start();
        // Each pair sits on one side of the 352 and 1628 segment edges or of a level boundary;
        // negative points give level 0.
        int[][] pointsAndLevels = {{-5, 0}, {0, 0}, {351, 15}, {352, 16}, {393, 16}, {394, 17}, {1627, 31}, {1628, 32}};
        for (int[] row : pointsAndLevels) {
            assertEquals(row[1], plugin.levelsForPoints(row[0]), "points " + row[0]);
        }
        // A UUID with no row reads as 0, not as an error.
        assertEquals(0, plugin.getVaultBalance(UUID.randomUUID()));
    }
}
