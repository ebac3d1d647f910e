/*
 * Drives the plug-in end to end: each test feeds console lines such as "join Bob", "Bob: text",
 * "/cmd" or "wait N" to a Host in a temporary folder, then checks what it printed. say() makes the
 * Host on first use, so a test can write files first, as migration does; stop() needs that Host,
 * so every test calls say().
 */
package com.norvanex.chatfilter.bukkit;

import static org.junit.Assert.*;

import com.norvanex.chatfilter.standin.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of DESIGN.md, through the plug-in in the stand-in server. */
public class JobsTest {

    @Rule
    public final TemporaryFolder root = new TemporaryFolder();
    private Host host;

    /**
     * Host.line returns only once the line is handled and one more tick has passed, so the
     * assertions after it see its effects.
     */
    private void say(String... lines) {
        if (host == null) {
            host = new Host(root.getRoot());
            host.load(getClass().getClassLoader());
        }
        for (String line : lines) host.line(line);
    }

    // Colour codes left out.
    private int count(String line) {
        int n = 0;
        // The synchronized output list is still filled by the Host thread, so it is copied first;
        // a line must match whole once each section sign and the character after it are removed.
        for (String s : host.output().toArray(new String[0])) if (s.replaceAll("\u00a7.", "").equals(line)) n++;
        return n;
    }

    private boolean has(String line) {
        return count(line) > 0;
    }

    private File file(String name) {
        return new File(root.getRoot(), "plugins/ChatFilter/" + name);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startAndChat() {
        say("join Bob", "join Carol", "Bob: what the fuck", "Bob: see example.com");
        assertTrue(file("config.yml").exists());
        assertFalse(host.output().toString().contains("[WARNING]"));
        assertTrue(has("[to Carol] <Bob> what the ####"));
        assertFalse(has("[to Carol] <Bob> see example.com"));
        assertTrue(has("[to Bob] [ChatFilter] Please don't post links."));
    }

    @Test
    public void migration() throws Exception {
        root.newFolder("plugins", "ChatFilter");
        // Written before the first say(), so the plug-in finds these files when it is enabled.
        Files.write(file("config.yml").toPath(), "censor: true\nkick: true\n".getBytes());
        Files.write(file("lang.yml").toPath(), "profanityWordMatch: [poo]\n".getBytes());
        say("join Bob", "join Carol", "Bob: you poo");
        assertTrue(has("[INFO] [ChatFilter] Migrated profanityWordMatch -> profanity.words (1)"));
        assertTrue(file("config-2.x.yml.bak").exists() && file("lang-2.x.yml.bak").exists());
        assertTrue(has("[to Carol] <Bob> #"));
    }

    @Test
    public void commands() {
        say("join Bob", "Bob: /msg Dick you shit");
        // No plug-in owns /msg, so the Host only logs it, showing the text as the plug-in left it.
        assertTrue(has("[INFO] Bob issued server command: /msg Dick you ####"));
    }

    @Test
    public void permissions() {
        // In join lines +perm grants and -perm denies; op counts only for permissions whose
        // plugin.yml default is neither true nor false.
        say("join Alice -chatfilter.chat", "join Bob +chatfilter.see +chatfilter.links",
                "join Carol +chatfilter.bypass", "Alice: hello", "Bob: what the fuck", "Bob: see example.com",
                "Carol: what the fuck");
        assertTrue(has("[to Alice] [ChatFilter] I'm sorry Alice, I can't let you do that."));
        assertFalse(has("[to Bob] <Alice> hello"));
        // Bob holds chatfilter.see, so his own copy of the line arrives unmasked.
        assertTrue(has("[to Bob] <Bob> what the fuck"));
        assertFalse(has("[to Bob] <Bob> what the ####"));
        assertTrue(has("[to Carol] <Bob> see example.com"));
        assertTrue(has("[to Alice] <Carol> what the fuck"));
    }

    @Test
    public void alerts() {
        // Alice gets the first alert; after /chatfilter alerts the alert for "oh shit" must not
        // reach her.
        say("join Alice op", "join Bob", "Bob: what the fuck", "Alice: /chatfilter alerts", "Bob: oh shit");
        assertTrue(has("[to Alice] [CF] Bob (chat, profanity: fuck): what the fuck"));
        assertTrue(has("[INFO] [ChatFilter] Bob (chat, profanity -> MASK): what the fuck"));
        assertFalse(has("[to Alice] [CF] Bob (chat, profanity: shit): oh shit"));
    }

    @Test
    public void strikeLadder() {
        say("join Alice op", "join Bob", "Bob: kys", "Bob: kys now", "Bob: kys then");
        // Three messages must bring the 3-strike alert, the 6-strike tell and the kick each
        // exactly once, and no alert at 9.
        assertEquals(1, count("[to Alice] [CF] Bob has 3 strikes."));
        assertEquals(1, count("[to Bob] [ChatFilter] You have 6 strikes. Mind your language."));
        assertEquals(1, count("[INFO] CONSOLE issued server command: /kick Bob Too many strikes"));
        assertFalse(has("[to Alice] [CF] Bob has 9 strikes."));
    }

    @Test
    public void responses() {
        say("join Bob", "Bob: eleven");
        assertFalse(has("[to Bob] Ridiculous."));
        say("wait 10");
        assertTrue(has("[to Bob] Ridiculous."));
    }

    @Test
    public void adminCommand() {
        say("join Alice op", "join Bob", "Alice: /cf test what the fuck", "Bob: oh shit",
                "/cf strikes Bob", "/cf clear Bob", "/cf strikes Bob", "/cf strikes Zed", "Bob: /cf selftest");
        assertTrue(has("[to Alice] [ChatFilter] MASK: what the ####"));
        // No line to Bob may carry the tested text, so /cf test answers only its sender.
        assertFalse(host.output().toString().matches("(?s).*\\[to Bob\\][^,]*what the.*"));
        assertTrue(has("[to console] [ChatFilter] Bob has 1 strikes."));
        assertTrue(has("[to console] [ChatFilter] Bob has 0 strikes."));
        assertTrue(has("[to console] [ChatFilter] Zed is not online."));
        assertTrue(has("[to Bob] You may not use /cf (needs chatfilter.admin)."));
    }

    @Test
    public void selfTestAndReload() throws Exception {
        say("/chatfilter selftest");
        assertTrue(host.output().toString().contains("self-test PASSED"));
        Files.write(file("config.yml").toPath(), "profanity: {action: SHOUT}\n".getBytes());
        say("/chatfilter reload");
        final String problem = "profanity.action: 'SHOUT' is not one of"
                + " [LOG, MASK, LOWERCASE, REPLACE, BLOCK]; using LOG";
        assertTrue(has("[to console] [ChatFilter] " + problem));
        assertTrue(has("[WARNING] [ChatFilter] config.yml: " + problem));
    }

    @Test
    public void quitForgets() {
        // The Host derives the UUID from the name, so the rejoined Bob is the same player; both
        // hellos must still reach Carol, so his first one must not count as a repeat.
        say("join Bob", "join Carol", "Bob: hello", "quit Bob", "join Bob", "Bob: hello");
        assertEquals(2, count("[to Carol] <Bob> hello"));
    }
}
