/*
 * Starts the plugin in dependency order. It loads the configuration, opens the database with it,
 * creates the trade schema, and then builds the trade service that the command handler and both
 * event listeners share. A repeating asynchronous task runs expiry processing at the interval set
 * in the configuration. A reload re-reads the configuration and replaces that task. On shutdown
 * the task is cancelled, open compose sessions are closed and the database is shut down, in that
 * order.
 */
package com.cyralor.trademail;

import com.cyralor.trademail.command.TradeMailCommand;
import com.cyralor.trademail.config.ConfigManager;
import com.cyralor.trademail.database.DatabaseManager;
import com.cyralor.trademail.listener.GuiListener;
import com.cyralor.trademail.listener.PlayerJoinListener;
import com.cyralor.trademail.repository.TradeRepository;
import com.cyralor.trademail.service.TradeService;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class TradeMailPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private TradeRepository tradeRepository;
    private TradeService tradeService;
    private BukkitTask cleanupTask;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        configManager.load();

        databaseManager = new DatabaseManager(this, configManager);
        databaseManager.initialize();

        tradeRepository = new TradeRepository(databaseManager);
        tradeRepository.initializeSchema();

        tradeService = new TradeService(this, configManager, tradeRepository);

        TradeMailCommand commandExecutor = new TradeMailCommand(tradeService);
        PluginCommand pluginCommand = getCommand("trademail");
        // Without the plugin.yml entry the executor cannot be attached, so enabling fails here
        // rather than leaving a command that does nothing.
        if (pluginCommand == null) {
            throw new IllegalStateException("Command /trademail is missing from plugin.yml");
        }
        pluginCommand.setExecutor(commandExecutor);
        pluginCommand.setTabCompleter(commandExecutor);

        Bukkit.getPluginManager().registerEvents(new GuiListener(tradeService), this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(tradeService), this);

        scheduleCleanupTask();

        // Players who are already online when the plugin enables get no join event, so they are
        // notified here as if they had just joined.
        for (Player player : Bukkit.getOnlinePlayers()) {
            tradeService.notifyPlayerJoined(player);
        }
    }

    public void reloadPluginState() {
        configManager.load();
        // Rescheduling picks up a changed cleanup interval, which the running timer would
        // otherwise keep using.
        scheduleCleanupTask();
    }

    @Override
    public void onDisable() {
        // Each field is checked for null because it stays null if onEnable threw before reaching
        // it, as happens with a missing command entry.
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (tradeService != null) {
            tradeService.closeOpenComposeSessions();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
    }

    private void scheduleCleanupTask() {
        // Cancelling first ensures only one expiry timer keeps running after a reload.
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        long interval = configManager.settings().expiry().cleanupIntervalTicks();
        // The interval serves as both the first delay and the period, so the first expiry pass
        // runs one interval after scheduling, off the main server thread.
        cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                this,
                tradeService::processExpiries,
                interval,
                interval
        );
    }
}
