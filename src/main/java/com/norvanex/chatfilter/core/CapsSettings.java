package com.norvanex.chatfilter.core;

/** Shouting: at least minLetters letters, more than maxPercent percent of them capitals. */
public final class CapsSettings {

    public final CategoryPolicy policy;
    public final int minLetters;
    public final int maxPercent;

    public CapsSettings(CategoryPolicy policy, int minLetters, int maxPercent) {
        this.policy = policy;
        this.minLetters = minLetters;
        this.maxPercent = maxPercent;
    }
}
