package com.cyralor.trademail.config;

import com.cyralor.trademail.TradeMailPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads config.yml from the plugin's data folder, writing the default there on first start. Each
 * load replaces the settings, so a reload picks up a changed file. Values are taken as written, so
 * 0 days expires at once.
 */
public final class ConfigManager {
    private final TradeMailPlugin plugin;
    private Settings settings;

    public ConfigManager(TradeMailPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();
        settings = new Settings(
                new Expiry(
                        config.getInt("expiry.pending-days"),
                        config.getInt("expiry.claim-days"),
                        config.getLong("expiry.cleanup-interval-ticks")),
                new Gui(config.getString("gui.compose-title"), config.getString("gui.trade-title-prefix")),
                new Notifications(config.getInt("notifications.join-reminder-limit")),
                new Database(config.getString("database.file")));
    }

    public Settings settings() {
        return settings;
    }

    public record Settings(Expiry expiry, Gui gui, Notifications notifications, Database database) {
    }

    public record Expiry(int pendingDays, int claimDays, long cleanupIntervalTicks) {
    }

    public record Gui(String composeTitle, String tradeTitlePrefix) {
    }

    public record Notifications(int joinReminderLimit) {
    }

    public record Database(String fileName) {
    }
}
