// Stand-in for the Paper server API: a stack of one item type with optional meta, saved to YAML as
// a map in a fixed key order, so equal stacks give equal text.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    /** The type key that marks a serialized stack in YAML. */
    public static final String SERIALIZED_TYPE = "org.bukkit.inventory.ItemStack";

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta; changes count only once set back. */
    public ItemMeta getItemMeta() {
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta newMeta) {
        meta = newMeta == null || newMeta.isEmpty() ? null : newMeta.clone();
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("==", SERIALIZED_TYPE);
        values.put("type", type.name());
        values.put("amount", amount);
        if (meta != null) {
            values.put("meta", meta.serialize());
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> values) {
        ItemStack stack = new ItemStack(
                Material.valueOf((String) values.get("type")), ((Number) values.get("amount")).intValue());
        if (values.get("meta") instanceof Map<?, ?> meta) {
            stack.setItemMeta(ItemMeta.deserialize((Map<String, Object>) meta));
        }
        return stack;
    }
}
