// Stand-in for the Paper server API: a tree of values addressed by dotted paths such as "a.b".
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Holds values in nested maps keyed by the parts of a dotted path, and reads the defaults when a
 * path gives null. Unlike Paper, getKeys ignores deep. A child section wraps the same live map but
 * has no defaults of its own.
 */
public class ConfigurationSection {
    protected final Map<String, Object> values;
    private ConfigurationSection defaults;

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    /** Values missing here are read from the defaults. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** The keys of this level; only the shallow listing is modelled. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** A null value removes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = values;
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(map.get(keys[index]) instanceof Map)) {
                map.put(keys[index], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(keys[index]);
        }
        if (value == null) {
            map.remove(keys[keys.length - 1]);
        } else {
            map.put(keys[keys.length - 1], value);
        }
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }

    @SuppressWarnings("unchecked")
    public ItemStack getItemStack(String path) {
        Object value = get(path);
        if (value instanceof Map<?, ?> map && ItemStack.SERIALIZED_TYPE.equals(map.get("=="))) {
            return ItemStack.deserialize((Map<String, Object>) map);
        }
        return value instanceof ItemStack itemStack ? itemStack : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }
}
