// Stand-in for the Paper API enum org.bukkit.potion.PotionType: common base potion types.
package org.bukkit.potion;

public enum PotionType { HEALING, STRONG_HEALING }
