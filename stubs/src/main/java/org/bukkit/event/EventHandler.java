// Stand-in, not the real Bukkit API.
package org.bukkit.event;

import java.lang.annotation.*;

/** Marks a listener method; its parameter names the event. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
}
