// Stand-in, not the real Bukkit API.
package org.bukkit.plugin;

/** Where plug-ins register for events. */
public interface PluginManager {
    void registerEvents(org.bukkit.event.Listener listener, Plugin plugin);
}
