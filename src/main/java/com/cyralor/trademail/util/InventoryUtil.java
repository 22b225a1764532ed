/*
 * Moves item stacks between inventories, lists and players, handing out and storing clones so
 * callers do not share stack objects with a live inventory. Slot helpers read and rewrite a fixed
 * set of slots. Raw-slot checks test slot numbers against the top inventory size or an allowed
 * set. The give methods add items to a player's inventory, optionally after a fit simulation.
 * Payment comparison turns each item into its serialized string and compares the sorted strings.
 */
package com.cyralor.trademail.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class InventoryUtil {

    private InventoryUtil() {
    }

    /**
     * Empty and air slots are skipped, so the result is compacted: items from slots 3 and 7, with
     * slot 5 empty, come back at indices 0 and 1, and the list cannot be modified.
     */
    public static List<ItemStack> getSlotItems(Inventory inventory, int[] slots) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : slots) {
            ItemStack itemStack = inventory.getItem(slot);
            if (itemStack != null && !itemStack.getType().isAir()) {
                items.add(itemStack.clone());
            }
        }
        return List.copyOf(items);
    }

    /**
     * Every listed slot is cleared first, then items fill the slots in list order. Items past
     * slots.length are ignored, and a null or air entry still uses up its slot, leaving it empty.
     */
    public static void setSlotItems(Inventory inventory, int[] slots, List<ItemStack> items) {
        for (int slot : slots) {
            inventory.setItem(slot, null);
        }
        if (items == null) {
            return;
        }
        for (int index = 0; index < Math.min(slots.length, items.size()); index++) {
            ItemStack itemStack = items.get(index);
            if (itemStack != null && !itemStack.getType().isAir()) {
                inventory.setItem(slots[index], itemStack.clone());
            }
        }
    }

    /**
     * Raw slot numbers below the top inventory's size belong to the top inventory, so with a
     * 27-slot top inventory, 26 counts and 27 does not.
     */
    public static boolean isAnyTopSlot(Collection<Integer> rawSlots, int inventorySize) {
        for (int rawSlot : rawSlots) {
            if (rawSlot >= 0 && rawSlot < inventorySize) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAny(Collection<Integer> rawSlots, int[] allowedSlots) {
        for (int rawSlot : rawSlots) {
            for (int allowedSlot : allowedSlots) {
                if (rawSlot == allowedSlot) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAllowedSlot(int slot, int[] allowedSlots) {
        for (int allowedSlot : allowedSlots) {
            if (slot == allowedSlot) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasItems(List<ItemStack> items) {
        return items != null && items.stream().anyMatch(item -> item != null && !item.getType().isAir());
    }

    public static boolean canFitAll(Player player, List<ItemStack> items) {
        if (!hasItems(items)) {
            return true;
        }
        // Try the items on a copy of the player's storage so the real inventory is untouched.
        Inventory simulation = Bukkit.createInventory(null, 36);
        simulation.setContents(player.getInventory().getStorageContents().clone());
        // addItem returns the stacks it could not place, so an empty map means every stack found
        // room.
        return simulation.addItem(cloneItems(items).toArray(ItemStack[]::new)).isEmpty();
    }

    public static void giveAll(Player player, List<ItemStack> items) {
        if (!hasItems(items)) {
            return;
        }
        player.getInventory().addItem(cloneItems(items).toArray(ItemStack[]::new));
    }

    public static void giveOrDrop(Player player, List<ItemStack> items) {
        if (!hasItems(items)) {
            return;
        }

        // Whatever addItem cannot place is dropped at the player's location instead of being
        // discarded.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(cloneItems(items).toArray(ItemStack[]::new));
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Stack order does not matter, but stack splits do: each stack is serialized with its amount,
     * so one stack of 2 does not match two stacks of 1.
     */
    public static boolean paymentMatches(List<ItemStack> requested, List<ItemStack> provided) {
        return canonicalKeys(requested).equals(canonicalKeys(provided));
    }

    public static List<ItemStack> cloneItems(List<ItemStack> items) {
        if (items == null) {
            return List.of();
        }
        return items.stream()
                .filter(item -> item != null && !item.getType().isAir())
                .map(ItemStack::clone)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private static List<String> canonicalKeys(List<ItemStack> items) {
        return cloneItems(items).stream()
                .map(InventoryUtil::serializeSingle)
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    private static String serializeSingle(ItemStack itemStack) {
        return ItemStackSerialization.serializeList(List.of(itemStack));
    }
}
