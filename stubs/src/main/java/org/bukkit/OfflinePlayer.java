// Stand-in for the Bukkit API: a player who has joined at some time; the name is null for one who never did.
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
