// Stand-in for the Paper server API: the server's players, plugin manager and scheduler.
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A class here, unlike Paper's interface; addPlayer keeps players known for good, and they count
 * as online only while their flag is set.
 */
public class Server {
    private final Map<UUID, Player> knownPlayers = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    /** Players stay known after they quit, as offline players. */
    public void addPlayer(Player player) {
        knownPlayers.putIfAbsent(player.getUniqueId(), player);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return knownPlayers.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID uuid) {
        Player player = knownPlayers.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream()
                .filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return knownPlayers.values().toArray(OfflinePlayer[]::new);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
