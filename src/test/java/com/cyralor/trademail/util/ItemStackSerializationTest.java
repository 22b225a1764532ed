/*
 * Checks the YAML round trip of item lists with ItemStackSerialization and its handling of empty,
 * blank and broken input, along with InventoryUtil.paymentMatches, all without a server.
 */
package com.cyralor.trademail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ItemStackSerializationTest {

    private static ItemStack stack(Material material, int amount) {
        return new ItemStack(material, amount);
    }

    @Test
    void listRoundTripKeepsOrderAmountsAndMeta() {
        ItemStack named = stack(Material.DIAMOND_SWORD, 1);
        ItemMeta meta = named.getItemMeta();
        meta.displayName(Component.text("Blade", NamedTextColor.RED));
        meta.lore(List.of(Component.text("sharp")));
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        named.setItemMeta(meta);
        List<ItemStack> items = new ArrayList<>();
        // Stone amounts 1 to 11 make each stack distinct; index 3 then becomes null and index 10
        // the named sword.
        for (int index = 0; index < 11; index++) {
            items.add(stack(Material.STONE, index + 1));
        }
        items.set(3, null);
        items.set(10, named);

        // Null entries are dropped, so the expected list is the input without index 3; order,
        // amounts, name, lore and flag all survive.
        List<ItemStack> restored = ItemStackSerialization.deserializeList(ItemStackSerialization.serializeList(items));

        List<ItemStack> expected = new ArrayList<>(items);
        expected.remove(3);
        assertEquals(expected, restored);
    }

    @Test
    void emptyAndInvalidTextAreHandled() {
        // An empty list serializes to null, and AIR is dropped, so a list of only AIR reads back
        // empty.
        assertEquals(null, ItemStackSerialization.serializeList(List.of()));
        assertEquals(List.of(), ItemStackSerialization.deserializeList(ItemStackSerialization.serializeList(List.of(stack(Material.AIR, 1)))));
        // Blank text reads as an empty list; malformed YAML fails with IllegalStateException.
        assertEquals(List.of(), ItemStackSerialization.deserializeList(" "));
        assertThrows(IllegalStateException.class, () -> ItemStackSerialization.deserializeList("items: [unclosed"));
    }

    @Test
    void paymentMatchesIgnoresOrderButNotStackSplits() {
        List<ItemStack> requested = List.of(stack(Material.EMERALD, 64), stack(Material.DIAMOND, 3));

        assertTrue(InventoryUtil.paymentMatches(requested, List.of(stack(Material.DIAMOND, 3), stack(Material.EMERALD, 64))));
        // Stacks are compared whole, ignoring order, so 32 + 32 emeralds do not match one stack of
        // 64, and neither does 63.
        assertFalse(InventoryUtil.paymentMatches(requested,
                List.of(stack(Material.DIAMOND, 3), stack(Material.EMERALD, 32), stack(Material.EMERALD, 32))));
        assertFalse(InventoryUtil.paymentMatches(requested, List.of(stack(Material.DIAMOND, 3), stack(Material.EMERALD, 63))));
    }
}
