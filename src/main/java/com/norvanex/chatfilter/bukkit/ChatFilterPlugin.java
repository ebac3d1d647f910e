/*
 * Runs the plug-in's start-up and its admin command. On enable it carries an old config across or
 * writes the bundled default, then reads config.yml into Settings. Only after that does it build
 * the filter service and alert toggles and register the chat listener, so settings is set before
 * any event reads it. The /chatfilter sub-commands reload settings, dry-run a text through the
 * filter, show or clear an online player's strikes, toggle the sender's alerts and start a
 * self-test. A reload swaps the shared Settings object whole.
 */
package com.norvanex.chatfilter.bukkit;

import com.norvanex.chatfilter.core.Hit;
import com.norvanex.chatfilter.core.Outcome;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in: loads the config, wires the filter to the server and runs {@code /chatfilter}. */
public final class ChatFilterPlugin extends JavaPlugin {

    // Volatile: the chat thread reads it while a reload replaces it.
    private volatile Settings settings;
    private FilterService filter;
    private Alerts alerts;

    @Override
    public void onEnable() {
        final File folder = getDataFolder();
        final File file = new File(folder, "config.yml");
        folder.mkdirs();
        try (InputStream defaults = getResource("config.yml")) {
            // A 2.x config is carried across before anything reads it.
            if (Migration.isLegacy(folder)) {
                for (String line : Migration.migrate(folder, defaults, getLogger())) getLogger().info("Migrated " + line);
            } else if (!file.exists()) {
                // Only when no config exists, so a server's own edits are never overwritten.
                Files.copy(defaults, file.toPath());
            }
        } catch (IOException e) {
            // Start-up continues after the warning, and load then reads whatever config.yml holds.
            getLogger().warning("Could not set up config.yml: " + e);
        }
        load();
        filter = new FilterService(this);
        alerts = new Alerts();
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getLogger().info("Server version " + ServerVersion.describe());
    }

    public Settings settings() {
        return settings;
    }

    public Alerts alerts() {
        return alerts;
    }

    public FilterService filter() {
        return filter;
    }

    /**
     * Replaces the whole Settings at once and logs each problem; the list is also returned so a
     * reload can show it to the sender.
     */
    private List<String> load() {
        settings = Settings.load(YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")));
        for (String problem : settings.problems) getLogger().warning("config.yml: " + problem);
        return settings.problems;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument gives an empty sub-command, which falls through to the usage line;
        // lower-casing with the root locale lets RELOAD match too.
        final String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("reload")) {
            final List<String> problems = load();
            tell(sender, problems.isEmpty() ? "Reloaded; config.yml is clean." : "Reloaded; config.yml has problems:");
            for (String problem : problems) tell(sender, "&c" + problem);
        } else if (sub.equals("test") && args.length > 1) {
            // Arguments are joined with single spaces, so the tested text is the rest of the
            // command line, e.g. "test hello there" tests "hello there".
            final String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            final Outcome outcome = filter.peek(text);
            // The text is added uncoloured, so its & codes show.
            sender.sendMessage(Text.colour(settings.prefix + outcome.kind() + ": &f") + outcome.censoredText(text));
            String hits = "";
            // Each hit adds a leading ", " that substring(2) cuts, e.g. two hits give "Hits: links
            // (a.com), caps (80%)".
            for (Hit h : outcome.hits()) hits += ", " + h.category() + " (" + h.term() + ")";
            tell(sender, hits.isEmpty() ? "No hits." : "Hits: " + hits.substring(2));
        } else if ((sub.equals("strikes") || sub.equals("clear")) && args.length > 1) {
            Player player = null;
            for (Player p : Online.players()) if (p.getName().equalsIgnoreCase(args[1])) player = p;
            if (player == null) {
                tell(sender, args[1] + " is not online.");
            } else if (sub.equals("strikes")) {
                tell(sender, player.getName() + " has " + filter.strikes(player.getUniqueId()) + " strikes.");
            } else {
                filter.clearStrikes(player.getUniqueId());
                tell(sender, "Cleared " + player.getName() + "'s strikes.");
            }
        } else if (sub.equals("alerts") && sender instanceof Player) {
            // Console senders fail the instanceof test and get the usage line instead.
            tell(sender, alerts.toggle((Player) sender) ? "Alerts are on." : "Alerts are off.");
        } else if (sub.equals("selftest")) {
            new SelfTest(this).run();
            tell(sender, "Self-test done; read the server log.");
        } else {
            tell(sender, "Usage: /" + label + " reload|test <text>|strikes <player>|clear <player>|alerts|selftest");
        }
        // Always true, so Bukkit never adds its own usage message.
        return true;
    }

    /**
     * The prefix and message are coloured together, so & codes in either become colours.
     */
    private void tell(CommandSender sender, String message) {
        sender.sendMessage(Text.colour(settings.prefix + message));
    }
}
