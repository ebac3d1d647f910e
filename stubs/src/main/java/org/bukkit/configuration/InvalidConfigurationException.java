// Stand-in, not the real Bukkit API.
package org.bukkit.configuration;

/** Text that is not a readable configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
