// Stand-in, not the real Bukkit API.
package org.bukkit;

import com.norvanex.chatfilter.standin.Host;
import java.util.*;
import org.bukkit.command.*;
import org.bukkit.scheduler.BukkitScheduler;

/** The server, reached statically; here always the stand-in host. */
public final class Bukkit {
    private static Host server;

    private Bukkit() {
    }

    /**
     * Overwrites any earlier server, unlike real Bukkit, which throws once one is set.
     */
    public static void setServer(Server server) { Bukkit.server = (Host) server; }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static List<World> getWorlds() { return Collections.<World>singletonList(server); }
    public static BukkitScheduler getScheduler() { return server; }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static ConsoleCommandSender getConsoleSender() { return server; }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
