package com.norvanex.chatfilter.core;

/** What a category does to a message it catches, in rising severity: the most severe decides. */
public enum Action {
    LOG, MASK, LOWERCASE, REPLACE, BLOCK
}
