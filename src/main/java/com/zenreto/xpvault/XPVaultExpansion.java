/*
 * Exposes a PlaceholderAPI placeholder under the identifier "xpvault" whose "levels" parameter
 * converts a player's cached vault balance into whole vanilla levels through the plugin's public
 * methods. Because persist() returns true, the expansion stays registered when PlaceholderAPI
 * reloads its expansions.
 */
package com.zenreto.xpvault;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class XPVaultExpansion extends PlaceholderExpansion {

    private final XPVaultPlugin plugin;

    public XPVaultExpansion(XPVaultPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "xpvault";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A missing player yields an empty string, so the placeholder renders blank instead of
        // staying unresolved.
        if (player == null || player.getUniqueId() == null) {
            return "";
        }

        if (params.equalsIgnoreCase("levels")) {
            // Convert the player's saved vault balance (raw XP points) into
            // how many full vanilla levels that much banked XP is worth.
            int balance = plugin.getVaultBalance(player.getUniqueId());
            return String.valueOf(plugin.levelsForPoints(balance));
        }

        // Any other parameter returns null, which PlaceholderAPI treats as unknown, leaving the
        // placeholder text untouched.
        return null;
    }
}
