package com.norvanex.chatfilter.bukkit;

import org.bukkit.Bukkit;

/**
 * The server's major and minor version, as {@code Bukkit} reports it.
 */
public final class ServerVersion {

    private static final int MAJOR;
    private static final int MINOR;

    static {
        int major = 1;
        int minor = 7; // fallback when the version cannot be read
        try {
            final String v = Bukkit.getBukkitVersion(); // e.g. "1.21.11-R0.1-SNAPSHOT"
            // "1.21.11-R0.1-SNAPSHOT" becomes "1.21.11", giving major 1 and minor 21. The patch
            // number is ignored.
            final String[] parts = v.split("-")[0].split("\\.");
            major = Integer.parseInt(parts[0]);
            minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (RuntimeException ignored) {
            // An unreadable version keeps whatever was parsed so far, else the fallback.
        }
        MAJOR = major;
        MINOR = minor;
    }

    private ServerVersion() {
    }

    /** @return whether this server is {@code major.minor} or anything newer */
    public static boolean atLeast(int major, int minor) {
        // For example, atLeast(1, 21) is true on 1.21 and 1.22, and on any 2.x.
        return MAJOR > major || (MAJOR == major && MINOR >= minor);
    }

    /** @return a readable name for this server's version */
    public static String describe() {
        return MAJOR + "." + MINOR;
    }
}
