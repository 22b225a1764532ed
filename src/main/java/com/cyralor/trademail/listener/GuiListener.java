/*
 * Forwards every inventory click, drag and close event that Bukkit delivers to the shared
 * TradeService without filtering, so events from any inventory, not only trade windows, reach the
 * service.
 */
package com.cyralor.trademail.listener;

import com.cyralor.trademail.service.TradeService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class GuiListener implements Listener {

    private final TradeService tradeService;

    public GuiListener(final TradeService tradeService) {
        this.tradeService = tradeService;
    }

    /**
     * Each handler runs at Bukkit's default priority with ignoreCancelled left false, so events
     * already cancelled by other plugins still reach the service.
     */
    @EventHandler
    public void onInventoryClick(final InventoryClickEvent event) {
        tradeService.handleInventoryClick(event);
    }

    @EventHandler
    public void onInventoryDrag(final InventoryDragEvent event) {
        tradeService.handleInventoryDrag(event);
    }

    @EventHandler
    public void onInventoryClose(final InventoryCloseEvent event) {
        tradeService.handleInventoryClose(event);
    }
}
