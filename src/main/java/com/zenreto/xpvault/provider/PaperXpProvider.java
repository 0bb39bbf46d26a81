package com.zenreto.xpvault.provider;

import org.bukkit.entity.Player;

/**
 * {@link XpProvider} backed directly by Paper's native XP API on
 * {@link Player}.
 */
public class PaperXpProvider implements XpProvider {

    @Override
    public int calculateTotalExperiencePoints(Player player) {
        // Only reached after the factory found these methods declared on Player.
        return player.calculateTotalExperiencePoints();
    }

    @Override
    public void setExperienceLevelAndProgress(Player player, int totalExperience) {
        player.setExperienceLevelAndProgress(totalExperience);
    }
}
