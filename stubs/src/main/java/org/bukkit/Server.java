// Stand-in, not the real Bukkit API.
package org.bukkit;

/** The running server. */
public interface Server {
    String getBukkitVersion();

    org.bukkit.plugin.PluginManager getPluginManager();
}
