// Stand-in for the Paper server API: a player's 36 storage slots (no armour or offhand).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    public PlayerInventory(HumanEntity owner) {
        super(owner, 36, "Inventory");
    }

    public ItemStack[] getStorageContents() {
        return getContents();
    }
}
