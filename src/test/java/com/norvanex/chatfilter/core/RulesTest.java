/*
 * Tests the core rules without a server: Judge on made-up hits, Strikes, SpamGuard, Responder,
 * CommandMatcher and Settings.load, with times given as plain milliseconds.
 */
package com.norvanex.chatfilter.core;

import static com.norvanex.chatfilter.core.CensorStyle.*;
import static org.junit.Assert.*;

import com.norvanex.chatfilter.bukkit.CommandMatcher;
import com.norvanex.chatfilter.bukkit.Settings;

import java.util.*;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Test;

/** Rules of the core, the command matcher and the settings check. */
public class RulesTest {

    private static final UUID U = new UUID(0, 1);

    /**
     * Each Action gets a policy named after it; BLOCK2 shares BLOCK's policy, and OFF differs from
     * a BLOCK policy only in its first argument, false.
     */
    private static Outcome judge(CensorStyle style, String text, String... hits) {
        final Map<String, CategoryPolicy> policies = new HashMap<>();
        for (Action a : Action.values()) policies.put(a.name(), new CategoryPolicy(true, a, true, "", 1, true));
        policies.put("BLOCK2", policies.get("BLOCK"));
        policies.put("OFF", new CategoryPolicy(false, Action.BLOCK, true, "", 1, true));
        final Hit[] h = new Hit[hits.length];
        // "MASK 0 4": category, span.
        for (int i = 0; i < hits.length; i++) {
            final String[] w = hits[i].split(" ");
            h[i] = new Hit(w[0], new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2])}, "t");
        }
        return new Judge(policies, style, style == REPEAT ? "#" : "[x]").judge(text, Arrays.asList(h));
    }

    @Test
    public void judge() {
        assertEquals("BLOCK", judge(REPEAT, "ab", "MASK 0 1", "BLOCK 1 2").decider());
        // BLOCK2 and BLOCK hold the same policy, and the decider is BLOCK2, the one listed first.
        assertEquals("BLOCK2", judge(REPEAT, "ab", "BLOCK2 1 2", "MASK 0 1", "BLOCK 0 1").decider());
        assertEquals("a#", judge(REPEAT, "ab", "OFF 0 1", "MASK 1 2").text());
        final Outcome replaced = judge(REPEAT, "ab", "MASK 0 1", "REPLACE 1 2");
        assertEquals(Outcome.Kind.REWRITE, replaced.kind());
        assertEquals("#", replaced.text());
        // Spans 0-4 and 2-6 overlap and are masked as one run of 6, one '#' per character; 'gh'
        // gives '##'.
        assertEquals("###### ##", judge(REPEAT, "abcdef gh", "MASK 0 4", "MASK 2 6", "MASK 7 9").text());
        // In FIXED style each merged run becomes one '[x]', whatever order the hits come in.
        assertEquals("[x] [x]", judge(FIXED, "abcdef gh", "MASK 2 6", "MASK 0 4", "MASK 7 9").text());
    }

    @Test
    public void strikes() {
        final Strikes s = new Strikes();
        final List<Strikes.Step> ladder = Arrays.asList(Strikes.Step.parse("1 = alert"),
                Strikes.Step.parse("3 = tell hi"), Strikes.Step.parse("9 = command kick"));
        final int[] total = new int[1];
        // Before is 0 and the total 4: thresholds 1 and 3 lie in (0, 4], 9 does not.
        assertEquals(Arrays.asList(ladder.get(0), ladder.get(1)), s.add(U, 4, 0, 1000, ladder, total));
        assertEquals(4, total[0]);
        assertEquals(4, s.count(U, 999, 1000));
        assertEquals(0, s.count(U, 1000, 1000));
        // Rejected: a threshold below 1, one not in digits, a tell with only blanks after it, a
        // bare command.
        for (String bad : new String[] {"0 = alert", "x = alert", "3 = tell ", "3 = command"}) {
            assertNull(Strikes.Step.parse(bad));
        }
    }

    @Test
    public void spamGuard() {
        final SpamGuard g = new SpamGuard();
        g.delivered(U, "Hi ", 0);
        // "Hi " was stored trimmed; 29999 - 0 < 30000 and the text matches ignoring case, so
        // repeat; at 30000 the window has closed.
        assertEquals("repeat", g.check(U, "hi", 29999, 30, 5, 4));
        assertNull(g.check(U, "hi", 30000, 30, 5, 4));
        assertNull(g.check(U, "hi", 1, 0, 5, 4));
        g.delivered(U, "a", 1000);
        g.delivered(U, "b", 2000);
        // Deliveries at 0, 1000 and 2000 all lie within 4000 of 3999, so 3 >= 3 floods; at 4000
        // the one at 0 drops out.
        assertEquals("flood", g.check(U, "c", 3999, 30, 3, 4));
        assertNull(g.check(U, "c", 4000, 30, 3, 4));
        assertNull(g.check(U, "c", 3999, 30, 3, 0));
    }

    @Test
    public void responder() {
        for (String bad : new String[] {"eleven", "= hi", "eleven =", " | = hi"}) assertNull(Responder.Rule.parse(bad));
        final Responder r = new Responder();
        final List<Responder.Rule> rules = Arrays.asList(Responder.Rule.parse("eleven|11 = Ridiculous."));
        // Words match whole, so elevenses and 2011 give no reply; case is ignored.
        assertTrue(r.respond("elevenses in 2011", rules, 0, 30).isEmpty());
        assertEquals("[Ridiculous.]", r.respond("It's ELEVEN!", rules, 0, 30).toString());
        // Counted from the reply at 0, the 30-second wait still holds at 29999 and is over at
        // 30000.
        assertTrue(r.respond("11", rules, 29999, 30).isEmpty());
        assertEquals(1, r.respond("11", rules, 30000, 30).size());
    }

    @Test
    public void commandMatcher() {
        final List<List<String>> commands = Arrays.asList(Arrays.asList("msg", "*"), Arrays.asList("f", "chat"));
        // The namespace before ':' and the label's case are ignored, '*' takes any one argument,
        // and the message starts at index 19, at 'hi'.
        assertEquals(19, CommandMatcher.match("essentials:MSG Bob hi", commands).messageStart);
        assertEquals(7, CommandMatcher.match("f chat hi", commands).messageStart);
        assertNull(CommandMatcher.match("f hi", commands));
        assertNull(CommandMatcher.match("msg Bob", commands));
    }

    @Test
    public void settingsProblems() throws Exception {
        final YamlConfiguration c = new YamlConfiguration();
        c.loadFromString("profanity: {action: SHOUT, patterns: ['(']}\nstrikes: {ladder: [x = alert]}\n");
        final String problems = Settings.load(c).problems.toString();
        for (String p : new String[] {"profanity.action: 'SHOUT'", "profanity.patterns: '('", "'x = alert'"}) {
            assertTrue(problems, problems.contains(p));
        }
    }
}
