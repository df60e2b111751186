/*
 * Reads config.yml through the plugin into typed fields and small collections, filling in a
 * default for every missing key, and hands them out through plain getters. The constructor and
 * reload() both run load(), which clears and refills the workstation map, the allowed-profession
 * set and the message map so that entries removed from the file disappear. Names of materials and
 * professions are parsed with a logged warning for each one that is not recognised. Texture
 * lookups read the stored FileConfiguration at call time instead of a copied field.
 */
package com.galvitec.villagerblocks.bukkit.config;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.util.VillagerProfessionUtil;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Villager;

/**
 * Typed view of config.yml. reload() rereads the file into this same object, because HeadUtil
 * keeps a reference to it.
 */
public class ConfigManager {

    /**
     * Source of the FileConfiguration and of the logger used for parse warnings.
     */
    private final SteadfastVillagersPlugin plugin;

    private String dbType;
    private String dbHost;
    private int dbPort;
    private String dbDatabase;
    private String dbUsername;
    private String dbPassword;
    private String tablePrefix;

    private int cooldownTicks;
    private int activationRange;
    private int outputBufferSize;
    private String tradeLockMode;
    private int restockIntervalTicks;
    private boolean requireWorkstation;
    /**
     * EnumMap keyed by profession; a profession is present only when both its key and its material
     * name parsed.
     */
    private final Map<Villager.Profession, Material> workstations = new EnumMap<>(Villager.Profession.class);

    private boolean xpEnabled;
    private int maxStoredXp;
    private boolean allowMending;
    private boolean levelingEnabled;
    private double xpMultiplier;
    private boolean playLevelUpEffects;
    private boolean particlesEnabled;
    private String particleType;

    private boolean discountEnabled;
    private boolean heroOfVillageEnabled;
    private double maxDiscountPercent;

    private Material conversionItem;
    /**
     * Filled from conversion.allowed-professions; names that do not parse are left out, so a list
     * where every name is unknown gives an empty set.
     */
    private final Set<Villager.Profession> allowedProfessions = EnumSet.noneOf(Villager.Profession.class);
    private int minConversionLevel;
    private boolean consumeItem;
    private boolean preserveCustomName;
    private boolean requireSilkTouch;
    private boolean hopperEnabled;

    /**
     * Kept so the getProfessionTexture overloads can read keys under textures that load() never
     * copies into fields.
     */
    private FileConfiguration config;
    /**
     * Every key directly under the messages section, mapped to its text.
     */
    private final Map<String, String> messages = new HashMap<>();

    public ConfigManager(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
        // Loaded at once so every getter has a value from the first call.
        load();
    }

    /**
     * Reread config.yml from disk into this object.
     */
    public void reload() {
        // The file must be reread first, because load() takes whatever getConfig() returns;
        // calling load() alone would keep the old values.
        plugin.reloadConfig();
        load();
    }

