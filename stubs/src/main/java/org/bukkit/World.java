// Stand-in, not the real Bukkit API.
package org.bukkit;

/** A world, and who is in it. */
public interface World {
    java.util.List<org.bukkit.entity.Player> getPlayers();
}
