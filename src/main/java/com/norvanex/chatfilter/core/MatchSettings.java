/*
 * Read by the Analyzer when it cleans and splits text and when it matches terms; every field is
 * fixed at construction.
 */
package com.norvanex.chatfilter.core;

import java.util.List;

/** How text is cleaned and read before words are matched. */
public final class MatchSettings {

    public final boolean stripAccents;
    public final boolean lookalikes;
    public final boolean stripColourCodes;
    /**
     * The fewest one-letter words in a row that are joined into one word, as in "a b c"; zero
     * turns joining off.
     */
    public final int joinSpelledOut;
    public final boolean leetspeak;
    public final boolean wildcards;
    /**
     * Endings that a whole-word term may carry and still match.
     */
    public final List<String> wordSuffixes;

    public MatchSettings(boolean stripAccents, boolean lookalikes, boolean stripColourCodes, int joinSpelledOut,
                         boolean leetspeak, boolean wildcards, List<String> wordSuffixes) {
        this.stripAccents = stripAccents;
        this.lookalikes = lookalikes;
        this.stripColourCodes = stripColourCodes;
        this.joinSpelledOut = joinSpelledOut;
        this.leetspeak = leetspeak;
        this.wildcards = wildcards;
        this.wordSuffixes = wordSuffixes;
    }
}
