package com.zenreto.xpvault.provider;

import org.bukkit.entity.Player;

/**
 * Fallback {@link XpProvider} used when running on a server that does not
 * expose Paper's native XP API. It computes XP from the vanilla
 * level-to-points formulas.
 */
public class ManualXpProvider implements XpProvider {

    @Override
    public int calculateTotalExperiencePoints(Player player) {
        int level = player.getLevel();
        float progress = player.getExp(); // 0.0f - 1.0f of progress to next level
        // Summed as a long and clamped below. Example: level 5 with progress 0.5f gives 55 +
        // round(8.5f) = 64.
        long total = (long) xpPointsForLevel(level) + Math.round(progress * xpNeededForNextLevel(level));
        if (total < 0L) {
            return 0;
        }
        if (total > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) total;
    }

    @Override
    public void setExperienceLevelAndProgress(Player player, int totalExperience) {
        int level = levelForPoints(totalExperience);
        int remainder = totalExperience - xpPointsForLevel(level);
        int neededForNext = xpNeededForNextLevel(level);
        // For negative input, level is 0 and remainder is negative. The clamp below turns that
        // into 0.0f progress. Example: 100 points gives level 7 (91), remainder 9, progress 9/21,
        // about 0.43.
        float progress = neededForNext <= 0 ? 0.0f : (float) remainder / neededForNext;

        player.setLevel(level);
        player.setExp(Math.max(0.0f, Math.min(1.0f, progress)));
        player.setTotalExperience(Math.max(0, totalExperience));
    }

    /** Total XP points required to have reached {@code level} (vanilla formula). */
    private int xpPointsForLevel(int level) {
        if (level <= 16) {
            // Casting a double to int truncates, and values above Integer.MAX_VALUE saturate to
            // it. That keeps the result non-decreasing for very high levels.
            return (int) (Math.pow(level, 2) + 6 * level);
        } else if (level <= 31) {
            return (int) (2.5 * Math.pow(level, 2) - 40.5 * level + 360);
        } else {
            return (int) (4.5 * Math.pow(level, 2) - 162.5 * level + 2220);
        }
    }

    /** XP points needed to go from {@code level} to {@code level + 1} (vanilla formula). */
    private int xpNeededForNextLevel(int level) {
        if (level < 16) {
            return 2 * level + 7;
        } else if (level < 31) {
            return 5 * level - 38;
        } else {
            return 9 * level - 158;
        }
    }

    /** Largest level whose cumulative total still does not exceed {@code points}. */
    private int levelForPoints(long points) {
        if (points <= 0L) {
            return 0;
        }
        // Binary search assumes xpPointsForLevel is monotonically non-decreasing,
        // which holds for all three vanilla formulas across their segment ranges.
        int lo = 0;
        // xpPointsForLevel(25_000) already saturates at Integer.MAX_VALUE, so every int input
        // resolves below this bound.
        int hi = 25_000; // upper bound of the search range
        while (lo < hi) {
            // Rounds up so that lo = mid always makes progress and the loop ends. No overflow is
            // possible with hi at most 25_000.
            int mid = (lo + hi + 1) / 2;
            if (xpPointsForLevel(mid) <= points) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }
}
