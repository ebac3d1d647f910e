package com.norvanex.chatfilter.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/** What each player last delivered and when, to catch repeats and floods. */
public final class SpamGuard {

    private final Map<UUID, String> lastText = new HashMap<>();
    // Delivery times, oldest first; the last is lastText's.
    private final Map<UUID, LinkedList<Long>> times = new HashMap<>();

    /** @return "repeat", "flood" or null; a window of 0 seconds is off */
    public synchronized String check(UUID player, String text, long now,
                                     int repeatSeconds, int floodMessages, int floodSeconds) {
        final LinkedList<Long> t = times.get(player);
        if (t == null) return null;
        if (repeatSeconds > 0 && now - t.getLast() < repeatSeconds * 1000L
                && lastText.get(player).equalsIgnoreCase(text.trim())) return "repeat";
        int recent = 0;
        for (long at : t) if (now - at < floodSeconds * 1000L) recent++;
        return floodSeconds > 0 && recent >= floodMessages ? "flood" : null;
    }

    public synchronized void delivered(UUID player, String text, long now) {
        if (!times.containsKey(player)) times.put(player, new LinkedList<Long>());
        times.get(player).add(now);
        // flood.messages is at most 100.
        if (times.get(player).size() > 100) times.get(player).removeFirst();
        lastText.put(player, text.trim());
    }

    public synchronized void forget(UUID player) {
        lastText.remove(player);
        times.remove(player);
    }
}
