package com.norvanex.chatfilter.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/** Answers trigger words with a rule's reply, each rule at most once per cooldown. */
public final class Responder {

    /** Trigger words or phrases and the reply they draw. */
    public static final class Rule {

        private final Pattern trigger;
        private final String reply;

        private Rule(Pattern trigger, String reply) {
            this.trigger = trigger;
            this.reply = reply;
        }

        /** @return "trigger|trigger = reply" read, or null */
        public static Rule parse(String line) {
            final int eq = line.indexOf('=');
            if (eq < 0) return null;
            final String reply = line.substring(eq + 1).trim();
            final StringBuilder any = new StringBuilder();
            for (String t : line.substring(0, eq).split("\\|")) if (!t.trim().isEmpty()) any.append('|').append(Pattern.quote(t.trim()));
            if (reply.isEmpty() || any.length() == 0) return null;
            // Whole words only: no letter or digit may touch either end.
            return new Rule(Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + any.substring(1) + ")(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), reply);
        }
    }

    // Weak, so rules replaced by a reload do not pile up.
    private final Map<Rule, Long> lastReply = new WeakHashMap<>();

    /** @return the replies of rules the text triggers, off cooldown, in order */
    public synchronized List<String> respond(String text, List<Rule> rules, long now, int cooldownSeconds) {
        final List<String> replies = new ArrayList<>();
        for (Rule rule : rules) {
            final Long last = lastReply.get(rule);
            if ((last == null || now - last >= cooldownSeconds * 1000L) && rule.trigger.matcher(text).find()) {
                lastReply.put(rule, now);
                replies.add(rule.reply);
            }
        }
        return replies;
    }
}