    private void load() {
        // Replacing this reference is what makes the texture lookups follow a reload.
        config = plugin.getConfig();

        dbType = config.getString("database.type", "sqlite");
        dbHost = config.getString("database.host", "localhost");
        dbPort = config.getInt("database.port", 3306);
        dbDatabase = config.getString("database.database", "steadfastvillagers");
        dbUsername = config.getString("database.username", "root");
        dbPassword = config.getString("database.password", "");
        tablePrefix = config.getString("database.table-prefix", "sv_");

        cooldownTicks = config.getInt("trading.cooldown-ticks", 40);
        activationRange = config.getInt("trading.activation-range", 64);
        outputBufferSize = config.getInt("trading.output-buffer-size", 27);
        // Upper-cased with Locale.ROOT so "vanilla" in the file compares equal to "VANILLA" under
        // any server locale.
        tradeLockMode = config.getString("trading.trade-lock-mode", "NONE").toUpperCase(Locale.ROOT);
        restockIntervalTicks = config.getInt("trading.restock-interval-ticks", 24000);
        requireWorkstation = config.getBoolean("trading.require-workstation", false);
        // Cleared before refilling, because the same map object is reused across reloads.
        workstations.clear();
        ConfigurationSection stations = config.getConfigurationSection("trading.workstations");
        if (stations != null) {
            for (String key : stations.getKeys(false)) {
                Villager.Profession profession = parseProfession(key);
                // A value that names no Material logs a warning and yields null, and the pair is
                // then skipped.
                Material material = parseMaterial(stations.getString(key, ""));
                if (profession != null && material != null) {
                    workstations.put(profession, material);
                }
            }
        }

        xpEnabled = config.getBoolean("xp.enabled", true);
        maxStoredXp = config.getInt("xp.max-stored", 1000);
        allowMending = config.getBoolean("xp.allow-mending", true);
        levelingEnabled = config.getBoolean("leveling.enabled", true);
        xpMultiplier = config.getDouble("leveling.xp-multiplier", 1.0);
        playLevelUpEffects = config.getBoolean("leveling.level-up-effects", true);
        particlesEnabled = config.getBoolean("particles.enabled", true);
        particleType = config.getString("particles.type", "HAPPY_VILLAGER");

        discountEnabled = config.getBoolean("discounts.enabled", true);
        heroOfVillageEnabled = config.getBoolean("discounts.hero-of-the-village", true);
        maxDiscountPercent = config.getDouble("discounts.max-discount", 0.5);

        Material item = parseMaterial(config.getString("conversion.item", "EMERALD_BLOCK"));
        // An unknown conversion item falls back to EMERALD_BLOCK, so getConversionItem() never
        // returns null.
        conversionItem = item != null ? item : Material.EMERALD_BLOCK;
        // Cleared for the same reason as workstations, since getAllowedProfessions() returns this
        // same set.
        allowedProfessions.clear();
        for (String name : config.getStringList("conversion.allowed-professions")) {
            Villager.Profession profession = parseProfession(name);
            if (profession != null) {
                allowedProfessions.add(profession);
            }
        }
        minConversionLevel = config.getInt("conversion.min-level", 1);
        consumeItem = config.getBoolean("conversion.consume-item", true);
        preserveCustomName = config.getBoolean("conversion.preserve-custom-name", true);
        requireSilkTouch = config.getBoolean("breaking.require-silk-touch", false);
        hopperEnabled = config.getBoolean("hoppers.enabled", true);

        messages.clear();
        ConfigurationSection section = config.getConfigurationSection("messages");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Falls back to the key itself when the entry has no string value, such as a
                // nested section.
                messages.put(key, section.getString(key, key));
            }
        }
    }

    /**
     * Upper-cases the name before calling valueOf, so "composter" resolves to COMPOSTER. An
     * unknown name logs a warning and returns null, and each caller either skips the entry or uses
     * a default.
     */
    private Material parseMaterial(String name) {
        try {
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown material in config.yml: " + name);
            return null;
        }
    }

    /**
     * Resolves the name through VillagerProfessionUtil and logs a warning when it finds nothing,
     * so callers only need to check for null.
     */
    private Villager.Profession parseProfession(String name) {
        Villager.Profession profession = VillagerProfessionUtil.getProfessionByName(name).orElse(null);
        if (profession == null) {
            plugin.getLogger().warning("Unknown profession in config.yml: " + name);
        }
        return profession;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDbHost() {
        return dbHost;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbDatabase() {
        return dbDatabase;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    public int getCooldownTicks() {
        return cooldownTicks;
    }

    public int getActivationRange() {
        return activationRange;
    }

    public int getOutputBufferSize() {
        return outputBufferSize;
    }

    public String getTradeLockMode() {
        return tradeLockMode;
    }

    public int getRestockIntervalTicks() {
        return restockIntervalTicks;
    }

    public boolean isRequireWorkstation() {
        return requireWorkstation;
    }

    /**
     * The workstation a profession needs, or null when it needs none.
     */
    public Material getWorkstationFor(Villager.Profession profession) {
        // Also null for a profession whose workstation entry was rejected while loading.
        return workstations.get(profession);
    }

    public boolean isXpEnabled() {
        return xpEnabled;
    }

    public int getMaxStoredXp() {
        return maxStoredXp;
    }

    public boolean isAllowMending() {
        return allowMending;
    }

    public boolean isLevelingEnabled() {
        return levelingEnabled;
    }

    public double getXpMultiplier() {
        return xpMultiplier;
    }

    public boolean isPlayLevelUpEffects() {
        return playLevelUpEffects;
    }

    public boolean isParticlesEnabled() {
        return particlesEnabled;
    }

    public String getParticleType() {
        return particleType;
    }

    public boolean isDiscountEnabled() {
        return discountEnabled;
    }

    public boolean isHeroOfVillageEnabled() {
        return heroOfVillageEnabled;
    }

    /**
     * The highest total discount, as a fraction (0.5 is half price).
     */
    public double getMaxDiscountPercent() {
        return maxDiscountPercent;
    }

    public Material getConversionItem() {
        return conversionItem;
    }

    public Set<Villager.Profession> getAllowedProfessions() {
        // Returns the live set, so a caller that keeps it sees the contents load() puts in after a
        // reload.
        return allowedProfessions;
    }

    public int getMinConversionLevel() {
        return minConversionLevel;
    }

    public boolean isConsumeItem() {
        return consumeItem;
    }

    public boolean isPreserveCustomName() {
        return preserveCustomName;
    }

    public boolean isRequireSilkTouch() {
        return requireSilkTouch;
    }

    public boolean isHopperEnabled() {
        return hopperEnabled;
    }

    /**
     * The skin URL of a profession's head: its own entry under textures, else the default one.
     */
    public String getProfessionTexture(Villager.Profession profession) {
        // Tries textures.<PROFESSION>.normal first, then textures.default. For FARMER with no
        // normal entry, the default URL is used.
        return config.getString("textures." + profession.name() + ".normal",
                config.getString("textures.default", ""));
    }

    /**
     * The skin URL of a profession's head in an indicator state (normal, output_full, restocking,
     * input_empty); a state with no entry shows the normal head.
     */
    public String getProfessionTexture(Villager.Profession profession, String state) {
        // For FARMER with state "restocking" and no such entry, this falls through to the
        // one-argument lookup, which tries FARMER's normal skin and then the default.
        return config.getString("textures." + profession.name() + "." + state, getProfessionTexture(profession));
    }

    /**
     * A message from config.yml; a key with no text gives the key itself.
     */
    public String getMessage(String key) {
        // Also used for keys that are missing from the file entirely, because getOrDefault returns
        // the key.
        return messages.getOrDefault(key, key);
    }
}
