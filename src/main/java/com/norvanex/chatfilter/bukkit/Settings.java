/*
 * Reads a Bukkit configuration once, in the constructor reached through load, and turns it into
 * immutable typed fields. Matching options, per-category policies, the two word lists, link
 * settings and caps settings are built into an Analyzer, while the same policies plus the censor
 * options go to a Judge. Command, strike-ladder and response lines are parsed into lists. Numbers
 * are clamped into fixed ranges, and one shared problems list gathers enum, ladder, response and
 * Analyzer complaints.
 */
package com.norvanex.chatfilter.bukkit;

import com.norvanex.chatfilter.core.Action;
import com.norvanex.chatfilter.core.Analyzer;
import com.norvanex.chatfilter.core.CapsSettings;
import com.norvanex.chatfilter.core.CategoryPolicy;
import com.norvanex.chatfilter.core.CensorStyle;
import com.norvanex.chatfilter.core.Judge;
import com.norvanex.chatfilter.core.LinkSettings;
import com.norvanex.chatfilter.core.MatchSettings;
import com.norvanex.chatfilter.core.Responder;
import com.norvanex.chatfilter.core.Strikes;
import com.norvanex.chatfilter.core.WordListSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * A typed, validated view of the plugin configuration.
 *
 * <p>Problems with the file are collected in {@link #problems}; a bad value falls back to
 * its default, and an unreadable ladder or response entry is skipped.</p>
 */
public final class Settings {

    public final Analyzer analyzer;
    public final Judge judge;

    public final List<List<String>> commands;       // tokenised, lower-case, without the leading slash, e.g. [say]
    public final List<Strikes.Step> ladder;
    public final List<Responder.Rule> responses;

    public final boolean commandsEnabled;
    public final boolean strikesEnabled;
    public final long strikeDecayMillis;
    public final boolean alertConsole;
    public final boolean alertStaff;

    public final boolean responsesEnabled;
    public final int responseCooldown;
    public final int responseDelayTicks;

    public final int repeatSeconds;
    public final int floodMessages;
    public final int floodSeconds;

    public final String prefix;
    public final String msgNoChat;
    public final String msgAlert;
    public final String msgStrikeAlert;

    /** Everything wrong with the file, in words. Empty when the file is clean. */
    public final List<String> problems;

    /**
     * A single problems list is threaded through the helpers and only wrapped as unmodifiable at
     * the very end, so every later addition, including the Analyzer's, is kept.
     */
    private Settings(FileConfiguration c) {
        List<String> problems = new ArrayList<>();

        // joinSpelledOut is forced into 0..20, so a configured 50 becomes 20 and -1 becomes 0.
        MatchSettings match = new MatchSettings(
                c.getBoolean("matching.stripAccents",       true),
                c.getBoolean("matching.lookalikes",         true),
                c.getBoolean("matching.stripColourCodes",   true),
                clamp(c.getInt("matching.joinSpelledOut", 3), 0, 20),
                c.getBoolean("matching.leetspeak",          true),
                c.getBoolean("matching.wildcards",          true),
                list(c, "matching.wordSuffixes"));

        // Policies are built first because the word lists, links and caps look them up by category
        // name. The LinkedHashMap keeps the six categories in this order for the Judge. A category
        // with no section at all gets CategoryPolicy.OFF.
        Map<String, CategoryPolicy> policies = new LinkedHashMap<>();
        for (String cat : Arrays.asList("profanity", "severe", "links", "caps", "repeat", "flood")) {
            policies.put(cat, policy(c, cat, problems));
        }

        // Only profanity and severe get word lists; repeat and flood have a policy in the map but
        // no analyzer settings here.
        List<WordListSettings> lists = Arrays.asList(
                words(c, "profanity", policies.get("profanity")),
                words(c, "severe",    policies.get("severe")));

        LinkSettings links = new LinkSettings(
                policies.get("links"),
                c.getBoolean("links.ips",          true),
                c.getBoolean("links.spelledDots",  true),
                list(c, "links.tlds"),
                list(c, "links.allowedDomains"));

        CapsSettings caps = new CapsSettings(
                policies.get("caps"),
                clamp(c.getInt("caps.minLetters",  8),  1, 256),
                clamp(c.getInt("caps.maxPercent",  70), 1, 100));

        this.analyzer = new Analyzer(match, lists, links, caps);
        problems.addAll(analyzer.problems());

        // A missing censor.style silently becomes FIXED, while an unknown one becomes FIXED and is
        // recorded as a problem.
        this.judge = new Judge(
                policies,
                enumOr(CensorStyle.class, c.getString("censor.style"), CensorStyle.FIXED, "censor.style", problems),
                c.getString("censor.text", "!@$#"));

        List<List<String>> cmds = new ArrayList<>();
        for (String entry : list(c, "commands.list")) {
            // For example "  /Say  Hello " becomes "say  hello" and then [say, hello]. Only one
            // leading slash is removed, and entries that end up blank are skipped.
            String e = entry.trim().replaceFirst("^/", "").toLowerCase(Locale.ROOT);
            if (!e.isEmpty()) cmds.add(Arrays.asList(e.split("\\s+")));
        }
        this.commands = Collections.unmodifiableList(cmds);

        List<Strikes.Step> steps = new ArrayList<>();
        for (String line : list(c, "strikes.ladder")) {
            // A null from parse marks an unreadable line; it is reported with the accepted forms
            // and left out, so the ladder holds only parsed steps, in file order.
            Strikes.Step step = Strikes.Step.parse(line);
            if (step == null) {
                problems.add("strikes: cannot read ladder entry '" + line + "'"
                        + " - expected 'N = alert', 'N = tell <message>' or 'N = command <command>'");
            } else {
                steps.add(step);
            }
        }
        this.ladder = Collections.unmodifiableList(steps);

        List<Responder.Rule> rules = new ArrayList<>();
        for (String line : list(c, "responses.rules")) {
            Responder.Rule rule = Responder.Rule.parse(line);
            if (rule == null) {
                problems.add("responses: cannot read '" + line + "' - expected 'trigger|trigger = reply'");
            } else {
                rules.add(rule);
            }
        }
        this.responses = Collections.unmodifiableList(rules);

        this.commandsEnabled    = c.getBoolean("commands.enabled",  true);
        this.strikesEnabled     = c.getBoolean("strikes.enabled",   true);
        // Minutes are kept within 1..10080 and multiplied as long. The default 30 gives 1,800,000
        // ms and the cap gives 604,800,000 ms.
        this.strikeDecayMillis  = clamp(c.getInt("strikes.decayMinutes", 30), 1, 10080) * 60_000L;
        this.alertConsole       = c.getBoolean("alerts.console",    true);
        this.alertStaff         = c.getBoolean("alerts.staff",      true);
        this.responsesEnabled   = c.getBoolean("responses.enabled", true);
        // A cooldown of 0 is allowed, but the reply delay is at least 1 tick.
        this.responseCooldown   = clamp(c.getInt("responses.cooldownSeconds", 30), 0, 86_400);
        this.responseDelayTicks = clamp(c.getInt("responses.delayTicks", 10),      1, 200);
        this.repeatSeconds      = clamp(c.getInt("repeat.seconds",  30), 0, 3_600);
        this.floodMessages      = clamp(c.getInt("flood.messages",  5),  1, 100);
        // floodMessages is at least 1, while floodSeconds may be 0.
        this.floodSeconds       = clamp(c.getInt("flood.seconds",   4),  0, 600);

        this.prefix          = c.getString("messages.prefix",      "&9[ChatFilter] &f");
        this.msgNoChat       = c.getString("messages.noChat",      "I'm sorry {player}, I can't let you do that.");
        this.msgAlert        = c.getString("messages.alert",       "&8[&cCF&8] &7{player} &8({channel}, {category}: {term})&7: &f{message}");
        this.msgStrikeAlert  = c.getString("messages.strikeAlert", "&8[&cCF&8] &7{player} &fhas {strikes} strikes.");

        this.problems = Collections.unmodifiableList(problems);
    }

    /**
     * Each call builds a fresh instance from the given configuration; nothing is cached between
     * calls.
     */
    public static Settings load(FileConfiguration c) {
        return new Settings(c);
    }

    /**
     * Each field has its own default, so a section holding only "enabled" still gets action LOG,
     * tellSender true and 0 strikes. Strikes are clamped to 0..100.
     */
    private static CategoryPolicy policy(FileConfiguration c, String cat, List<String> problems) {
        ConfigurationSection s = c.getConfigurationSection(cat);
        if (s == null) return CategoryPolicy.OFF;
        return new CategoryPolicy(
                s.getBoolean("enabled", true),
                enumOr(Action.class, s.getString("action"), Action.LOG, cat + ".action", problems),
                s.getBoolean("tellSender", true),
                s.getString("message", ""),
                clamp(s.getInt("strikes", 0), 0, 100),
                s.getBoolean("alertStaff", true));
    }

    private static WordListSettings words(FileConfiguration c, String cat, CategoryPolicy policy) {
        return new WordListSettings(cat, policy,
                list(c, cat + ".anywhere"),
                list(c, cat + ".words"),
                list(c, cat + ".patterns"),
                list(c, cat + ".allowed"));
    }

    /** A YAML list as strings, converting non-string entries and skipping nulls. */
    static List<String> list(FileConfiguration c, String path) {
        // A path that is absent or not a list gives an empty list rather than null, so callers can
        // always iterate.
        List<?> raw = c.getList(path);
        if (raw == null) return Collections.emptyList();
        List<String> out = new ArrayList<>(raw.size());
        // For example [bad, 42, null] yields ["bad", "42"].
        for (Object o : raw) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    /**
     * Parse an enum from config, falling back to a default and recording the bad value
     * in {@code problems}.
     */
    private static <E extends Enum<E>> E enumOr(Class<E> type, String value, E fallback,
                                                String path, List<String> problems) {
        // A null value means the key is absent, which is not reported as a problem.
        if (value == null) return fallback;
        try {
            // Trimming and upper-casing with Locale.ROOT lets " fixed " match FIXED, whatever the
            // server's default locale.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The message lists every constant of the enum and names the fallback that was used.
            problems.add(path + ": '" + value + "' is not one of "
                    + Arrays.toString(type.getEnumConstants()) + "; using " + fallback);
            return fallback;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        // Assumes lo <= hi, which every call site here satisfies with constants. For example
        // clamp(150, 1, 100) gives 100 and clamp(0, 1, 100) gives 1.
        return Math.max(lo, Math.min(hi, v));
    }
}
