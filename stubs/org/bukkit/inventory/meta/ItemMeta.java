// Stand-in for the server: the lore of an item; lists go in and out as copies.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Lore only; Bukkit's ItemMeta, an interface, holds more.
 */
public class ItemMeta {

    private List<String> lore;

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<String>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<String>(lore);
    }
}
