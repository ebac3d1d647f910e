/*
 * Carries the Judge's decision back to the listener and command code, which read its kind and call
 * censoredText for the line to show.
 */
package com.norvanex.chatfilter.core;

import java.util.Collections;
import java.util.List;

/** What a message becomes, every hit found in it, and the category that decided. */
public final class Outcome {

    /**
     * PASS leaves the text alone, MASK censors spans, REWRITE replaces or lowercases the whole
     * text, and BLOCK stops the message.
     */
    public enum Kind { PASS, MASK, REWRITE, BLOCK }

    private final Kind kind;
    private final String text;
    private final List<Hit> hits;
    private final String decider;
    private final List<Hit> masked;

    /**
     * text is null for PASS and BLOCK, so censoredText hands back the original for those.
     */
    public Outcome(Kind kind, String text, List<Hit> hits, String decider, List<Hit> masked) {
        this.kind = kind;
        this.text = text;
        this.hits = hits;
        this.decider = decider;
        this.masked = masked;
    }

    public static Outcome pass(List<Hit> hits) {
        return new Outcome(Kind.PASS, null, hits, null, Collections.emptyList());
    }

    public Kind kind() {
        return kind;
    }

    public String text() {
        return text;
    }

    public List<Hit> hits() {
        return hits;
    }

    public String decider() {
        return decider;
    }

    public boolean stops() {
        return kind == Kind.BLOCK;
    }

    public String censoredText(String original) {
        return text != null ? text : original;
    }
}
