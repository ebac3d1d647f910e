/*
 * Filters one player's chat text and carries out what the verdict requires. handle first checks
 * permissions, then runs the analyzer and the spam guard, and asks the judge for an Outcome.
 * report logs the result, alerts staff, tells the sender and adds strikes. Passed messages are
 * recorded with the spam guard and may trigger automatic replies. The spam guard, strike counts
 * and responder live in this one instance and are shared by all players. Work that touches other
 * players, the console or commands goes through onMain.
 */
package com.norvanex.chatfilter.bukkit;

import com.norvanex.chatfilter.core.Action;
import com.norvanex.chatfilter.core.CategoryPolicy;
import com.norvanex.chatfilter.core.Hit;
import com.norvanex.chatfilter.core.Outcome;
import com.norvanex.chatfilter.core.Responder;
import com.norvanex.chatfilter.core.SpamGuard;
import com.norvanex.chatfilter.core.Strikes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Runs one player's words through the filter and acts on the result.
 * Anything that must touch other players or the console is handed to the
 * main thread when called from elsewhere.
 */
public final class FilterService {

    // Permissions the filter itself asks for.
    public static final String PERM_CHAT = "chatfilter.chat";
    public static final String PERM_BYPASS = "chatfilter.bypass";
    public static final String PERM_SEE = "chatfilter.see";
    public static final String PERM_LINKS = "chatfilter.links";
    public static final String PERM_ALERTS = "chatfilter.alerts";
    public static final String PERM_ADMIN = "chatfilter.admin";

    /** The decider named in the outcome when a player may not chat at all. */
    public static final String NO_CHAT = "chat";

    /**
     * Settings are fetched from the plugin on each call rather than cached, so a call uses
     * whatever settings are current when it starts.
     */
    private final ChatFilterPlugin plugin;
    private final SpamGuard spam = new SpamGuard();
    private final Strikes strikes = new Strikes();
    private final Responder responder = new Responder();

