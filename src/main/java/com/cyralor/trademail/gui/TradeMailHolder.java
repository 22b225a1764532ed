package com.cyralor.trademail.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks a chest as TradeMail's. The chest is created with the holder, then bound to it.
 */
public abstract class TradeMailHolder implements InventoryHolder {
    private Inventory inventory;

    public void bind(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
