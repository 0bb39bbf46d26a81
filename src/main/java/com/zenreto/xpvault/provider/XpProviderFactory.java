package com.zenreto.xpvault.provider;

import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Factory responsible for selecting the best {@link XpProvider} implementation
 * available on the current server. This is a method-detection pick,
 * <em>not</em> an execution-based one: no XP code is run at startup.
 *
 * <p>{@link PaperXpProvider} is picked when its API is <em>declared</em> on
 * {@link Player}, checked via the actual method signatures
 * ({@code calculateTotalExperiencePoints()}, {@code setExperienceLevelAndProgress(int)}).
 * Since declaration does not prove the methods work, it is wrapped in
 * {@link FallbackXpProvider}, which switches to {@link ManualXpProvider} the
 * first time the native API throws at runtime.</p>
 *
 * <p>A server that does not declare the Paper API at all uses
 * {@link ManualXpProvider} directly.</p>
 */
public final class XpProviderFactory {

    private XpProviderFactory() {
        // Utility class, not meant to be instantiated
    }

    /**
     * Detects and returns the best {@link XpProvider} for the running server.
     * Logs which provider was selected to the given {@code logger}.
     *
     * @param logger the plugin logger used to report which provider was selected
     * @return a Paper-native provider (wrapped for runtime safety) when the
     *         native API is declared, otherwise a manual vanilla-formula provider
     */
    public static XpProvider detect(Logger logger) {
        // Created up front because it serves either as the wrapped fallback or as the direct
        // result.
        ManualXpProvider manual = new ManualXpProvider();

        if (isPaperApiAvailable()) {
            logger.info("Detected Paper's native XP API -- using PaperXpProvider (will fall back to the manual formula if it turns out to be unimplemented at runtime).");
            // The wrapper is needed because a declared method can still throw when called.
            return new FallbackXpProvider(new PaperXpProvider(), manual, logger);
        }

        logger.info("Paper's native XP API not found (likely a plain Spigot/CraftBukkit server) -- using ManualXpProvider instead.");
        return manual;
    }

    /**
     * Checks whether Paper's native XP API is <em>declared</em> on {@link Player}
     * by looking up the exact method signatures we'd call. This is a necessary
     * but not sufficient condition: a declared method can still fail at runtime,
     * which is what {@link FallbackXpProvider} guards against.
     */
    private static boolean isPaperApiAvailable() {
        try {
            // getMethod matches only public methods, including inherited ones, with this exact
            // parameter list. Both methods must be present, or the Paper path is not used.
            Player.class.getMethod("calculateTotalExperiencePoints");
            Player.class.getMethod("setExperienceLevelAndProgress", int.class);
            return true;
        } catch (NoSuchMethodException e) {
            // Either method being absent is enough to select the manual formula.
            return false;
        }
    }
}
