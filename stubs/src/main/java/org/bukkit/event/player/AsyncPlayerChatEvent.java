// Stand-in, not the real Bukkit API.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;

/** Chat, fired off the main thread before it is delivered. */
public class AsyncPlayerChatEvent {
    private final Player player;
    private final Set<Player> recipients;
    private String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
        this.player = player;
        this.message = message;
        this.recipients = recipients;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    /**
     * Always this fixed format here; Bukkit starts with the same string but lets setFormat change
     * it.
     */
    public String getFormat() { return "<%1$s> %2$s"; }
    public Set<Player> getRecipients() { return recipients; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
