// Stand-in, not the real Bukkit API.
package org.bukkit.configuration;

import java.util.*;

/** Nested maps, read and written by dotted paths ("profanity.action"). */
public class ConfigurationSection {
    /** This level's values; a section in it is a Map. */
    protected Map<String, Object> map = new LinkedHashMap<>();

    private Object get(String path) {
        Object o = map;
        for (String key : path.split("\\.")) o = o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
        return o;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean ? (Boolean) get(path) : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number ? ((Number) get(path)).intValue() : def; }
    public String getString(String path) { return getString(path, null); }
    public List<?> getList(String path) { return isList(path) ? (List<?>) get(path) : null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof Map; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public boolean isString(String path) { return get(path) instanceof String; }
    public boolean contains(String path) { return get(path) != null; }

    /** A number or a boolean reads as its text. */
    public String getString(String path, String def) {
        return get(path) == null || isList(path) || isConfigurationSection(path) ? def : get(path).toString();
    }

    /** @return a live view of the section, or null */
    public ConfigurationSection getConfigurationSection(String path) {
        if (!isConfigurationSection(path)) return null;
        final ConfigurationSection s = new ConfigurationSection();
        s.map = (Map<String, Object>) get(path);
        return s;
    }

    /** Makes the sections on the way that are missing or hold a plain value. */
    public void set(String path, Object value) {
        final String[] keys = path.split("\\.");
        Map<String, Object> m = map;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(m.get(keys[i]) instanceof Map)) m.put(keys[i], new LinkedHashMap<String, Object>());
            m = (Map<String, Object>) m.get(keys[i]);
        }
        m.put(keys[keys.length - 1], value);
    }
}
