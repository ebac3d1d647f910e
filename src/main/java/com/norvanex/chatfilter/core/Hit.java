package com.norvanex.chatfilter.core;

/** A find: its category, its {start, end} in the text (null: the whole text), and what matched. */
public final class Hit {

    private final String category;
    private final int[] span;
    private final String term;

    public Hit(String category, int[] span, String term) {
        this.category = category;
        this.span = span;
        this.term = term;
    }

    public String category() {
        return category;
    }

    public int[] span() {
        return span;
    }

    public String term() {
        return term;
    }
}
