// Stand-in for the server: a block in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * A class here; Bukkit's Block is an interface.
 */
public class Block {

    private final Material type;
    private final byte data;
    private final World world;

    public Block(Material type, byte data, World world) {
        this.type = type;
        this.data = data;
        this.world = world;
    }

    public Material getType() {
        return type;
    }

    public byte getData() {
        return data;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world);
    }
}
