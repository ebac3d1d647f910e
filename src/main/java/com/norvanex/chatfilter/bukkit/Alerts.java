package com.norvanex.chatfilter.bukkit;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Who gets staff alerts: those with the permission who have not turned them off. */
public final class Alerts {

    // In memory only: alerts come back on after a restart.
    private final Set<UUID> off = new HashSet<>();

    public synchronized boolean receives(Player player) {
        return player.hasPermission(FilterService.PERM_ALERTS) && !off.contains(player.getUniqueId());
    }

    /** @return whether the player now receives alerts */
    public synchronized boolean toggle(Player player) {
        if (!off.remove(player.getUniqueId())) off.add(player.getUniqueId());
        return receives(player);
    }
}
