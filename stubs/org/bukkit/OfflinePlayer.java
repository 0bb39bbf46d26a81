// Stand-in for Bukkit's OfflinePlayer: a player known by a UUID.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();
}
