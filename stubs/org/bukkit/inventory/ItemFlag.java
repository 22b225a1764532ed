// Stand-in for the Paper server API: tooltip sections an item can hide.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_UNBREAKABLE,
    HIDE_ADDITIONAL_TOOLTIP
}
