// Stand-in for the Paper server API: what a click does to the items.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PLACE_ALL,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP,
    HOTBAR_MOVE_AND_READD,
    COLLECT_TO_CURSOR
}
