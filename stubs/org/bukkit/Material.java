// Stand-in for the server: the materials config.yml, the tests and the console use.
package org.bukkit;

/**
 * Far fewer constants than Bukkit's; EMERALD_ORE, for one, is absent here.
 */
public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, LOG, COAL_ORE, IRON_ORE, DIAMOND_ORE, COAL, DIAMOND,
    WOOD_SPADE(59), WOOD_PICKAXE(59), WOOD_AXE(59),
    STONE_SPADE(131), STONE_PICKAXE(131), STONE_AXE(131),
    IRON_SPADE(250), IRON_PICKAXE(250), IRON_AXE(250),
    GOLD_SPADE(32), GOLD_PICKAXE(32), GOLD_AXE(32),
    DIAMOND_SPADE(1561), DIAMOND_PICKAXE(1561), DIAMOND_AXE(1561), DIAMOND_SWORD(1561);

    private final short maxDurability;

    Material() {
        this(0);
    }

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    // 0 for anything that is not a tool or weapon.
    public short getMaxDurability() {
        return maxDurability;
    }
}
