package com.norvanex.chatfilter.bukkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Carries a 2.x config across to the current layout, so that an admin keeps
 * their word lists and settings.
 *
 * <p>The old files are kept: {@code config.yml} is renamed to
 * {@code config-2.x.yml.bak} and {@code lang.yml} to {@code lang-2.x.yml.bak}.</p>
 */
public final class Migration {

    /** Commands whose first argument is a player name rather than the message. */
    private static final List<String> NAME_FIRST = Arrays.asList(
            "msg", "tell", "w", "whisper", "pm", "m", "t",
            "emsg", "etell", "ewhisper", "mail send");

    private Migration() {
    }

    /** @return whether this data folder holds a configuration from 2.x. */
    public static boolean isLegacy(File folder) {
        // No config.yml means a fresh install, not a legacy one.
        final File cfg = new File(folder, "config.yml");
        if (!cfg.exists()) {
            return false;
        }
        final YamlConfiguration y = YamlConfiguration.loadConfiguration(cfg);
        // The current layout has a matching section; 2.x had flat keys such as
        // censor, kick and showInConsole.
        return !y.isConfigurationSection("matching")
                && (y.contains("censor") || y.contains("kick") || y.contains("showInConsole"));
    }

    /**
     * Rewrites {@code config.yml} in the current shape, carrying across whatever
     * the old one held, and moves both old files aside.
     *
     * @param defaults the shipped default config, in the new shape
     * @return a report of what was carried across
     */
    public static List<String> migrate(File folder, InputStream defaults, Logger log)
            throws IOException {
        final List<String> done = new ArrayList<>();
        final File cfgFile = new File(folder, "config.yml");
        final File langFile = new File(folder, "lang.yml");

        // Both old files are loaded before anything is renamed or saved.
        final YamlConfiguration old = YamlConfiguration.loadConfiguration(cfgFile);
        final YamlConfiguration lang = langFile.exists()
                ? YamlConfiguration.loadConfiguration(langFile) : new YamlConfiguration();

        // Start from the shipped defaults and overwrite what the old files set.
        final YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.loadFromString(readAll(defaults));
        } catch (InvalidConfigurationException e) {
            throw new IOException("the jar's own config.yml does not parse: " + e.getMessage());
        }

        // ---- Word lists. ----

        final List<String> anywhere = firstList(lang, old, "profanity");
        if (anywhere != null) {
            cfg.set("profanity.anywhere", anywhere);
            done.add("profanity -> profanity.anywhere (" + anywhere.size() + ")");
        }
        final List<String> words = firstList(lang, old, "profanityWordMatch");
        if (words != null) {
            cfg.set("profanity.words", words);
            done.add("profanityWordMatch -> profanity.words (" + words.size() + ")");
        }

        // ---- Behaviour. ----

        final boolean censor = old.getBoolean("censor", false);
        // Always written, even when the old config had no censor key. A missing key means BLOCK,
        // which replaces the shipped default action.
        cfg.set("profanity.action", censor ? "REPLACE" : "BLOCK");
        done.add("censor: " + censor + " -> profanity.action = " + (censor ? "REPLACE" : "BLOCK"));

        final String msg = firstString(lang, old, "profanityMessage");
        if (msg != null) {
            cfg.set("profanity.message", msg);
            done.add("profanityMessage -> profanity.message");
        }
        final String block = firstString(lang, old, "blockMessage");
        if (block != null) {
            cfg.set("messages.noChat", block);
            done.add("blockMessage -> messages.noChat");
        }
        final String censorText = firstString(lang, old, "censorText");
        if (censorText != null) {
            cfg.set("censor.text", censorText);
            done.add("censorText -> censor.text");
        }

        // Either of the two old keys turns leetspeak on.
        final boolean leet = old.getBoolean("aggressiveMatching", false)
                || old.getBoolean("aggressive", false);
        cfg.set("matching.leetspeak", leet);
        done.add("aggressiveMatching: " + leet + " -> matching.leetspeak");

        // Only an explicit old value overrides the shipped alerts.console.
        if (old.contains("showInConsole")) {
            cfg.set("alerts.console", old.getBoolean("showInConsole"));
            done.add("showInConsole -> alerts.console");
        }

        // 2.x kicked on a hit. That is now a ladder step at one strike.
        if (old.getBoolean("kick", false)) {
            // Appended after whatever ladder steps the defaults already ship.
            final List<String> ladder = new ArrayList<>(Settings.list(cfg, "strikes.ladder"));
            ladder.add("1 = command kick {player} Mind your language");
            cfg.set("strikes.ladder", ladder);
            done.add("kick: true -> strikes.ladder '1 = command kick {player} ...'");
        }

        // ---- Responses. The 2.x trigger words and their single reply become
        // one response rule. ----

        final List<String> triggers = firstList(lang, old, "triggers");
        final String phrase = firstString(lang, old, "triggerPhrase");
        // When triggers exist but no rule can be built (no triggers or a blank phrase), an empty
        // list is still written. That removes the shipped rules.
        if (triggers != null) {
            final List<String> rules = new ArrayList<>();
            if (!triggers.isEmpty() && phrase != null && !phrase.trim().isEmpty()) {
                rules.add(join(triggers, "|") + " = " + phrase);
            }
            cfg.set("responses.rules", rules);
            done.add("triggers/triggerPhrase -> responses.rules (" + rules.size() + ")");
        }

        // ---- Commands. Those that take a player name first get " *", so the
        // name is skipped and only the message is filtered. ----

        final List<String> commands = firstList(lang, old, "commands");
        if (commands != null) {
            final List<String> mapped = new ArrayList<>();
            for (String c : commands) {
                // Matched trimmed and lower-cased. For example, " MSG" becomes "msg *", while an
                // unlisted "f chat" is kept as "f chat".
                final String e = c.trim().toLowerCase(Locale.ROOT);
                mapped.add(NAME_FIRST.contains(e) ? e + " *" : e);
            }
            cfg.set("commands.list", mapped);
            done.add("commands -> commands.list (" + mapped.size()
                    + "; name-first commands now skip the name)");
        }

        // ---- Keep both originals, but get them out of the way. ----

        if (!new File(folder, "config-2.x.yml.bak").exists()
                && !cfgFile.renameTo(new File(folder, "config-2.x.yml.bak"))) {
            log.warning("Could not back up config.yml");
        }
        if (langFile.exists() && !langFile.renameTo(new File(folder, "lang-2.x.yml.bak"))) {
            log.warning("Could not back up lang.yml");
        }

        // Saved after the renames, so the new file takes the name config.yml.
        cfg.save(cfgFile);
        return done;
    }

    /** The list under the key in the first file that has one there, or null. */
    private static List<String> firstList(YamlConfiguration a, YamlConfiguration b, String key) {
        return a.isList(key) ? Settings.list(a, key) : b.isList(key) ? Settings.list(b, key) : null;
    }

    private static String firstString(YamlConfiguration a, YamlConfiguration b, String key) {
        return a.isString(key) ? a.getString(key) : b.isString(key) ? b.getString(key) : null;
    }

    private static String join(List<String> parts, String sep) {
        final StringBuilder s = new StringBuilder();
        for (String p : parts) {
            if (s.length() > 0) {
                s.append(sep);
            }
            // Parts are trimmed here, so " eleven " and "11" join as "eleven|11".
            s.append(p.trim());
        }
        return s.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
