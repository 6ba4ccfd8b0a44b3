// Stand-in for the server: a place in a world.
package org.bukkit;

public class Location {

    private final World world;

    /**
     * Bukkit's Location also takes coordinates; this one has none.
     */
    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
