package com.norvanex.chatfilter.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Who is online, gathered world by world. */
public final class Online {

    private Online() {
    }

    /**
     * Every connected player, across every world.
     *
     * @return a fresh list, safe to iterate and modify
     */
    public static List<Player> players() {
        // Each world's players are appended in world order. With no worlds, the list is empty.
        final List<Player> out = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            out.addAll(w.getPlayers());
        }
        return out;
    }
}
