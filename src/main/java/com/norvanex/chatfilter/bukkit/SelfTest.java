package com.norvanex.chatfilter.bukkit;

import com.norvanex.chatfilter.core.Action;
import com.norvanex.chatfilter.core.Hit;
import com.norvanex.chatfilter.core.Outcome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Checks the filter on the running server and logs the result.
 *
 * <p>It checks that the config compiles, that each kind of word is caught and
 * that innocent words are let alone, that masking changes only the word, that
 * command matching skips the names it must, and that a 2.x config migrates
 * correctly.</p>
 *
 * <p>The first log line names the server version the checks ran on.</p>
 */
public final class SelfTest {

    private final ChatFilterPlugin plugin;
    private final Logger log;
    private int passed;
    private final List<String> failed = new ArrayList<>();

    public SelfTest(ChatFilterPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    public void run() {
        log.info("=== ChatFilter self-test on " + plugin.getServer().getBukkitVersion() + " ===");
        // A throw ends the remaining checks but is recorded as a failure, so the summary below is
        // always logged.
        try {
            final Settings s = plugin.settings();

            // Settings collects compile complaints in problems, so any entry fails this check.
            check("the shipped config compiles without complaint", s.problems.isEmpty());
            check("profanity masks by default",
                    s.judge.policy("profanity").action() == Action.MASK);

            checkMatching(s);
            checkCommands(s);
            checkText();
            checkMigration();
        } catch (RuntimeException e) {
            failed.add("threw: " + e);
        }

        if (failed.isEmpty()) {
            log.info("=== ChatFilter self-test PASSED (" + passed + " checks) ===");
        } else {
            log.severe("=== ChatFilter self-test FAILED: "
                    + failed.size() + " of " + (passed + failed.size()) + " ===");
            for (String f : failed) {
                log.severe("  x " + f);
            }
        }
    }

    private void check(String name, boolean ok) {
        if (ok) {
            passed++;
        } else {
            failed.add(name);
        }
    }

    /**
     * Only a hit in the named category counts; hits in other categories are ignored.
     */
    private static boolean caught(Settings s, String text, String category) {
        for (Hit h : s.analyzer.analyze(text)) {
            if (h.category().equals(category)) {
                return true;
            }
        }
        return false;
    }

    private void checkMatching(Settings s) {
        // The words it must catch - each dodging plain matching in its own way.
        final String[] dirty = {
                "what the fuck",   // plain
                "FUCK",            // shouting
                "fuuuuck",         // stretched
                "f.u.c.k",         // dotted
                "s h i t",         // spaced
                "sh1t",            // leetspeak
                "$h!t",            // leet punctuation
                "f*ck",            // starred out
                "sh\u00eft",       // accented
                "f\u200Buck",      // zero width
                "f&cuck",          // stuffed with an ampersand
                "motherfucker",    // buried inside
                "you ass",         // short
                "asses",           // short, plural
                "@ss",             // short, leet
                "`fuck"            // leading backtick
        };
        for (String d : dirty) {
            check("catches " + d, caught(s, d, "profanity"));
        }

        // The words it must leave alone - the ones that get innocent people filtered.
        final String[] clean = {
                "hello there",
                "this hit the spot",
                "class",
                "grass is green",
                "assassin",
                "Scunthorpe United",
                "shiitake",
                "pass the salt",
                "Mississippi",
                "classic"
        };
        for (String c : clean) {
            check("leaves alone: " + c, !caught(s, c, "profanity"));
        }

        // And what should happen to what was caught: only the offending word changes.
        final Outcome o = s.judge.judge("what the fuck", s.analyzer.analyze("what the fuck"));
        // Only the four letters of the word are masked, one # each, so the surrounding text must
        // come back unchanged.
        check("masks exactly the word",
                o.kind() == Outcome.Kind.MASK && "what the ####".equals(o.censoredText("what the fuck")));

        // Links, caught and passed over.
        check("catches a link", caught(s, "join example.com", "links"));
        check("allows minecraft.net", !caught(s, "see minecraft.net", "links"));
        // A dotted version number must not be taken for a domain.
        check("leaves a version number alone", !caught(s, "updated to 1.21.11", "links"));

        // Shouting is rewritten in lower case.
        final Outcome shout = s.judge.judge("THIS IS VERY LOUD",
                s.analyzer.analyze("THIS IS VERY LOUD"));
        check("shouting is lowercased",
                shout.kind() == Outcome.Kind.REWRITE && "this is very loud".equals(shout.text()));

        // Exactly one response rule is expected in the shipped config.
        check("the eleven response is shipped", s.responses.size() == 1);
    }

    private void checkCommands(Settings s) {
        // A name is not a word when the command's whole job is to take one.
        CommandMatcher.Match m = CommandMatcher.match("msg Assassin you shit", s.commands);
        check("/msg skips the name", m != null
                && "you shit".equals("msg Assassin you shit".substring(m.messageStart)));

        m = CommandMatcher.match("essentials:msg Bob hi", s.commands);
        check("a namespaced /msg still matches", m != null
                && "hi".equals("essentials:msg Bob hi".substring(m.messageStart)));

        // /r has no one to name: every word of it is said.
        m = CommandMatcher.match("r well fuck", s.commands);
        check("/r has no name to skip", m != null
                && "well fuck".equals("r well fuck".substring(m.messageStart)));

        // A multi-word entry is matched whole, not taken as a prefix.
        m = CommandMatcher.match("f chat hello all", s.commands);
        check("a two-word entry matches", m != null
                && "hello all".equals("f chat hello all".substring(m.messageStart)));
        check("'f chatter' is not 'f chat'",
                CommandMatcher.match("f chatter hello", s.commands) == null);

        // A lone name, with nothing to say, is not a message at all.
        check("/msg with only a name has no message",
                CommandMatcher.match("msg Bob", s.commands) == null);

        check("an unlisted command is left alone",
                CommandMatcher.match("give Bob diamond", s.commands) == null);
    }

    private void checkText() {
        check("& codes become colours", Text.colour("&cred").equals("\u00a7cred"));
        // A player's words, dropped into a template, must not colour the template.
        final String alert = Text.fillLiteral("&7x &f{m}", "m", "&cnot a colour");
        check("player text in a template stays literal", alert.contains("&cnot a colour"));
        check("%N still names the player",
                Text.fill("Oi %N!", Collections.singletonMap("player", "Bob")).equals("Oi Bob!"));
    }

    private void checkMigration() {
        // Works in its own folder under the data folder, cleared before and after, so the live
        // config.yml is never touched.
        final File dir = new File(plugin.getDataFolder(), "selftest-migration");
        try {
            deleteTree(dir);
            dir.mkdirs();

            // A 2.x config and lang file.
            write(new File(dir, "config.yml"),
                    "debugMode: false\nkick: true\nshowInConsole: false\ncensor: true\naggressiveMatching: true\n");
            write(new File(dir, "lang.yml"),
                    "profanity:\n- shit\n- arse\nprofanityWordMatch:\n- poo\n"
                    + "profanityMessage: \"Oi %N!\"\nblockMessage: \"No.\"\ncensorText: \"***\"\n"
                    + "triggers:\n- eleven\n- '11'\ntriggerPhrase: \"Ridiculous.\"\n"
                    + "commands:\n- r\n- msg\n- f chat\n");

            check("a 2.x config is recognised", Migration.isLegacy(dir));

            // The plugin's own bundled config.yml serves as the new-shape defaults.
            Migration.migrate(dir, plugin.getResource("config.yml"), log);

            final YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(dir, "config.yml"));
            check("migration: word lists", Settings.list(y, "profanity.anywhere").contains("arse")
                    && Settings.list(y, "profanity.words").contains("poo"));
            check("migration: censor: true becomes REPLACE", "REPLACE".equals(y.getString("profanity.action")));
            check("migration: censorText", "***".equals(y.getString("censor.text")));
            check("migration: kick becomes a ladder step", Settings.list(y, "strikes.ladder")
                    .contains("1 = command kick {player} Mind your language"));
            // showInConsole: false must survive over the shipped alerts.console value.
            check("migration: showInConsole", !y.getBoolean("alerts.console"));
            check("migration: triggers", Settings.list(y, "responses.rules").contains("eleven|11 = Ridiculous."));
            // msg is name-first and gains " *". "f chat" is not, so it is kept as written.
            check("migration: msg now skips the name",
                    Settings.list(y, "commands.list").contains("msg *")
                    && Settings.list(y, "commands.list").contains("f chat"));

            // Only the backups prove the originals were kept, since config.yml itself is replaced.
            check("migration: originals kept", new File(dir, "config-2.x.yml.bak").exists()
                    && new File(dir, "lang-2.x.yml.bak").exists());
            check("migration: the new config is not legacy", !Migration.isLegacy(dir));
            // The migrated file must compile with no problems, just as the shipped one must.
            check("migration: the result compiles cleanly", Settings.load(y).problems.isEmpty());
        } catch (IOException e) {
            failed.add("migration threw: " + e);
        } finally {
            deleteTree(dir);
        }
    }

    private static void write(File f, String text) throws IOException {
        final Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            w.write(text);
        } finally {
            // Closed in finally so a failed write does not leave the file open.
            w.close();
        }
    }

    private static void deleteTree(File f) {
        // Children are deleted before their folder, since a folder is only removed once empty. A
        // missing path lists as null and its delete simply fails.
        final File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }
}
