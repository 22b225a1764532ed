// Stand-in for the Paper server API: a few item types with their stack sizes.
package org.bukkit;

/**
 * Lists only a few item types, each with its maximum stack size.
 */
public enum Material {
    AIR(0),
    STONE(64),
    DIRT(64),
    COBBLESTONE(64),
    OAK_LOG(64),
    BREAD(64),
    IRON_INGOT(64),
    GOLD_INGOT(64),
    DIAMOND(64),
    EMERALD(64),
    ENDER_PEARL(16),
    DIAMOND_SWORD(1),
    NAME_TAG(64),
    CHEST(64),
    PAPER(64),
    HOPPER(64),
    COMPASS(64),
    BARRIER(64),
    CHEST_MINECART(1),
    GRAY_DYE(64),
    GRAY_STAINED_GLASS_PANE(64),
    WRITABLE_BOOK(1),
    LIME_WOOL(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
