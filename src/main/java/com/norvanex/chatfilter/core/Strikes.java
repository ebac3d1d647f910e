package com.norvanex.chatfilter.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each player's strikes, which decay, and the ladder steps new ones cross. */
public final class Strikes {

    /** A ladder step: at threshold strikes, an alert, a tell or a command. */
    public static final class Step {

        // Nine digits at most, so it fits an int.
        private static final Pattern FORM = Pattern.compile(
                "\\s*(\\d{1,9})\\s*=\\s*(alert|tell|command)(?:\\s+(\\S.*?))?\\s*", Pattern.CASE_INSENSITIVE);

        private final int threshold;
        private final String kind;
        private final String value;

        private Step(int threshold, String kind, String value) {
            this.threshold = threshold;
            this.kind = kind;
            this.value = value;
        }

        public static Step parse(String line) {
            final Matcher m = FORM.matcher(line);
            // An alert takes nothing after it; a tell or command needs something.
            if (!m.matches() || m.group(2).equalsIgnoreCase("alert") != (m.group(3) == null)
                    || Integer.parseInt(m.group(1)) < 1) return null;
            return new Step(Integer.parseInt(m.group(1)), m.group(2).toLowerCase(Locale.ROOT),
                    m.group(3) == null ? "" : m.group(3));
        }

        public int threshold() {
            return threshold;
        }

        public String kind() {
            return kind;
        }

        public String value() {
            return value;
        }
    }

    // One time per strike given.
    private final Map<UUID, List<Long>> given = new HashMap<>();

    /** @return the strikes given in the last decayMillis */
    public synchronized int count(UUID player, long now, long decayMillis) {
        final List<Long> times = given.get(player);
        if (times == null) return 0;
        // Decayed strikes are dropped, so the list stays short.
        for (Iterator<Long> it = times.iterator(); it.hasNext();) if (now - it.next() >= decayMillis) it.remove();
        return times.size();
    }

    /** Sets total[0] to the count after; returns the steps crossed, in ladder order. */
    public synchronized List<Step> add(UUID player, int strikes, long now, long decayMillis,
                                       List<Step> ladder, int[] total) {
        final int before = count(player, now, decayMillis);
        if (!given.containsKey(player)) given.put(player, new ArrayList<Long>());
        given.get(player).addAll(Collections.nCopies(strikes, now));
        total[0] = before + strikes;
        final List<Step> crossed = new ArrayList<>();
        for (Step s : ladder) if (before < s.threshold && s.threshold <= total[0]) crossed.add(s);
        return crossed;
    }

    public synchronized void clear(UUID player) {
        given.remove(player);
    }
}
