// Stand-in, not the real Bukkit API.
package org.bukkit.plugin;

/** A loaded plug-in. */
public interface Plugin {
    String getName();
}
