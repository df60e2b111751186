// Stand-in for the Paper API enum org.bukkit.Material: the materials SteadfastVillagers and its trades use.
package org.bukkit;

/**
 * Only these constants exist, so Material.valueOf on any other material name throws here, while
 * Paper's full enum resolves it.
 */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, OAK_LOG, BARRIER, CHEST, HOPPER, RED_CONCRETE, EMERALD_BLOCK, DIAMOND_BLOCK,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    // profession workstations
    BLAST_FURNACE, SMOKER, CARTOGRAPHY_TABLE, BREWING_STAND, COMPOSTER, BARREL, FLETCHING_TABLE, CAULDRON, LECTERN,
    STONECUTTER, LOOM, SMITHING_TABLE, GRINDSTONE,
    // trade goods
    EMERALD, WHEAT, BREAD, ARROW, PAPER, BOOK, EXPERIENCE_BOTTLE, FIREWORK_ROCKET, CHEST_MINECART(1), VILLAGER_SPAWN_EGG,
    PLAYER_HEAD, ENCHANTED_BOOK(1), POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), TIPPED_ARROW,
    SHEARS(1, 238), DIAMOND_SWORD(1, 1561), DIAMOND_PICKAXE(1, 1561);

    private final int maxStack;
    private final short maxDurability;

    Material() { this(64, 0); }
    Material(int maxStack) { this(maxStack, 0); }
    Material(int maxStack, int maxDurability) { this.maxStack = maxStack; this.maxDurability = (short) maxDurability; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public short getMaxDurability() { return maxDurability; }
    public int getMaxStackSize() { return maxStack; }
}
