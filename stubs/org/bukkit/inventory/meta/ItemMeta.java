// Stand-in for the Paper server API: an item's display name, lore and flags, with Paper's Adventure
// members. Names and lore lines are saved as Adventure's JSON text.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.inventory.ItemFlag;

/**
 * A class here, unlike Paper's interface, holding only a display name, lore lines and flags. Two
 * metas are equal when all three match. Clone copies the flag set but shares the name and the lore
 * list, which lore(...) stores as an unmodifiable copy.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public void lore(List<Component> lines) {
        lore = lines == null ? null : List.copyOf(lines);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta
                && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore)
                && flags.equals(meta.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        if (displayName != null) {
            values.put("display-name", GsonComponentSerializer.gson().serialize(displayName));
        }
        if (lore != null) {
            values.put("lore", lore.stream().map(GsonComponentSerializer.gson()::serialize).toList());
        }
        if (!flags.isEmpty()) {
            values.put("flags", flags.stream().map(ItemFlag::name).toList());
        }
        return values;
    }

    public static ItemMeta deserialize(Map<String, Object> values) {
        ItemMeta meta = new ItemMeta();
        if (values.get("display-name") instanceof String name) {
            meta.displayName(GsonComponentSerializer.gson().deserialize(name));
        }
        if (values.get("lore") instanceof List<?> lines) {
            List<Component> lore = new ArrayList<>();
            for (Object line : lines) {
                lore.add(GsonComponentSerializer.gson().deserialize((String) line));
            }
            meta.lore(lore);
        }
        if (values.get("flags") instanceof List<?> names) {
            for (Object name : names) {
                meta.flags.add(ItemFlag.valueOf((String) name));
            }
        }
        return meta;
    }
}
