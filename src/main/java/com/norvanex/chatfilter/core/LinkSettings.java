/*
 * Feeds the Analyzer's link pattern. An empty tlds list turns domain finding off, ips adds dotted
 * addresses, and spelledDots accepts forms like "[dot]". An allowed domain also lets its
 * subdomains through.
 */
package com.norvanex.chatfilter.core;

import java.util.List;

/** What counts as a link, and the domains that may be posted. */
public final class LinkSettings {

    public final CategoryPolicy policy;
    public final boolean ips;
    public final boolean spelledDots;
    public final List<String> tlds;
    public final List<String> allowedDomains;

    public LinkSettings(CategoryPolicy policy, boolean ips, boolean spelledDots, List<String> tlds,
                        List<String> allowedDomains) {
        this.policy = policy;
        this.ips = ips;
        this.spelledDots = spelledDots;
        this.tlds = tlds;
        this.allowedDomains = allowedDomains;
    }
}
