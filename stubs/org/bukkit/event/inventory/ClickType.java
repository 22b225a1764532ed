// Stand-in for the Paper server API: the kinds of click the stand-in server makes.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    NUMBER_KEY,
    DOUBLE_CLICK,
    SWAP_OFFHAND;

    public boolean isShiftClick() {
        return this == SHIFT_LEFT;
    }
}
