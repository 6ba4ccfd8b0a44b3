// Stand-in for the server: a player's slots and the held one.
package org.bukkit.inventory;

public class PlayerInventory {

    private final ItemStack[] items = new ItemStack[36];
    private int heldItemSlot;

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        // Unchecked; Bukkit accepts only hotbar slots 0–8.
        heldItemSlot = slot;
    }
}
