package com.galvitec.villagerblocks.bukkit.model;

/**
 * Represents a villager's progression level with XP-based progression.
 *
 * Level progression is based on total XP accumulated:
 * - Novice (Level 1): 0 XP - starting level
 * - Apprentice (Level 2): 10 XP - first progression
 * - Journeyman (Level 3): 70 XP (10 + 60)
 * - Expert (Level 4): 150 XP (70 + 80)
 * - Master (Level 5): 250 XP (150 + 100) - maximum level
 *
 * Each level unlocks progressively better trades.
 */
public enum VillagerLevel {
    /** Starting level - basic trades available */
    NOVICE(1, 0, 10),

    /** First tier - better trades unlock */
    APPRENTICE(2, 10, 60),

    /** Second tier - intermediate trades unlock */
    JOURNEYMAN(3, 70, 80),

    /** Third tier - expert trades unlock */
    EXPERT(4, 150, 100),

    /** Maximum level - premium trades unlock */
    MASTER(5, 250, 0);

    private final int level;
    private final int cumulativeXpRequired;
    /**
     * Each level's cumulative XP plus its xpToNextLevel equals the next level's cumulative XP,
     * e.g. 70 + 80 = 150.
     */
    private final int xpToNextLevel;

    VillagerLevel(int level, int cumulativeXpRequired, int xpToNextLevel) {
        this.level = level;
        this.cumulativeXpRequired = cumulativeXpRequired;
        this.xpToNextLevel = xpToNextLevel;
    }

    /**
     * Get the numeric level value.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Get cumulative XP required to reach this level.
     */
    public int getCumulativeXpRequired() {
        return cumulativeXpRequired;
    }

    /**
     * Get XP needed to advance to the next level.
     */
    public int getXpToNextLevel() {
        return xpToNextLevel;
    }

    /**
     * Get VillagerLevel from numeric level.
     */
    public static VillagerLevel fromLevel(int level) {
        return switch (level) {
            case 1 -> NOVICE;
            case 2 -> APPRENTICE;
            case 3 -> JOURNEYMAN;
            case 4 -> EXPERT;
            case 5 -> MASTER;
            // Out-of-range input is clamped and never returns null: fromLevel(0) and fromLevel(-3)
            // give NOVICE, fromLevel(9) gives MASTER.
            default -> level < 1 ? NOVICE : MASTER;
        };
    }

    /**
     * Get XP required for the next level from current level.
     */
    public static int getXpForNextLevel(int currentLevel) {
        // Because of clamping, any level of 5 or above yields MASTER's 0.
        return fromLevel(currentLevel).getXpToNextLevel();
    }

    /**
     * Get level name by numeric value.
     */
    public static String getName(int level) {
        return fromLevel(level).getDisplayName();
    }

    /**
     * Get display name for this level (capitalized).
     */
    public String getDisplayName() {
        String name = name().toLowerCase();
        // Example: JOURNEYMAN becomes "Journeyman".
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * Get the next level in progression.
     */
    public VillagerLevel getNextLevel() {
        return switch (this) {
            case NOVICE -> APPRENTICE;
            case APPRENTICE -> JOURNEYMAN;
            case JOURNEYMAN -> EXPERT;
            case EXPERT -> MASTER;
            // MASTER has no successor, so callers must check canLevelUp() before using the result.
            case MASTER -> null; // No next level
        };
    }

    /**
     * Check if this level requires more XP to advance.
     */
    public boolean canLevelUp() {
        return this != MASTER;
    }

    /**
     * Check if current level can advance to next.
     */
    public static boolean canLevelUp(int level) {
        // Not clamped like fromLevel: 0 and negative values also report true.
        return level < 5;
    }
}
