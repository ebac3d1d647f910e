package com.norvanex.chatfilter.core;

import java.util.List;

/** One category of words: caught inside words, as whole words, by pattern; and words let alone. */
public final class WordListSettings {

    public final String category;
    public final CategoryPolicy policy;
    public final List<String> anywhere;
    public final List<String> words;
    public final List<String> patterns;
    public final List<String> allowed;

    public WordListSettings(String category, CategoryPolicy policy, List<String> anywhere, List<String> words,
                            List<String> patterns, List<String> allowed) {
        this.category = category;
        this.policy = policy;
        this.anywhere = anywhere;
        this.words = words;
        this.patterns = patterns;
        this.allowed = allowed;
    }
}
