// Stand-in for the Paper server API: the base of a plugin's main class, with its data folder, its
// commands from plugin.yml and its config.yml, whose defaults come from the plugin's own resource.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server before onEnable, with what plugin.yml declares. */
    public final void init(String pluginName, File folder, Collection<String> commandNames) {
        name = pluginName;
        dataFolder = folder;
        commandNames.forEach(commandName -> commands.put(commandName, new PluginCommand(commandName)));
    }

    @Override
    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** Null for a command plugin.yml does not declare. */
    public PluginCommand getCommand(String commandName) {
        return commands.get(commandName);
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public InputStream getResource(String fileName) {
        return getClass().getClassLoader().getResourceAsStream(fileName);
    }

    /** Writes the plugin's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream resource = getResource("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(resource, file.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream resource = getResource("config.yml")) {
            if (resource != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(resource.readAllBytes(), StandardCharsets.UTF_8));
                loaded.setDefaults(defaults);
            }
        } catch (IOException | InvalidConfigurationException exception) {
            getLogger().warning("Cannot load the default config.yml: " + exception);
        }
        config = loaded;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
