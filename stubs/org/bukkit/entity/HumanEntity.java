// Stand-in for the Paper server API: a human entity that holds an inventory and can click in one.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface HumanEntity extends InventoryHolder {
}
