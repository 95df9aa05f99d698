// Stand-in for the Bukkit API: a player the server knows, online or not.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    /** The address the player last joined from. */
    InetSocketAddress getAddress();
}
