// Stand-in for the Paper server API: an open chest above the player's own inventory. Raw slots
// count the top inventory first, then the player's 36 storage slots.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public Player getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.getTitle();
    }

    /** The inventory a raw slot lies in, or null outside both. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + getBottomInventory().getSize()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** The slot index inside the inventory the raw slot lies in. */
    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }
}
