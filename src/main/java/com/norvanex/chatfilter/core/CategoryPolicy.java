/*
 * Holds one category's settings as read-only values: whether it is on, which Action it takes,
 * whether and what to tell the sender, how many strikes it adds and whether staff are alerted.
 */
package com.norvanex.chatfilter.core;

/** What a category's hits lead to: its action, a word to the sender, strikes and a staff alert. */
public final class CategoryPolicy {

    /**
     * Judge hands this out for a category with no policy; because it is disabled, that category's
     * hits are skipped and never decide.
     */
    public static final CategoryPolicy OFF = new CategoryPolicy(false, Action.LOG, false, "", 0, false);

    private final boolean enabled;
    private final Action action;
    private final boolean tellSender;
    private final String message;
    private final int strikes;
    private final boolean alert;

    public CategoryPolicy(boolean enabled, Action action, boolean tellSender, String message, int strikes,
                          boolean alert) {
        this.enabled = enabled;
        this.action = action;
        this.tellSender = tellSender;
        this.message = message;
        this.strikes = strikes;
        this.alert = alert;
    }

    public boolean enabled() {
        return enabled;
    }

    public Action action() {
        return action;
    }

    public boolean tellSender() {
        return tellSender;
    }

    public String message() {
        return message;
    }

    public int strikes() {
        return strikes;
    }

    public boolean alert() {
        return alert;
    }
}
