// Stand-in, not the real Bukkit API.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;

/** A configuration kept in a file. */
public abstract class FileConfiguration extends org.bukkit.configuration.ConfigurationSection {
    /** @return the whole configuration as the file's text */
    public abstract String saveToString();

    public void save(File file) throws IOException {
        Files.write(file.toPath(), saveToString().getBytes("UTF-8"));
    }
}
