package com.norvanex.chatfilter.core;

/** FIXED puts the censor text in place of a masked word; REPEAT repeats it, cut to the word's length. */
public enum CensorStyle {
    FIXED, REPEAT
}
