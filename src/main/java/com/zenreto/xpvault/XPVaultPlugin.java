/*
 * Keeps per-player XP points in a vault backed by SQLite: /save moves points from the player into
 * the vault, /restore moves them back, /give transfers vault points to another online player, and
 * /info shows both figures. At runtime the ConcurrentHashMap cache is what every command and the
 * public API read; onEnable fills it from the table once, and each handler changes it on the main
 * thread before scheduling an async write of the new total. The single Connection is guarded by
 * dbLock, and onDisable waits briefly for pending writes before closing it. Amounts accept plain
 * or suffixed numbers and level counts, the latter converted through the vanilla level formula.
 */
package com.zenreto.xpvault;

import com.zenreto.xpvault.provider.XpProvider;
import com.zenreto.xpvault.provider.XpProviderFactory;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as the executor for all four commands, attached in onEnable; onCommand dispatches on the
 * command name.
 */
public class XPVaultPlugin extends JavaPlugin implements CommandExecutor {

    /**
     * Set by connect(); persistAsync skips its write while this is null.
     */
    private Connection connection;
    /**
     * Held for every use of the connection: the startup load, each async write and the close in
     * onDisable.
     */
    private final Object dbLock = new Object();
    /**
     * Vault totals keyed by player UUID. Only positive totals are stored, and a balance of zero is
     * represented by the key being absent. A concurrent map is used because async persist tasks
     * read it to detect stale writes while the main thread updates it.
     */
    private final Map<UUID, Integer> balances = new ConcurrentHashMap<>();
    /**
     * Chosen once in onEnable; every read and change of a player's live XP goes through it.
     */
    private XpProvider xpProvider;
    // Tracks in-flight async persist tasks so shutdown can wait for the final
    // "latest total wins" writes before the SQLite connection is closed.
    private final AtomicInteger pendingWrites = new AtomicInteger(0);
    /**
     * Upper bound on how long onDisable polls pendingWrites before closing the connection anyway.
     */
    private static final long SHUTDOWN_WAIT_TIMEOUT_MILLIS = 3000L;
    // Hard-cap for how much XP a single player's vault may hold, from
    // config.yml "max-vault-balance". A negative value (the default) means
    // "no limit" -- the vault can only ever hit the absolute Integer.MAX_VALUE
    // ceiling already enforced by handleSave/handleGive.
    private long maxVaultBalance = -1L;