    public FilterService(ChatFilterPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return what would happen to this text if it were said - without saying it. */
    public Outcome peek(String text) {
        // Runs only the analyzer and judge: permissions, spam tracking, strikes and replies are
        // not involved.
        final Settings s = plugin.settings();
        return s.judge.judge(text, s.analyzer.analyze(text));
    }

    /**
     * Decides what a message becomes, and does what that outcome requires
     * for the speaker: alerts, messages and strikes.
     *
     * @param conversational whether this is the sort of traffic the responder may answer
     * @return the outcome, so the caller can decide whether anyone gets to see it
     */
    public Outcome handle(Player player, String text, String channel, boolean conversational) {
        // Held once, so every step of this message uses the same settings.
        final Settings s = plugin.settings();

        // Players without the chat permission are told so and blocked before any analysis, with no
        // report and no strikes.
        if (!player.hasPermission(PERM_CHAT)) {
            tell(player, s, s.msgNoChat);
            return new Outcome(Outcome.Kind.BLOCK, null, Collections.emptyList(), NO_CHAT, Collections.emptyList());
        }

        final long now = System.currentTimeMillis();

        // Bypass skips analysis and spam tracking entirely but may still trigger an automatic
        // reply.
        if (player.hasPermission(PERM_BYPASS)) {
            if (conversational) {
                respond(player, text, s, now);
            }
            return Outcome.pass(Collections.emptyList());
        }

        List<Hit> hits = new ArrayList<>(s.analyzer.analyze(text));
        // Players allowed to post links have their link hits dropped.
        if (!hits.isEmpty() && player.hasPermission(PERM_LINKS)) {
            List<Hit> without = new ArrayList<>();
            for (Hit h : hits) {
                if (!h.category().equals("links")) {
                    without.add(h);
                }
            }
            hits = without;
        }

        // When the repeat or flood policy is disabled, a window of zero is passed in place of its
        // configured seconds.
        final String repeat = spam.check(player.getUniqueId(), text, now,
                s.judge.policy("repeat").enabled() ? s.repeatSeconds : 0,
                s.floodMessages,
                s.judge.policy("flood").enabled() ? s.floodSeconds : 0);
        if (repeat != null) {
            // The returned name serves as both the category and the term of a synthetic hit, so
            // the judge weighs it like any other category.
            hits.add(new Hit(repeat, null, repeat));
        }

        final Outcome outcome = s.judge.judge(text, hits);
        // Runs for stopped messages too, so blocked text still logs, alerts and earns strikes.
        report(player, text, channel, outcome, s, now);

        if (!outcome.stops()) {
            // Only messages that are not stopped are handed to delivered.
            spam.delivered(player.getUniqueId(), text, now);
            if (conversational) {
                respond(player, text, s, now);
            }
        }
        return outcome;
    }

    public void forget(Player player) {
        spam.forget(player.getUniqueId());
    }

    public int strikes(UUID player) {
        return strikes.count(player, System.currentTimeMillis(), plugin.settings().strikeDecayMillis);
    }

    public void clearStrikes(UUID player) {
        strikes.clear(player);
    }

    private void report(Player player, String text, String channel, Outcome outcome, Settings s, long now) {
        // Hits in disabled categories are ignored for logging, alerts, strikes and the sender
        // message.
        final List<Hit> counted = new ArrayList<>();
        for (Hit h : outcome.hits()) {
            if (s.judge.policy(h.category()).enabled()) {
                counted.add(h);
            }
        }
        if (counted.isEmpty()) {
            return; // Nothing counted: no log, no alert, no strikes.
        }

        // Linked sets drop duplicates but keep first-seen order, e.g. hits profanity, links,
        // profanity give the label "profanity+links".
        final Set<String> categories = new LinkedHashSet<>();
        final Set<String> terms = new LinkedHashSet<>();
        for (Hit h : counted) {
            categories.add(h.category());
            terms.add(h.term());
        }
        final String cats = join(categories, "+");
        final String who = player.getName();

        if (s.alertConsole) {
            plugin.getLogger().info(who + " (" + channel + ", "
                    + cats + " -> " + outcome.kind() + "): " + text);
        }

        // Staff are alerted if any counted category asks for it.
        boolean alert = false;
        for (String c : categories) {
            alert |= s.judge.policy(c).alert();
        }
        if (alert && s.alertStaff) {
            final Map<String, String> v = new HashMap<>();
            v.put("player", who);
            v.put("channel", channel);
            v.put("category", cats);
            v.put("term", join(terms, ", "));
            // The player's text is inserted last and literally, so placeholders or colour codes
            // inside it are left as written.
            final String line = Text.fillLiteral(Text.fill(s.msgAlert, v), "message", text);
            final UUID sender = player.getUniqueId();
            onMain(new Runnable() {
                @Override
                public void run() {
                    for (Player staff : Online.players()) {
                        // The speaker never receives an alert about their own message.
                        if (!staff.getUniqueId().equals(sender) && plugin.alerts().receives(staff)) {
                            staff.sendMessage(line);
                        }
                    }
                }
            });
        }

        // The sender is told only when the outcome blocks or rewrites and the deciding policy's
        // action is BLOCK or REPLACE.
        if (outcome.decider() != null
                && (outcome.kind() == Outcome.Kind.BLOCK || outcome.kind() == Outcome.Kind.REWRITE)) {
            final CategoryPolicy p = s.judge.policy(outcome.decider());
            if (p.tellSender() && (p.action() == Action.BLOCK || p.action() == Action.REPLACE)) {
                tell(player, s, p.message());
            }
        }

        if (s.strikesEnabled) {
            // Strikes are summed per distinct category, not per hit: two profanity hits under a
            // 2-strike policy add 2.
            int add = 0;
            for (String c : categories) {
                add += s.judge.policy(c).strikes();
            }
            if (add > 0) {
                // A one-element array receives the player's new total from Strikes.add.
                final int[] total = new int[1];
                final List<Strikes.Step> crossed = strikes.add(player.getUniqueId(), add, now,
                        s.strikeDecayMillis, s.ladder, total);
                for (Strikes.Step step : crossed) {
                    runStep(player, step, total[0], s);
                }
            }
        }
    }

    /**
     * Carries out one ladder step by its kind; a kind other than alert, tell or command does
     * nothing.
     */
    private void runStep(Player player, Strikes.Step step, int total, Settings s) {
        final Map<String, String> v = new HashMap<>();
        v.put("player", player.getName());
        v.put("strikes", String.valueOf(total));
        // Name and total are captured so the deferred task uses the values at the time of the
        // strike.
        final String name = player.getName();
        if ("alert".equals(step.kind())) {
            final String line = Text.colour(Text.fill(s.msgStrikeAlert, v));
            onMain(new Runnable() {
                @Override
                public void run() {
                    for (Player staff : Online.players()) {
                        if (plugin.alerts().receives(staff)) {
                            staff.sendMessage(line);
                        }
                    }
                    plugin.getLogger().info(name + " has " + total + " strikes");
                }
            });
        } else if ("tell".equals(step.kind())) {
            tell(player, s, Text.fill(step.value(), v));
        } else if ("command".equals(step.kind())) {
            final String command = Text.fill(step.value(), v);
            onMain(new Runnable() {
                @Override
                public void run() {
                    plugin.getLogger().info("strike " + total + " for " + name + ": /" + command);
                    // The command runs as the console after its placeholders are filled.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }
            });
        }
    }

    private void respond(Player player, String text, Settings s, long now) {
        if (!s.responsesEnabled || s.responses.isEmpty()) {
            return;
        }
        // A single responder serves every player, so the cooldown is checked across all speakers,
        // not per player.
        final List<String> replies = responder.respond(text, s.responses, now, s.responseCooldown);
        if (replies.isEmpty()) {
            return;
        }
        // Replies are broadcast to everyone after the configured delay in ticks, with the
        // speaker's name filled in.
        final Map<String, String> v = Collections.singletonMap("player", player.getName());
        // Replies go out after the configured delay.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                for (String reply : replies) {
                    Text.broadcast(Text.colour(Text.fill(reply, v)));
                }
            }
        }, s.responseDelayTicks);
    }

    private void tell(Player player, Settings s, String template) {
        // A null or blank template sends nothing, so a message can be turned off in the config.
        if (template == null || template.trim().isEmpty()) {
            return;
        }
        player.sendMessage(Text.colour(s.prefix + Text.fill(template, Collections.singletonMap("player", player.getName()))));
    }

    private void onMain(Runnable r) {
        // Runs the task at once on the main thread; from any other thread it is scheduled for the
        // next tick.
        if (Bukkit.isPrimaryThread()) {
            r.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, r);
        }
    }

    private static String join(Iterable<String> parts, String sep) {
        // Appends the separator only before the second and later parts, so an empty input gives an
        // empty string.
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (b.length() > 0) {
                b.append(sep);
            }
            b.append(p);
        }
        return b.toString();
    }
}
