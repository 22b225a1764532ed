// Stand-in for the Paper server API: a fixed number of item slots with an optional holder.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return contents.length;
    }

    public String getTitle() {
        return title;
    }

    /** The live stack in the slot, or null. */
    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    /** Stores a copy, as a server does; null or air empties the slot. */
    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setContents(ItemStack[] items) {
        for (int slot = 0; slot < contents.length; slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    /**
     * Fills similar stacks up to the stack size, then empty slots. Returns what did not fit, keyed by
     * the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                    ItemStack present = contents[slot];
                    if (pass == 0 ? present == null || !present.isSimilar(item) : present != null) {
                        continue;
                    }
                    if (present == null) {
                        present = item.clone();
                        present.setAmount(0);
                        contents[slot] = present;
                    }
                    int moved = Math.min(remaining, item.getMaxStackSize() - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }
}
