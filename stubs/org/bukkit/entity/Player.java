// Stand-in for the Paper server API: a player. A class here rather than an interface; its messages go
// to the chat sink the server gives it, and its drops to its world.
package org.bukkit.entity;

import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final UUID uuid;
    private final String name;
    private final World world;
    private final Consumer<Component> chat;
    private final PlayerInventory inventory = new PlayerInventory(this);
    /** With no chest open, the open view is the player's own crafting grid, as on a server. */
    private final InventoryView ownView = new InventoryView(new Inventory(this, 5, "Crafting"), this);
    private InventoryView openView = ownView;
    private ItemStack cursor;
    private boolean op;
    private boolean online;

    public Player(UUID uuid, String name, World world, Consumer<Component> chat) {
        this.uuid = uuid;
        this.name = name;
        this.world = world;
        this.chat = chat;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A permission nobody declares otherwise defaults to operators, as trademail.admin does. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        chat.accept(Component.text(message));
    }

    @Override
    public void sendMessage(Component message) {
        chat.accept(message);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world);
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Opening a chest over another one closes the old one first, firing its close event. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, this);
        return openView;
    }

    /** The item on the cursor goes back to the inventory, or to the ground when it does not fit. */
    public void closeInventory() {
        if (openView == ownView) {
            return;
        }
        InventoryView closing = openView;
        openView = ownView;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(left -> world.dropItemNaturally(getLocation(), left));
            cursor = null;
        }
    }
}