    @Override
    public void onEnable() {
        // connect() opens vault.db inside the data folder, so the folder has to exist first.
        getDataFolder().mkdirs();

        xpProvider = XpProviderFactory.detect(getLogger());

        // saveDefaultConfig writes config.yml only when it is absent; reloadConfig then reads the
        // file from disk before max-vault-balance is read, with -1 (no cap) as the fallback.
        saveDefaultConfig();
        reloadConfig();
        maxVaultBalance = getConfig().getLong("max-vault-balance", -1L);

        // Without a database nothing can be stored, so the plugin disables itself and skips
        // loading and command registration.
        if (!connect()) {
            getLogger().severe("Failed to connect to the SQLite database. Disabling XPVault.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Fills the cache from the table before any command executor is attached.
        loadAllBalances();

        // getCommand returns null for a command not declared in plugin.yml, so all four names must
        // be declared there.
        getCommand("save").setExecutor(this);
        getCommand("restore").setExecutor(this);
        getCommand("info").setExecutor(this);
        getCommand("give").setExecutor(this);

        // The expansion is registered only when PlaceholderAPI is installed, so the plugin also
        // runs without it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new XPVaultExpansion(this).register();
            getLogger().info("PlaceholderAPI found -- registered %xpvault_levels%.");
        }

        getLogger().info("XPVault has been enabled successfully! Loaded " + balances.size() + " saved balance(s).");
    }

    @Override
    public void onDisable() {
        // Best-effort: give any in-flight final balance writes a moment to
        // land before closing the DB.
        awaitPendingWrites();

        // Taking dbLock lets a write that is already running finish its statement before the
        // connection closes.
        synchronized (dbLock) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    getLogger().severe("Error closing the database connection: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Polls every 50 ms until no writes are pending or the deadline passes; an interrupt restores
     * the thread's flag and stops waiting at once. Each task decrements the counter in a finally
     * block, so a write that failed or was skipped still counts as done.
     */
    private void awaitPendingWrites() {
        long deadline = System.currentTimeMillis() + SHUTDOWN_WAIT_TIMEOUT_MILLIS;
        while (pendingWrites.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Writes still pending after the deadline are only logged; onDisable closes the connection
        // regardless.
        int remaining = pendingWrites.get();
        if (remaining > 0) {
            getLogger().warning("XPVault is shutting down with " + remaining
                    + " unsaved balance write(s) still in flight; they may be lost.");
        }
    }

    private boolean connect() {
        try {
            // Loads the SQLite JDBC driver class; if it is missing, the ClassNotFoundException is
            // reported the same way as a SQL failure.
            Class.forName("org.sqlite.JDBC");
            String url = "jdbc:sqlite:" + new File(getDataFolder(), "vault.db").getAbsolutePath();
            connection = DriverManager.getConnection(url);

            // All access is funneled through this one Connection; use WAL
            // journaling with NORMAL sync and make sure the table exists.
            try (Statement pragma = connection.createStatement()) {
                pragma.execute("PRAGMA journal_mode=WAL;");
                pragma.execute("PRAGMA synchronous=NORMAL;");
                // uuid is the primary key, which the ON CONFLICT upsert in persistAsync relies on.
                pragma.execute("CREATE TABLE IF NOT EXISTS balances (" +
                        "uuid TEXT PRIMARY KEY, " +
                        "total INTEGER NOT NULL)");
            }
            return true;
        } catch (ClassNotFoundException | SQLException e) {
            getLogger().severe("Database setup failed: " + e.getMessage());
            return false;
        }
    }

    private void loadAllBalances() {
        synchronized (dbLock) {
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT uuid, total FROM balances")) {
                while (rs.next()) {
                    try {
                        // A row whose key is not a valid UUID throws IllegalArgumentException and
                        // is skipped without stopping the load.
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        int total = rs.getInt("total");
                        // Totals of zero or below are left out, keeping the rule that the cache
                        // holds only positive balances.
                        if (total > 0) {
                            balances.put(uuid, total);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (SQLException e) {
                getLogger().severe("Failed to load balances: " + e.getMessage());
            }
        }
    }

    // Writes run off the main thread. Reads (loadAllBalances) stay on the
    // main thread, only at startup.
    private void persistAsync(UUID uuid, int total) {
        // Incremented before scheduling, so onDisable counts a task even if it has not started
        // yet.
        pendingWrites.incrementAndGet();
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // dbLock serializes this write with other writes, the startup load and the close
                // in onDisable. Async tasks may run in any order, so a total that the cache no
                // longer holds is skipped: the command that changed it scheduled a newer write.
                synchronized (dbLock) {
                    // Example: /save then /restore schedule writes of 500 and then 200; if the 500
                    // task runs after the cache already holds 200, it returns without writing, and
                    // the 200 task stores the final value. A total of 0 matches an absent key
                    // through getOrDefault, so a removal is still written.
                    if (connection == null || balances.getOrDefault(uuid, 0) != total) {
                        return;
                    }
                    try {
                        // Zero means the cache entry was removed, so the row is deleted rather
                        // than stored with a zero total.
                        if (total <= 0) {
                            try (PreparedStatement ps = connection.prepareStatement(
                                    "DELETE FROM balances WHERE uuid = ?")) {
                                ps.setString(1, uuid.toString());
                                ps.executeUpdate();
                            }
                        } else {
                            // Inserts a new row, or replaces the stored total when the uuid
                            // already has one.
                            try (PreparedStatement ps = connection.prepareStatement(
                                    "INSERT INTO balances (uuid, total) VALUES (?, ?) " +
                                            "ON CONFLICT(uuid) DO UPDATE SET total = excluded.total")) {
                                ps.setString(1, uuid.toString());
                                ps.setInt(2, total);
                                ps.executeUpdate();
                            }
                        }
                    } catch (SQLException e) {
                        getLogger().severe("Failed to persist balance for " + uuid + ": " + e.getMessage());
                    }
                }
            } finally {
                pendingWrites.decrementAndGet();
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as the console are refused, because every handler reads or
        // changes the sender's own XP or vault.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command must be used in-game by a player.");
            return true;
        }

        switch (command.getName()) {
            case "save":
                handleSave(player, args);
                return true;
            case "restore":
                handleRestore(player, args);
                return true;
            case "info":
                handleInfo(player);
                return true;
            case "give":
                handleGive(player, args);
                return true;
            // Returning false makes Bukkit show the command's usage message.
            default:
                return false;
        }
    }

    /**
     * Multipliers for the K, M, B and T suffixes in parseAmount; BigDecimal keeps fractional input
     * such as 1.5 exact before scaling.
     */
    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1_000L);
    private static final BigDecimal MILLION = BigDecimal.valueOf(1_000_000L);
    private static final BigDecimal BILLION = BigDecimal.valueOf(1_000_000_000L);
    private static final BigDecimal TRILLION = BigDecimal.valueOf(1_000_000_000_000L);

    // Parses a user-facing amount like "16k", "1.5m", or "2b" into a whole
    // number of XP points. Returns null when the input is unreadable or out
    // of range so the caller can report invalid input and cancel.
    private Long parseAmount(String input) {
        String raw = input.trim();
        if (raw.isEmpty()) {
            return null;
        }

        // Keeps only digits, dots and commas, so "1.5m" gives "1.5".
        String sanitized = raw.replaceAll("[^0-9.,]", "");
        if (sanitized.isEmpty()) {
            return null;
        }

        // Removing the numeric text from the raw input leaves the suffix, for example "B" for
        // "2b". Letters between digits leave an unknown suffix: "1k5" sanitizes to "15", which
        // does not occur in the raw text, so the suffix is "1K5" and the input is rejected.
        String suffix = raw.replace(sanitized, "").toUpperCase(Locale.US);
        BigDecimal multiplier;
        switch (suffix) {
            case "":
                multiplier = BigDecimal.ONE;
                break;
            case "K":
                multiplier = THOUSAND;
                break;
            case "M":
                multiplier = MILLION;
                break;
            case "B":
                multiplier = BILLION;
                break;
            case "T":
                multiplier = TRILLION;
                break;
            default:
                return null;
        }

        // NumberFormat.parse stops at the first character it can't read
        // (rather than throwing), so require the parser's index to reach the
        // end of the numeric portion to reject partially readable input.
        ParsePosition position = new ParsePosition(0);
        // The US locale reads commas as grouping and the dot as the decimal point, so "1,500"
        // parses as 1500, while "1.2.3" stops at index 3 of 5 and is rejected.
        Number parsedNumber = NumberFormat.getInstance(Locale.US).parse(sanitized, position);
        if (parsedNumber == null || position.getIndex() != sanitized.length()) {
            return null;
        }

        // Example: "1.5m" parses to 1.5, and multiplying by 1,000,000 gives 1500000. Anything
        // above Integer.MAX_VALUE returns null, so the callers' later intValue conversions keep
        // the value.
        BigDecimal amount = new BigDecimal(parsedNumber.toString()).multiply(multiplier);
        if (amount.compareTo(BigDecimal.ZERO) < 0 || amount.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            return null;
        }
        // Fractions round half up to whole points, so "1.0005k" (1000.5) becomes 1001.
        return amount.setScale(0, RoundingMode.HALF_UP).longValue();
    }

    // Vanilla XP-points-for-level formula.
    private int xpPointsForLevel(int level) {
        // Gives the total points needed to reach the start of a level, using separate formulas for
        // levels up to 16, up to 31 and above. Example: level 16 gives 256 + 96 = 352, and level
        // 30 gives 2250 - 1215 + 360 = 1395.
        if (level <= 16) {
            return (int) (Math.pow(level, 2) + 6 * level);
        } else if (level <= 31) {
            return (int) (2.5 * Math.pow(level, 2) - 40.5 * level + 360);
        } else {
            return (int) (4.5 * Math.pow(level, 2) - 162.5 * level + 2220);
        }
    }

    /**
     * Matches a whole string of digits followed by l or L, such as "16l" or "30L".
     */
    private static final Pattern LEVEL_PATTERN = Pattern.compile("(?i)^(\\d+)l$");

    // Parses either a normal amount via parseAmount, or a level amount like
    // "16l" which it converts to the vanilla points-for-that-level. Null means
    // unreadable. /save, /restore, and /give all accept "16l"-style levels.
    private Long parseAmountOrLevel(String input) {
        Matcher levelMatcher = LEVEL_PATTERN.matcher(input.trim());
        if (levelMatcher.matches()) {
            try {
                int level = Integer.parseInt(levelMatcher.group(1));
                // Example: "30l" yields 1395 points. The level is not range-checked here; each
                // caller compares the result with the balance that is available.
                return (long) xpPointsForLevel(level);
            } catch (NumberFormatException e) {
                return null; // digits too large to be a real level
            }
        }
        return parseAmount(input);
    }

    // True only when a hard-cap has been configured (max-vault-balance >= 0)
    // AND the given (prospective) vault balance would exceed it. Compared as
    // longs against the raw config value so an absurdly large configured
    // value just behaves as "unlimited" without any int-overflow concerns.
    private boolean exceedsVaultCap(long prospectiveTotal) {
        return maxVaultBalance >= 0 && prospectiveTotal > maxVaultBalance;
    }

    private void handleSave(Player player, String[] args) {
        // Moves points from the player's XP into the vault. It checks the amount against the
        // player's current total, checks the new vault total against both the int ceiling and the
        // configured cap, and only then changes the cache, schedules the write and lowers the
        // player's XP.
        int currentPoints = xpProvider.calculateTotalExperiencePoints(player);
        if (currentPoints <= 0) {
            player.sendMessage(ChatColor.RED + "You don't have any XP to save.");
            return;
        }

        int amountToSave;
        // With no argument, the player's whole current XP total is saved.
        if (args.length == 0) {
            amountToSave = currentPoints;
        } else {
            Long parsed = parseAmountOrLevel(args[0]);
            if (parsed == null) {
                player.sendMessage(ChatColor.RED + "Invalid amount. Examples: " + ChatColor.YELLOW
                        + "16k" + ChatColor.RED + ", " + ChatColor.YELLOW + "1.5m"
                        + ChatColor.RED + ", " + ChatColor.YELLOW + "2b" + ChatColor.RED
                        + ", " + ChatColor.YELLOW + "16l" + ChatColor.RED + " (levels).");
                return;
            }
            // "0", "0.4" (which rounds to 0) and "0l" all produce 0 points, so zero is rejected
            // here.
            if (parsed <= 0) {
                player.sendMessage(ChatColor.RED + "Amount must be greater than 0.");
                return;
            }
            if (parsed > currentPoints) {
                player.sendMessage(ChatColor.RED + "You only have " + ChatColor.YELLOW
                        + currentPoints + ChatColor.RED + " XP.");
                return;
            }
            // parsed is at most currentPoints here, so intValue keeps its value.
            amountToSave = parsed.intValue();
        }

        UUID uuid = player.getUniqueId();
        // Summed as a long so the check can see totals past the int range; for example,
        // 2,147,483,000 + 1,000 is detected as too large instead of wrapping negative.
        long newTotalLong = (long) balances.getOrDefault(uuid, 0) + amountToSave;
        if (newTotalLong > Integer.MAX_VALUE) {
            player.sendMessage(ChatColor.RED + "Your vault balance would exceed the maximum XP value ("
                    + Integer.MAX_VALUE + "). Try saving a smaller amount.");
            return;
        }
        if (exceedsVaultCap(newTotalLong)) {
            player.sendMessage(ChatColor.RED + "Your vault balance would exceed the server's maximum allowed vault balance ("
                    + maxVaultBalance + "). Try saving a smaller amount.");
            return;
        }
        int newTotal = (int) newTotalLong;

        // Update the in-memory cache and persist asynchronously.
        balances.put(uuid, newTotal);
        // persistAsync compares its total with the cache, so the put above must come first or the
        // write would be skipped as stale.
        persistAsync(uuid, newTotal);

        // The player's XP is set to the remainder; for example, 1395 points minus 352 saved leaves
        // 1043.
        xpProvider.setExperienceLevelAndProgress(player, currentPoints - amountToSave);

        player.sendMessage(ChatColor.GREEN + "✔ Saved "
                + ChatColor.YELLOW + amountToSave + ChatColor.GREEN + " XP to your vault. "
                + ChatColor.YELLOW + "Your balance is now: " + newTotal + " XP.");
    }

    private void handleRestore(Player player, String[] args) {
        UUID uuid = player.getUniqueId();
        // Works in reverse of handleSave. It checks the amount against the vault balance and the
        // player's resulting total against the int ceiling before changing anything. The
        // configured cap is not checked, because the vault only shrinks.
        int saved = balances.getOrDefault(uuid, 0);
        if (saved <= 0) {
            player.sendMessage(ChatColor.RED + "You don't have any XP saved in the vault.");
            return;
        }

        int amountToRestore;
        if (args.length == 0) {
            amountToRestore = saved;
        } else {
            Long parsed = parseAmountOrLevel(args[0]);
            if (parsed == null) {
                player.sendMessage(ChatColor.RED + "Invalid amount. Examples: " + ChatColor.YELLOW
                        + "16k" + ChatColor.RED + ", " + ChatColor.YELLOW + "1.5m"
                        + ChatColor.RED + ", " + ChatColor.YELLOW + "2b" + ChatColor.RED
                        + ", " + ChatColor.YELLOW + "16l" + ChatColor.RED + " (levels).");
                return;
            }
            if (parsed <= 0) {
                player.sendMessage(ChatColor.RED + "Amount must be greater than 0.");
                return;
            }
            if (parsed > saved) {
                player.sendMessage(ChatColor.RED + "Your vault only has " + ChatColor.YELLOW
                        + saved + ChatColor.RED + " XP.");
                return;
            }
            amountToRestore = parsed.intValue();
        }

        int currentPoints = xpProvider.calculateTotalExperiencePoints(player);
        // If restoring would push the player past Integer.MAX_VALUE, neither the vault nor the
        // player's XP changes.
        long newTotalPointsLong = (long) currentPoints + amountToRestore;
        if (newTotalPointsLong > Integer.MAX_VALUE) {
            player.sendMessage(ChatColor.RED + "Restoring that much would exceed the maximum XP value ("
                    + Integer.MAX_VALUE + "). Try restoring a smaller amount.");
            return;
        }
        int newTotalPoints = (int) newTotalPointsLong;

        // Example: with 1000 saved, restoring 400 leaves 600 in the vault; restoring all 1000
        // leaves 0, which removes the cache entry and deletes the row.
        int remainingInVault = saved - amountToRestore;

        xpProvider.setExperienceLevelAndProgress(player, newTotalPoints);
        if (remainingInVault > 0) {
            balances.put(uuid, remainingInVault);
            persistAsync(uuid, remainingInVault);
        } else {
            balances.remove(uuid);
            persistAsync(uuid, 0);
        }

        player.sendMessage(ChatColor.GREEN + "✔ Restored " + ChatColor.YELLOW + amountToRestore
                + ChatColor.GREEN + " XP from your vault.");
    }

    private void handleGive(Player sender, String[] args) {
        // Moves vault points only and never touches either player's live XP. The target must be
        // online, and both the int ceiling and the configured cap apply to the target's new vault
        // total.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /give <player> [amount|levels]");
            return;
        }

        // Looks the target up among online players by exact name (ignoring case); partial names do
        // not match.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + args[0] + "' is not online.");
            return;
        }
        // Without this check, a self-transfer would deduct the amount and then store the old
        // balance plus the amount, since the target's put runs last.
        if (target.getUniqueId().equals(sender.getUniqueId())) {
            sender.sendMessage(ChatColor.RED + "You can't give XP to yourself.");
            return;
        }

        UUID senderUuid = sender.getUniqueId();
        int senderBalance = balances.getOrDefault(senderUuid, 0);
        if (senderBalance <= 0) {
            sender.sendMessage(ChatColor.RED + "You don't have any XP saved in the vault.");
            return;
        }

        int amountToGive;
        if (args.length < 2) {
            amountToGive = senderBalance;
        } else {
            Long parsed = parseAmountOrLevel(args[1]);
            if (parsed == null) {
                sender.sendMessage(ChatColor.RED + "Invalid amount. Examples: " + ChatColor.YELLOW
                        + "16k" + ChatColor.RED + ", " + ChatColor.YELLOW + "1.5m"
                        + ChatColor.RED + ", " + ChatColor.YELLOW + "2b" + ChatColor.RED
                        + ", " + ChatColor.YELLOW + "16l" + ChatColor.RED + " (levels).");
                return;
            }
            if (parsed <= 0) {
                sender.sendMessage(ChatColor.RED + "Amount must be greater than 0.");
                return;
            }
            if (parsed > senderBalance) {
                sender.sendMessage(ChatColor.RED + "You only have " + ChatColor.YELLOW
                        + senderBalance + ChatColor.RED + " XP saved.");
                return;
            }
            amountToGive = parsed.intValue();
        }

        UUID targetUuid = target.getUniqueId();
        long targetNewTotalLong = (long) balances.getOrDefault(targetUuid, 0) + amountToGive;
        if (targetNewTotalLong > Integer.MAX_VALUE) {
            sender.sendMessage(ChatColor.RED + "That would push " + target.getName()
                    + "'s vault over the maximum XP value (" + Integer.MAX_VALUE + ").");
            return;
        }
        if (exceedsVaultCap(targetNewTotalLong)) {
            sender.sendMessage(ChatColor.RED + "That would push " + target.getName()
                    + "'s vault over the server's maximum allowed vault balance (" + maxVaultBalance + ").");
            return;
        }

        // Both cache entries change before either write is scheduled, so both staleness checks see
        // the new values. A sender total of 0 makes its write delete the row, matching the removed
        // entry.
        int senderNewBalance = senderBalance - amountToGive;
        int targetNewBalance = (int) targetNewTotalLong;

        if (senderNewBalance > 0) {
            balances.put(senderUuid, senderNewBalance);
        } else {
            balances.remove(senderUuid);
        }
        balances.put(targetUuid, targetNewBalance);
        persistAsync(senderUuid, senderNewBalance);
        persistAsync(targetUuid, targetNewBalance);

        sender.sendMessage(ChatColor.GREEN + "✔ Gave " + ChatColor.YELLOW + amountToGive
                + ChatColor.GREEN + " XP from your vault to " + ChatColor.YELLOW + target.getName()
                + ChatColor.GREEN + ". Your vault balance is now: " + ChatColor.YELLOW + senderNewBalance + " XP.");
        target.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.YELLOW + sender.getName()
                + ChatColor.GREEN + " gave you " + ChatColor.YELLOW + amountToGive + ChatColor.GREEN
                + " XP in your vault. Use " + ChatColor.YELLOW + "/restore" + ChatColor.GREEN + " to claim it.");
    }

    // Public API for external plugins / PlaceholderAPI -- both deal in raw
    // XP-point totals (the same unit /save and /info use), not vanilla levels.
    public int getVaultBalance(UUID uuid) {
        // Reads only the cache, so it already reflects changes whose async writes have not landed
        // yet, and returns 0 for players without an entry.
        return balances.getOrDefault(uuid, 0);
    }

    public int getCurrentExperiencePoints(Player player) {
        // Delegates to the detected provider, so callers get the same total that the commands use.
        return xpProvider.calculateTotalExperiencePoints(player);
    }

    // Inverse of xpPointsForLevel -- how many full vanilla levels is a given
    // raw XP-point total worth?
    public int levelsForPoints(long points) {
        // Zero or negative totals are worth no levels.
        if (points <= 0) {
            return 0;
        }
        // Binary search for the highest level whose point requirement is at most points. mid
        // rounds up, so setting lo = mid always makes progress. Example: with 1400 points, level
        // 30 needs 1395 and level 31 needs 1507, so the result is 30.
        int lo = 0;
        int hi = 25000; // far past any level a real vault/player reaches
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (xpPointsForLevel(mid) <= points) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    private void handleInfo(Player player) {
        UUID uuid = player.getUniqueId();
        // The level shown comes straight from the player, while the point total comes from the
        // provider; neither read changes any state.
        int currentPoints = xpProvider.calculateTotalExperiencePoints(player);
        int saved = balances.getOrDefault(uuid, 0);

        player.sendMessage(ChatColor.GOLD + "===== XPVault Info =====");
        player.sendMessage(ChatColor.AQUA + "Current XP: "
                + ChatColor.WHITE + "Level " + player.getLevel()
                + " (" + currentPoints + " XP)");
        player.sendMessage(ChatColor.AQUA + "Vault balance: "
                + ChatColor.WHITE + saved + " XP");
        player.sendMessage(ChatColor.GOLD + "=========================");
    }
}
