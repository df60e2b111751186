// Stand-in for the Paper API enum org.bukkit.Particle: a few common particles.
package org.bukkit;

public enum Particle { HAPPY_VILLAGER, TOTEM_OF_UNDYING, COMPOSTER }
