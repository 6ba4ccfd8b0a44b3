// Stand-in for the server: a player with an inventory.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online = true;

    public Player(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Bukkit's Player has no setOnline; here it acts out joining and quitting.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    // The stack in the held slot, null when that slot is empty.
    public ItemStack getItemInHand() {
        return inventory.getItem(inventory.getHeldItemSlot());
    }
}
