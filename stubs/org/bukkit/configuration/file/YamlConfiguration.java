// Stand-in for the Paper server API: a configuration read from and written to YAML with SnakeYAML.
// Item stacks are written as maps marked by their "==" key and read back by getItemStack.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(plain(values));
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(text);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML.", exception);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map.", null);
        }
        values.clear();
        if (loaded != null) {
            values.putAll(stringKeys((Map<?, ?>) loaded));
        }
    }

    /** A missing or unreadable file gives an empty configuration, with the reason logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.loadFromString(Files.readString(file.toPath()));
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger("YamlConfiguration").warning("Cannot load " + file + ": " + exception);
        }
        return configuration;
    }

    private static Object plain(Object value) {
        if (value instanceof ItemStack itemStack) {
            return plain(itemStack.serialize());
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, entry) -> copy.put(key.toString(), plain(entry)));
            return copy;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::plain).toList();
        }
        return value;
    }

    /** YAML keys such as 0 load as numbers; paths address them as text. */
    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, entry) -> copy.put(
                String.valueOf(key), entry instanceof Map<?, ?> inner ? stringKeys(inner) : entry));
        return copy;
    }
}
