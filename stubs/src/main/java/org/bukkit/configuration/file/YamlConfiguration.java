// Stand-in, not the real Bukkit API.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration in YAML, which SnakeYAML reads and writes. */
public class YamlConfiguration extends FileConfiguration {

    /** A file that is missing or does not parse is logged and read as empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        final YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e);
        }
        return y;
    }

    /** A document that is not a map of keys fails the cast. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        try {
            final Map<String, Object> m = new Yaml().load(contents);
            map = m == null ? new LinkedHashMap<String, Object>() : m;
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    public String saveToString() {
        final DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(o).dump(map);
    }
}
