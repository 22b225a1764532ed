// Stand-in for the Paper server API: the world a player stands in; only item drops are modelled.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {
    void dropItemNaturally(Location location, ItemStack item);
}
