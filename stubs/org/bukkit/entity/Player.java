// Stand-in for a Bukkit player: a name, an offline-mode UUID, a level, a progress (0..1) and a total; prints each
// message it is sent.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {

    private final String name;
    private final UUID uniqueId;
    private int level;
    private float exp;
    private int totalExperience;

    public Player(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    // Paper's XP methods, declared as on a server that does not implement them.
    public int calculateTotalExperiencePoints() {
        throw new UnsupportedOperationException("calculateTotalExperiencePoints is not implemented");
    }

    public void setExperienceLevelAndProgress(int totalExperience) {
        throw new UnsupportedOperationException("setExperienceLevelAndProgress is not implemented");
    }
}
