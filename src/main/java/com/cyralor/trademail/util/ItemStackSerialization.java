/*
 * Converts lists of item stacks to and from a YAML string, storing them under an items section
 * keyed by list index. Serialization skips null and air entries but keeps their original indices
 * as keys. Deserialization sorts those keys back into order before reading each stack.
 */
package com.cyralor.trademail.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class ItemStackSerialization {

    private ItemStackSerialization() {
    }

    @Nullable
    public static String serializeList(List<ItemStack> itemStacks) {
        // Null or empty input yields null rather than a string, while a list holding only air
        // still produces a YAML string, just without an items section.
        if (itemStacks == null || itemStacks.isEmpty()) {
            return null;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        for (int index = 0; index < itemStacks.size(); index++) {
            ItemStack itemStack = itemStacks.get(index);
            if (itemStack == null || itemStack.getType().isAir()) {
                continue;
            }
            // Keys keep the source index, so [air, sword] stores the sword under items.1.
            yaml.set("items." + index, itemStack.clone());
        }

        return yaml.saveToString();
    }

    public static List<ItemStack> deserializeList(@Nullable String yamlString) {
        if (yamlString == null || yamlString.isBlank()) {
            return List.of();
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(yamlString);
        } catch (InvalidConfigurationException exception) {
            // Malformed YAML surfaces as an unchecked IllegalStateException carrying the parse
            // error.
            throw new IllegalStateException("Failed to deserialize stored items.", exception);
        }

        ConfigurationSection section = yaml.getConfigurationSection("items");
        if (section == null) {
            return List.of();
        }

        // Restore the original order: numeric keys by value, anything else alphabetically.
        List<String> keys = new ArrayList<>(section.getKeys(false));
        keys.sort((left, right) -> {
            try {
                // Parsing matters because string order would put "10" before "2", while numeric
                // comparison restores 2, then 10.
                return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
            } catch (NumberFormatException ignored) {
                return left.compareToIgnoreCase(right);
            }
        });

        List<ItemStack> items = new ArrayList<>();
        for (String key : keys) {
            ItemStack itemStack = section.getItemStack(key);
            if (itemStack != null && !itemStack.getType().isAir()) {
                items.add(itemStack.clone());
            }
        }
        // Null and air entries read back are dropped, and the returned list cannot be modified.
        return List.copyOf(items);
    }
}
