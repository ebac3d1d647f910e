// Stand-in, not the real Bukkit API.
package org.bukkit.entity;

/** A player who is online. */
public interface Player extends org.bukkit.command.CommandSender {
    java.util.UUID getUniqueId();

    String getDisplayName();
}
