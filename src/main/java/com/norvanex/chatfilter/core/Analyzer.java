package com.norvanex.chatfilter.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Finds listed words however dodged, links and shouting, and where each stands in the text. */
public final class Analyzer {

    private static final Pattern COLOUR_CODE = Pattern.compile("[&\u00a7][0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);
    // Cyrillic and Greek letters, read as the letter at the same place in LATIN.
    private static final String LOOKALIKES = "\u0430\u0432\u0435\u043a\u043c\u043d\u043e\u0440\u0441\u0442\u0443"
            + "\u0445\u0456\u0458\u0455\u03b1\u03b5\u03b9\u03bf\u03c1\u03c5";
    private static final String LATIN = "abekmhopctyxijsaeiopu";
    private static final String LEET = "013457@$!";
    private static final String LEET_LETTERS = "oieastasi";
    private static final String LABEL = "[\\p{L}\\p{N}-]";
    private static final String BYTE = "(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)";

    private final MatchSettings match;
    private final LinkSettings links;
    private final CapsSettings caps;
    private final List<String> problems = new ArrayList<>();
    private final List<WordList> lists = new ArrayList<>();
    // What reads as a dot in a link.
    private final String dot;
    private final Pattern link;
    private final List<String> allowedDomains = new ArrayList<>();

    public Analyzer(MatchSettings match, List<WordListSettings> lists, LinkSettings links, CapsSettings caps) {
        this.match = match;
        this.links = links;
        this.caps = caps;
        for (WordListSettings s : lists) this.lists.add(new WordList(s));
        for (String a : links.allowedDomains) allowedDomains.add("." + clean(a, null));
        this.dot = links.spelledDots ? "(?:\\.|\\s*[\\[(]\\s*(?:dot|\\.)\\s*[\\])]\\s*|\\s+dot\\s+)" : "\\.";
        // A domain ends in a listed top-level domain, so 1.21.11 is no link; (?!) never matches.
        final String domain = links.tlds.isEmpty() ? "(?!)" : "(?<!" + LABEL + ")(?:" + LABEL + "+" + dot
                + ")+(?:\\Q" + String.join("\\E|\\Q", links.tlds) + "\\E)(?!" + LABEL + ")";
        final String address = links.ips ? "(?<![\\d.])" + BYTE + "(?:" + dot + BYTE + "){3}(?!\\.?\\d)" : "(?!)";
        this.link = Pattern.compile(domain + "|" + address, Pattern.CASE_INSENSITIVE);
    }

    public List<String> problems() {
        return problems;
    }

    public List<Hit> analyze(String text) {
        final List<Integer> at = new ArrayList<>();
        final String cleaned = clean(text, at);
        // Keyed by category, term and place: two readings finding a place make one hit.
        final Map<String, Hit> found = new LinkedHashMap<>();
        final List<Word> words = words(cleaned, at);

        for (WordList list : lists) {
            if (!list.settings.policy.enabled()) continue;
            final String category = list.settings.category;
            for (Word w : words) {
                final String s = w.letters.toString();
                boolean allowed = false;
                for (String t : list.allowed.keySet()) allowed |= end(s, 0, t, true) > 0;
                if (allowed) continue;
                for (String t : list.anywhere.keySet()) {
                    for (int i = 0, e; i < s.length(); i++) {
                        if (s.charAt(i) == t.charAt(0) && (e = end(s, i, t, false)) > 0) {
                            add(found, category, w.at, i, e, list.anywhere.get(t));
                            i = e - 1;
                        }
                    }
                }
                for (String t : list.words.keySet()) {
                    if (end(s, 0, t, true) > 0) add(found, category, w.at, 0, s.length(), list.words.get(t));
                }
            }
            for (Pattern p : list.patterns) {
                final Matcher m = p.matcher(cleaned);
                while (m.find()) if (m.end() > m.start()) add(found, category, at, m.start(), m.end(), p.pattern());
            }
        }

        for (Matcher m = link.matcher(cleaned); links.policy.enabled() && m.find(); ) {
            final String name = m.group().replaceAll(dot, ".");
            boolean pass = false;
            for (String a : allowedDomains) pass |= ("." + name).endsWith(a);
            if (!pass) add(found, "links", at, m.start(), m.end(), name);
        }

        int letters = 0;
        int capitals = 0;
        for (char c : COLOUR_CODE.matcher(text).replaceAll("").toCharArray()) {
            letters += Character.isLetter(c) ? 1 : 0;
            capitals += Character.isUpperCase(c) ? 1 : 0;
        }
        if (caps.policy.enabled() && letters >= caps.minLetters && capitals * 100 > caps.maxPercent * letters) {
            found.put("caps", new Hit("caps", null, capitals * 100 / letters + "%"));
        }
        return new ArrayList<>(found.values());
    }

    private static void add(Map<String, Hit> found, String category, List<Integer> at, int from, int to, String term) {
        final int[] span = {at.get(from), at.get(to - 1) + 1};
        found.put(category + ' ' + term + ' ' + span[0] + ' ' + span[1], new Hit(category, span, term));
    }

    /** The text as matched; {@code at}, if given, gets each kept char's index in text. */
    private String clean(String text, List<Integer> at) {
        final StringBuilder out = new StringBuilder();
        final Matcher code = COLOUR_CODE.matcher(text);
        for (int i = 0; i < text.length(); i++) {
            if (match.stripColourCodes && code.region(i, text.length()).lookingAt()) {
                i++;
                continue;
            }
            final String c = String.valueOf(Character.toLowerCase(text.charAt(i)));
            for (char d : (match.stripAccents ? Normalizer.normalize(c, Normalizer.Form.NFD) : c).toCharArray()) {
                final int type = Character.getType(d);
                if (type == Character.FORMAT || match.stripAccents && type == Character.NON_SPACING_MARK) continue;
                final int k = match.lookalikes ? LOOKALIKES.indexOf(d) : -1;
                out.append(k >= 0 ? LATIN.charAt(k) : d);
                if (at != null) at.add(i);
            }
        }
        return out.toString();
    }

    /** c as a word reads it: a letter or star, ' ' between words, or 0 for a sign that drops. */
    private static char letter(char c, boolean leet, boolean stars) {
        final int k = leet ? LEET.indexOf(c) : -1;
        final char l = k >= 0 ? LEET_LETTERS.charAt(k) : c;
        return Character.isWhitespace(l) ? ' ' : Character.isLetter(l) || stars && l == '*' ? l : 0;
    }

    /** The words in each reading, and each run of one-letter words joined ("s h i t"). */
    private List<Word> words(String cleaned, List<Integer> at) {
        final List<Word> out = new ArrayList<>();
        for (int reading = 0; reading < (match.leetspeak ? 2 : 1); reading++) {
            Word w = new Word();
            Word run = new Word();
            for (int i = 0; i <= cleaned.length(); i++) {
                final char l = i == cleaned.length() ? ' ' : letter(cleaned.charAt(i), reading == 1, match.wildcards);
                if (l != ' ') {
                    if (l != 0) w.add(l, at.get(i));
                    continue;
                }
                // A word of signs alone is none: "s . h . i . t" stays one run.
                if (w.letters.length() > 0) out.add(w);
                if (w.letters.length() == 1) run.add(w.letters.charAt(0), w.at.get(0));
                if (w.letters.length() > 1 || i == cleaned.length()) {
                    if (match.joinSpelledOut > 0 && run.letters.length() >= match.joinSpelledOut) out.add(run);
                    run = new Word();
                }
                w = new Word();
            }
        }
        return out;
    }

    /** The furthest end of term t in s from {@code from}, or -1; a whole word may end in a suffix. */
    private int end(String s, int from, String t, boolean whole) {
        // Each letter of t may repeat in s; a star stands for any letter but the first.
        boolean[] reach = new boolean[s.length() + 1];
        reach[from] = true;
        for (int r = 0, n = 1; r < t.length(); r += n, n = 1) {
            while (r + n < t.length() && t.charAt(r + n) == t.charAt(r)) n++;
            final boolean[] next = new boolean[s.length() + 1];
            for (int i = from; i < s.length(); i++) {
                for (int j = i; reach[i] && j < s.length()
                        && (s.charAt(j) == t.charAt(r) || s.charAt(j) == '*' && j > from); j++) {
                    next[j + 1] |= j + 1 - i >= n;
                }
            }
            reach = next;
        }
        for (int e = s.length(); e > from; e--) {
            if (reach[e] && (!whole || e == s.length() || match.wordSuffixes.contains(s.substring(e)))) return e;
        }
        return -1;
    }

    /** Each entry by its letters, read as a word is read. */
    private Map<String, String> terms(List<String> entries) {
        final Map<String, String> out = new LinkedHashMap<>();
        for (String entry : entries) {
            final StringBuilder letters = new StringBuilder();
            for (char c : clean(entry, null).toCharArray()) letters.append(letter(c, match.leetspeak, false));
            final String key = letters.toString().replaceAll("\\P{L}", "");
            if (!key.isEmpty()) out.put(key, entry);
        }
        return out;
    }

    /** A word as read: its letters, and where each stands in the text. */
    private static final class Word {
        final StringBuilder letters = new StringBuilder();
        final List<Integer> at = new ArrayList<>();

        void add(char letter, int index) {
            letters.append(letter);
            at.add(index);
        }
    }

    /** A word list, its entries prepared once (each by its letters). */
    private final class WordList {
        final WordListSettings settings;
        final Map<String, String> anywhere;
        final Map<String, String> words;
        final Map<String, String> allowed;
        final List<Pattern> patterns = new ArrayList<>();

        WordList(WordListSettings settings) {
            this.settings = settings;
            this.anywhere = terms(settings.anywhere);
            this.words = terms(settings.words);
            this.allowed = terms(settings.allowed);
            for (String p : settings.patterns) {
                try {
                    patterns.add(Pattern.compile(p, Pattern.CASE_INSENSITIVE));
                } catch (PatternSyntaxException e) {
                    problems.add(settings.category + ".patterns: '" + p + "' does not compile: "
                            + e.getDescription());
                }
            }
        }
    }
}
