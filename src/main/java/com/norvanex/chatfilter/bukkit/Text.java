package com.norvanex.chatfilter.bukkit;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Colour codes, placeholders and broadcasts for the plug-in's messages. */
public final class Text {

    private static final Pattern CODE = Pattern.compile("(?i)&([0-9a-fk-or])");
    // %N is how 2.x named the player.
    private static final Pattern KEY = Pattern.compile("\\{(\\w+)\\}|%N");

    private Text() {
    }

    public static String colour(String s) {
        return CODE.matcher(s).replaceAll("\u00a7$1");
    }

    /** In one pass, so no value is filled again; unknown keys stay for a later fill. */
    public static String fill(String template, Map<String, String> values) {
        final Matcher m = KEY.matcher(template);
        final StringBuffer out = new StringBuffer();
        while (m.find()) {
            final String value = values.get(m.group(1) == null ? "player" : m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }

    /** The value goes in after colouring, so its & codes stay text. */
    public static String fillLiteral(String template, String key, String value) {
        return colour(template).replace("{" + key + "}", value);
    }

    public static void broadcast(String line) {
        for (Player p : Online.players()) p.sendMessage(line);
        Bukkit.getConsoleSender().sendMessage(line);
    }
}
