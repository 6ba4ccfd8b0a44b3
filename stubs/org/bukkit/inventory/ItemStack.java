// Stand-in for the server: a stack of items; its meta is handed out and taken in as copies.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * No equals here, so stacks compare by identity; Bukkit's compares type, amount, durability and
 * meta.
 */
public class ItemStack {

    private final Material type;
    private int amount;
    private final short durability;
    private ItemMeta meta;

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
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

    public short getDurability() {
        return durability;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    // A copy of the meta, or a new empty one when the stack has none.
    public ItemMeta getItemMeta() {
        return copy(meta);
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = copy(meta);
    }

    private static ItemMeta copy(ItemMeta meta) {
        ItemMeta copy = new ItemMeta();
        if(meta != null) copy.setLore(meta.getLore());
        return copy;
    }
}
