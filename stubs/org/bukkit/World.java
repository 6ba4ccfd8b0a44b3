// Stand-in for the server: a world, where dropped items are printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Only prints; Bukkit's spawns and returns an Item.
     */
    public void dropItem(Location location, ItemStack item) {
        System.out.println("Dropped " + item.getAmount() + " " + item.getType() + (item.getDurability() == 0 ? "" : ";" + item.getDurability()) + " in " + location.getWorld().getName());
    }
}
