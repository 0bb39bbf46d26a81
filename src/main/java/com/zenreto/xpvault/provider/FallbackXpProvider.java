package com.zenreto.xpvault.provider;

import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Decorator that prefers a {@link #primary} {@link XpProvider} (typically
 * {@link PaperXpProvider}) but transparently falls back to a {@link #fallback}
 * provider (typically {@link ManualXpProvider}) if the primary throws at
 * runtime.
 *
 * <p>Once a {@link RuntimeException} is observed from the primary, the primary
 * is dropped for the remainder of the session and a warning is logged.</p>
 */
public class FallbackXpProvider implements XpProvider {

    private final XpProvider primary;
    private final XpProvider fallback;
    private final Logger logger;

    /** Once true, we never try the primary again. */
    private volatile boolean useFallback = false;

    /**
     * Creates a new fallback-aware provider.
     *
     * @param primary  the preferred provider, tried first (typically {@link PaperXpProvider})
     * @param fallback the provider used if the primary ever fails
     *                 at runtime (typically {@link ManualXpProvider})
     * @param logger   logger used to surface the fallback condition as a warning
     */
    public FallbackXpProvider(XpProvider primary, XpProvider fallback, Logger logger) {
        this.primary = primary;
        this.fallback = fallback;
        this.logger = logger;
    }

    @Override
    public int calculateTotalExperiencePoints(Player player) {
        // The flag is checked outside the lock on purpose; once it is set, calls go straight to
        // the fallback without synchronizing.
        if (!useFallback) {
            try {
                return primary.calculateTotalExperiencePoints(player);
            } catch (RuntimeException e) {
                // Only RuntimeException triggers the switch, and the same call is then retried on
                // the fallback, so the caller still gets a result.
                switchToFallback(e);
            }
        }
        return fallback.calculateTotalExperiencePoints(player);
    }

    @Override
    public void setExperienceLevelAndProgress(Player player, int totalExperience) {
        if (!useFallback) {
            try {
                primary.setExperienceLevelAndProgress(player, totalExperience);
                // Return here so a successful primary write is not applied a second time by the
                // fallback.
                return;
            } catch (RuntimeException e) {
                switchToFallback(e);
            }
        }
        fallback.setExperienceLevelAndProgress(player, totalExperience);
    }

    private synchronized void switchToFallback(RuntimeException cause) {
        // Checked again under the lock so that when several threads fail at once the warning is
        // logged only once.
        if (!useFallback) {
            logger.warning("Paper's native XP API was declared but failed at runtime ("
                    + cause.getClass().getSimpleName() + ": " + cause.getMessage()
                    + ") -- switching to the manual XP formula for the rest of this session.");
            // Set after logging; the field is volatile, so other threads see it on their next
            // call.
            useFallback = true;
        }
    }
}
