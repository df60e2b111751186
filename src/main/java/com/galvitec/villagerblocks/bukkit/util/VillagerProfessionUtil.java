package com.galvitec.villagerblocks.bukkit.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.Villager;

/**
 * Utility class for villager profession operations.
 *
 * Provides static methods to access professions and types
 * by their string names.
 */
public final class VillagerProfessionUtil {

    /**
     * Prevents instantiation; only static members are used.
     */
    private VillagerProfessionUtil() {
        // Utility class
    }

    /**
     * Get a profession by its string name.
     *
     * @param name The profession name without namespace (e.g., "nitwit", "butcher")
     * @return The profession if found, empty otherwise
     */
    public static Optional<Villager.Profession> getProfessionByName(String name) {
        try {
            // The name is upper-cased first, so "butcher" and "Butcher" both match. A null name
            // throws NullPointerException, which is not caught.
            return Optional.of(Villager.Profession.valueOf(name.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Get the string name of a profession.
     *
     * @param profession The profession
     * @return The profession name (e.g., "NITWIT", "BUTCHER")
     */
    public static String getName(Villager.Profession profession) {
        // Returns the upper-case constant name, which getProfessionByName accepts back.
        return profession.name();
    }

    /**
     * Get all professions.
     *
     * @return Collection of all professions
     */
    public static Collection<Villager.Profession> getAllProfessions() {
        // The list is fixed-size and backed by the values array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(Villager.Profession.values());
    }

    /**
     * Get a villager type by its string name.
     *
     * @param name The type name (e.g., "plains", "taiga")
     * @return The type if found, empty otherwise
     */
    public static Optional<Villager.Type> getTypeByName(String name) {
        try {
            // Same matching rules as getProfessionByName, and a null name also throws.
            return Optional.of(Villager.Type.valueOf(name.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Get the string name of a villager type.
     *
     * @param type The villager type
     * @return The type name (e.g., "PLAINS", "TAIGA")
     */
    public static String getName(Villager.Type type) {
        return type.name();
    }

    /**
     * Get the default villager type.
     *
     * @return The default type (PLAINS)
     */
    public static Villager.Type getDefaultType() {
        // PLAINS is returned when no type is chosen.
        return Villager.Type.PLAINS;
    }

    /**
     * Get a human-readable display name for a profession.
     * Converts uppercase enum name to title case.
     *
     * @param profession The profession
     * @return Title case name (e.g., "Nitwit", "Butcher")
     */
    public static String getDisplayName(Villager.Profession profession) {
        // Lower-cases everything, then upper-cases the first letter and each letter after an
        // underscore, which becomes a space. For example "NITWIT" becomes "Nitwit" and "SOME_NAME"
        // becomes "Some Name".
        String name = profession.name().toLowerCase();
        StringBuilder result = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                result.append(' ');
                capitalizeNext = true;
            } else if (capitalizeNext) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
