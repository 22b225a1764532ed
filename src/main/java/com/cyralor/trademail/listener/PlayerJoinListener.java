/*
 * Passes each joining player to the shared TradeService; nothing else from the join event is used,
 * and the handler runs at Bukkit's default priority.
 */
package com.cyralor.trademail.listener;

import com.cyralor.trademail.service.TradeService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoinListener implements Listener {

    private final TradeService tradeService;

    public PlayerJoinListener(final TradeService tradeService) {
        this.tradeService = tradeService;
    }

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        tradeService.notifyPlayerJoined(event.getPlayer());
    }
}
