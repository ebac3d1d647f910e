/*
 * Feeds player chat and listed commands through the filter and applies its outcome to the event. A
 * block cancels the event, a mask or rewrite swaps in the censored text, and a pass leaves it
 * alone. Commands are first checked against the configured list, so only the message part is
 * filtered and the command and target names stay as typed.
 */
package com.norvanex.chatfilter.bukkit;

import com.norvanex.chatfilter.core.Outcome;

import java.util.Iterator;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Hands chat and the listed commands to the filter and applies what it decides. */
public final class ChatListener implements Listener {

    private final ChatFilterPlugin plugin;

    public ChatListener(ChatFilterPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        final String original = event.getMessage();
        final Outcome outcome = plugin.filter().handle(player, original, "chat", true);
        if (outcome.kind() == Outcome.Kind.BLOCK) {
            event.setCancelled(true);
        } else if (outcome.kind() != Outcome.Kind.PASS) {
            // The censored text becomes the event's message, which everyone left in the recipient
            // set sees.
            event.setMessage(outcome.censoredText(original));
            // Those who may see it as written get the original line instead.
            final String line = String.format(event.getFormat(), player.getDisplayName(), original);
            // Removal goes through the iterator because the recipient set is changed while it is
            // walked.
            for (Iterator<Player> it = event.getRecipients().iterator(); it.hasNext();) {
                final Player recipient = it.next();
                if (recipient.hasPermission(FilterService.PERM_SEE)) {
                    it.remove();
                    recipient.sendMessage(line);
                }
            }
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.settings().commandsEnabled) return;
        // Drops the leading slash; for "/msg Steve hi" with an entry msg *, messageStart is 10,
        // part is "hi" and the source label is "/msg".
        final String line = event.getMessage().substring(1);
        final CommandMatcher.Match match = CommandMatcher.match(line, plugin.settings().commands);
        if (match == null) return;
        // The command and any name stay as typed.
        final String part = line.substring(match.messageStart);
        final Outcome outcome = plugin.filter().handle(event.getPlayer(), part,
                "/" + line.trim().split("\\s+")[0], false);
        if (outcome.kind() == Outcome.Kind.BLOCK) {
            event.setCancelled(true);
        } else if (outcome.kind() != Outcome.Kind.PASS) {
            // Rebuilds the line from the untouched command prefix and the censored part, e.g.
            // "/msg Steve " plus the censored "hi".
            event.setMessage("/" + line.substring(0, match.messageStart) + outcome.censoredText(part));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.filter().forget(event.getPlayer());
    }
}
