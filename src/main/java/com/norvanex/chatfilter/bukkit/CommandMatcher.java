package com.norvanex.chatfilter.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the message part of a command line that {@code commands.list} names. */
public final class CommandMatcher {

    private static final Pattern WORD = Pattern.compile("\\S+");

    /** Where in the line the message starts. */
    public static final class Match {

        public final int messageStart;

        Match(int messageStart) {
            this.messageStart = messageStart;
        }
    }

    private CommandMatcher() {
    }

    /** @return where the message starts after the first entry that begins the line, or null */
    public static Match match(String line, List<List<String>> commands) {
        final List<String> words = new ArrayList<>();
        final List<Integer> starts = new ArrayList<>();
        final Matcher m = WORD.matcher(line);
        while (m.find()) {
            // "essentials:msg" is the same command as "msg".
            words.add(words.isEmpty() ? m.group().substring(m.group().indexOf(':') + 1) : m.group());
            starts.add(m.start());
        }
        entries:
        for (List<String> entry : commands) {
            // A word must be left over as the message.
            if (words.size() <= entry.size()) continue;
            for (int i = 0; i < entry.size(); i++) {
                if (!entry.get(i).equals("*") && !entry.get(i).equalsIgnoreCase(words.get(i))) continue entries;
            }
            return new Match(starts.get(entry.size()));
        }
        return null;
    }
}
