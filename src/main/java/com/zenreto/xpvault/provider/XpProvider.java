package com.zenreto.xpvault.provider;

import org.bukkit.entity.Player;

/**
 * Abstraction over the mechanism used to read and write a player's total
 * experience points. Keeping this behind an interface lets us prefer Paper's
 * native API when available, while still supporting plain
 * Spigot/CraftBukkit servers by computing XP with the standard vanilla formula.
 */
public interface XpProvider {

    /**
     * Calculates the total experience points currently held by the player,
     * based on their current level and progress towards the next level.
     *
     * @param player the player to read XP from
     * @return the total experience points the player currently has
     */
    int calculateTotalExperiencePoints(Player player);

    /**
     * Sets the player's level and XP progress so that their total experience
     * points equal {@code totalExperience}.
     *
     * @param player          the player to write XP to
     * @param totalExperience the total experience points to set
     */
    void setExperienceLevelAndProgress(Player player, int totalExperience);
}
