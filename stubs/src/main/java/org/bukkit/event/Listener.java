// Stand-in, not the real Bukkit API.
package org.bukkit.event;

/** A class with {@link EventHandler} methods. */
public interface Listener {
}
