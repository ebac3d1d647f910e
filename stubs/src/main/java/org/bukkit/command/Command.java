// Stand-in, not the real Bukkit API.
package org.bukkit.command;

/** A command named in a plug-in's plugin.yml. */
public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
