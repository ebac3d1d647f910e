/*
 * Reduces a message's hits to one Outcome. Each enabled hit competes by action severity. MASK hits
 * with a span are recorded by their start, so the masking pass can cover them. Hits from
 * categories with no policy or a disabled one count for nothing.
 */
package com.norvanex.chatfilter.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Turns the hits found in a message into what becomes of it, by each category's policy. */
public final class Judge {

    private final Map<String, CategoryPolicy> policies;
    private final CensorStyle style;
    private final String censorText;

    public Judge(Map<String, CategoryPolicy> policies, CensorStyle style, String censorText) {
        this.policies = policies;
        this.style = style;
        this.censorText = censorText;
    }

    public CategoryPolicy policy(String category) {
        final CategoryPolicy p = policies.get(category);
        return p != null ? p : CategoryPolicy.OFF;
    }

    public Outcome judge(String text, List<Hit> hits) {
        Action top = Action.LOG;
        String decider = null;
        final List<Hit> masked = new ArrayList<>();
        // ends[k]: the furthest end of a masked span starting at k.
        final int[] ends = new int[text.length()];
        for (Hit h : hits) {
            final CategoryPolicy p = policy(h.category());
            if (!p.enabled()) continue;
            // The first hit of the most severe action decides.
            if (decider == null || p.action().compareTo(top) > 0) {
                top = p.action();
                decider = h.category();
            }
            // Caps hits have no span, so a MASK caps category can decide yet leave the text as
            // written.
            if (p.action() == Action.MASK && h.span() != null) {
                masked.add(h);
                ends[h.span()[0]] = Math.max(ends[h.span()[0]], h.span()[1]);
            }
        }
        // Only LOG-level hits, or none at all, give a pass, which still carries every hit.
        if (top == Action.LOG) return Outcome.pass(hits);
        if (top == Action.BLOCK) return new Outcome(Outcome.Kind.BLOCK, null, hits, decider, Collections.emptyList());
        if (top == Action.REPLACE) {
            return new Outcome(Outcome.Kind.REWRITE, censorText, hits, decider, Collections.emptyList());
        }

        // Reached only for MASK and LOWERCASE; a lowercase outcome still has its mask spans
        // censored first.
        final StringBuilder out = new StringBuilder();
        for (int k = 0; k < text.length(); ) {
            int end = ends[k];
            if (end == 0) {
                out.append(text.charAt(k++));
                continue;
            }
            // Overlapping spans are censored once.
            for (int j = k; j < end; j++) end = Math.max(end, ends[j]);
            // With spans 2–5 and 4–8, the loop above stretches end to 8 when j reaches 4. REPEAT
            // with censor text "ab" then writes "ababab" for the six chars, and FIXED writes "ab"
            // once. An empty censor text writes nothing.
            for (int j = 0; style == CensorStyle.REPEAT && j < end - k && !censorText.isEmpty(); j++) {
                out.append(censorText.charAt(j % censorText.length()));
            }
            if (style == CensorStyle.FIXED) out.append(censorText);
            k = end;
        }
        return top == Action.LOWERCASE
                ? new Outcome(Outcome.Kind.REWRITE, out.toString().toLowerCase(Locale.ROOT), hits, decider, masked)
                : new Outcome(Outcome.Kind.MASK, out.toString(), hits, decider, masked);
    }
}
