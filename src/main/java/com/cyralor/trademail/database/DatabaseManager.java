package com.cyralor.trademail.database;

import com.cyralor.trademail.TradeMailPlugin;
import com.cyralor.trademail.config.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the SQLite file in the plugin's data folder. Every getConnection call opens a new
 * connection, which the caller closes; after shutdown none is handed out.
 */
public final class DatabaseManager {
    private final TradeMailPlugin plugin;
    private final ConfigManager configManager;
    private String url;

    public DatabaseManager(TradeMailPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void initialize() {
        File folder = plugin.getDataFolder();
        folder.mkdirs();
        url = "jdbc:sqlite:" + new File(folder, configManager.settings().database().fileName()).getAbsolutePath();
    }

    public Connection getConnection() throws SQLException {
        if (url == null) {
            throw new SQLException("The TradeMail database is not open.");
        }
        return DriverManager.getConnection(url);
    }

    public void shutdown() {
        url = null;
    }
}
