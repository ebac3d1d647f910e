// Stand-in, not the real Bukkit API.
package org.bukkit.command;

/** A player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
