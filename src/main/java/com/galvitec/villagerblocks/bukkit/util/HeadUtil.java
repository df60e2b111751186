/*
 * Builds and reads the player-head items that carry a captured villager. Each
 * createVillagerBlockItem overload writes a green display name, a lore summary of level, discount
 * and at most eight trades, and a set of namespaced persistent-data entries, then skins the head
 * with a profession texture. extractData reads those entries back into a VillagerBlockData and
 * fills defaults for any key an item lacks; isVillagerBlockItem gates it on the profession key
 * alone. Display heads for the indicator states use the same texture path with a state name. init
 * should run before any item is built, because every texture lookup here falls back to one fixed
 * skin while the config field is null.
 */
package com.galvitec.villagerblocks.bukkit.util;

import com.galvitec.villagerblocks.bukkit.config.ConfigManager;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;
import com.galvitec.villagerblocks.bukkit.storage.ItemSerializer;
import com.galvitec.villagerblocks.bukkit.storage.TradeSerializer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Utility class for creating and managing head items.
 */
public class HeadUtil {
    
    // Config and tint service - will be set during plugin initialization
    private static ConfigManager configManager;
    private static TextureTintService tintService;
    
    /**
     * Initialize the HeadUtil with required services.
     */
    public static void init(ConfigManager config, TextureTintService tint) {
        // Both fields are static, so the latest call applies to every later item. Until this runs,
        // configManager stays null and applyProfessionTexture, applyStateTexture and getTextureUrl
        // all use their built-in fallback skin.
        configManager = config;
        tintService = tint;
    }
    
    // Persistent Data Container keys
    private static final NamespacedKey KEY_PROFESSION = new NamespacedKey("villagerblocks", "profession");
    /**
     * Written only when a custom name is given, so extractData gets null for unnamed blocks.
     */
    private static final NamespacedKey KEY_CUSTOM_NAME = new NamespacedKey("villagerblocks", "custom_name");
    private static final NamespacedKey KEY_TRADES = new NamespacedKey("villagerblocks", "trades");
    private static final NamespacedKey KEY_OWNER = new NamespacedKey("villagerblocks", "owner");
    /**
     * Holds a fraction rather than a percentage: the lore multiplies it by 100, so 0.2 shows as
     * 20%.
     */
    private static final NamespacedKey KEY_DISCOUNT = new NamespacedKey("villagerblocks", "discount");
    /**
     * When this key is absent, extractData treats the block as level 5.
     */
    private static final NamespacedKey KEY_LEVEL = new NamespacedKey("villagerblocks", "level");
    private static final NamespacedKey KEY_TYPE = new NamespacedKey("villagerblocks", "villager_type");
    /**
     * Only the VillagerBlock overload writes this key, and only for a non-air workstation.
     */
    private static final NamespacedKey KEY_WORKSTATION = new NamespacedKey("villagerblocks", "workstation");
    /**
     * Stored as LONG. Only the VillagerBlock overload writes it; extractData reads 0 when it is
     * missing.
     */
    private static final NamespacedKey KEY_TRADES_COMPLETED = new NamespacedKey("villagerblocks", "trades_completed");
    /**
     * The level-based creator resets this to 0 and the deprecated creator never writes it, so both
     * read back as 0.
     */
    private static final NamespacedKey KEY_VILLAGER_XP = new NamespacedKey("villagerblocks", "villager_xp");
    
    /**
     * Create a villager block item from StoredTrade list (level-based system).
     */
    public static ItemStack createVillagerBlockItem(Villager.Profession profession, String customName, UUID owner, 
            List<StoredTrade> trades, double discountPercent, int villagerLevel, Villager.Type villagerType) {
        // Builds the item in four steps: name, lore from the given trades, persistent data,
        // texture. The level decides which trades count as unlocked.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        // With no meta, a bare head is returned that carries no persistent data, so
        // isVillagerBlockItem reports false for it.
        if (meta == null) {
            return head;
        }
        
        // Set display name
        String displayName = ChatColor.GREEN + formatProfession(profession) + " Villager Block";
        // A custom name replaces the default title, e.g. "Bob (Farmer)" instead of "Farmer
        // Villager Block".
        if (customName != null) {
            displayName = ChatColor.GREEN + customName + ChatColor.GRAY + " (" + formatProfession(profession) + ")";
        }
        meta.setDisplayName(displayName);
        
        // Count unlocked trades
        int unlockedCount = 0;
        // Counts only the trades for which isUnlockedAt returns true at the given level; the total
        // in the lore below still uses every stored trade.
        for (StoredTrade trade : trades) {
            if (trade.isUnlockedAt(villagerLevel)) {
                unlockedCount++;
            }
        }
        
        // Set lore
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Profession: " + ChatColor.WHITE + formatProfession(profession));
        lore.add(ChatColor.GRAY + "Level: " + ChatColor.WHITE + getLevelName(villagerLevel));
        // With 5 of 7 trades unlocked this reads "5/7 (more unlock with leveling)"; the hint
        // appears only while some trade is still locked.
        lore.add(ChatColor.GRAY + "Trades: " + ChatColor.WHITE + unlockedCount + "/" + trades.size() + 
            (unlockedCount < trades.size() ? ChatColor.DARK_GRAY + " (more unlock with leveling)" : ""));
        
        if (discountPercent > 0) {
            // Math.round rounds half up, so 0.125 becomes 12.5 and then 13%. A discount of 0 or
            // below adds no line.
            int discountPct = (int) Math.round(discountPercent * 100);
            lore.add(ChatColor.GOLD + "Discount: " + ChatColor.YELLOW + discountPct + "%" + ChatColor.GRAY + " (cured)");
        }
        
        lore.add("");
        lore.add(ChatColor.AQUA + "Available Trades:");
        int shown = 0;
        for (StoredTrade trade : trades) {
            // Lists at most eight trades. The summary line appears only when a ninth trade is
            // reached, so 11 trades give 8 lines plus "... and 3 more", while exactly 8 trades
            // give no summary line.
            if (shown >= 8) {
                int remaining = trades.size() - 8;
                lore.add(ChatColor.GRAY + "  ... and " + remaining + " more");
                break;
            }
            boolean locked = !trade.isUnlockedAt(villagerLevel);
            // Locked trades are greyed out and prefixed with their unlock level, e.g. "[L3] 12
            // Emerald → 1 Bell".
            String lockPrefix = locked ? ChatColor.DARK_GRAY + "[L" + trade.getUnlockLevel() + "] " : "";
            ChatColor color = locked ? ChatColor.DARK_GRAY : ChatColor.GRAY;
            
            String input = formatItem(trade.getIngredient1());
            if (trade.isTwoIngredient()) {
                input += " + " + formatItem(trade.getIngredient2());
            }
            String output = formatItem(trade.getResult());
            // The input keeps the row colour, while the output is white only when the trade is
            // unlocked.
            lore.add(color + "  " + lockPrefix + input + " → " + 
                (locked ? ChatColor.DARK_GRAY : ChatColor.WHITE) + output);
            shown++;
        }
        
        lore.add("");
        lore.add(ChatColor.YELLOW + "Place to use for automated trading");
        
        // The hint is added for any level below 5, including out-of-range values such as 0.
        if (villagerLevel < 5) {
            lore.add(ChatColor.DARK_GRAY + "Trades unlock as the block gains XP!");
        }
        
        meta.setLore(lore);
        
        // Store data in PDC
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Storing profession.name() lets extractData rebuild it with valueOf. isVillagerBlockItem
        // relies on this key alone.
        pdc.set(KEY_PROFESSION, PersistentDataType.STRING, profession.name());
        // owner must be non-null here, because toString is called on it directly.
        pdc.set(KEY_OWNER, PersistentDataType.STRING, owner.toString());
        if (customName != null) {
            pdc.set(KEY_CUSTOM_NAME, PersistentDataType.STRING, customName);
        }
        // The whole trade list, locked trades included, goes into one string, and extractData
        // decodes it with TradeSerializer.deserializeTrades.
        pdc.set(KEY_TRADES, PersistentDataType.STRING, TradeSerializer.serializeTrades(trades));
        pdc.set(KEY_DISCOUNT, PersistentDataType.DOUBLE, discountPercent);
        pdc.set(KEY_LEVEL, PersistentDataType.INTEGER, villagerLevel);
        pdc.set(KEY_TYPE, PersistentDataType.STRING, villagerType.name());
        // A freshly built block always starts with zero XP, whatever level it is given.
        pdc.set(KEY_VILLAGER_XP, PersistentDataType.INTEGER, 0);
        
        // Set skull texture based on profession
        applyProfessionTexture(meta, profession);
        
        // getItemMeta hands back a copy, so none of the name, lore, data or texture changes reach
        // the item until the meta is set back.
        head.setItemMeta(meta);
        return head;
    }
    
    private static String getLevelName(int level) {
        // Maps levels 1 to 5 to their rank names; any other value shows "Unknown".
        return switch (level) {
            case 1 -> "Novice";
            case 2 -> "Apprentice";
            case 3 -> "Journeyman";
            case 4 -> "Expert";
            case 5 -> "Master";
            default -> "Unknown";
        };
    }
    
    /**
     * @deprecated Use createVillagerBlockItem(profession, customName, owner, trades, discount, level, type) instead
     */
    @Deprecated
    public static ItemStack createVillagerBlockItem(Villager villager, UUID owner, double discountPercent, int villagerLevel, Villager.Type villagerType) {
        // Builds the item from a live villager. Its trade list comes from the current recipes,
        // with no lock markers, no unlock count and no XP entry.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        if (meta == null) {
            return head;
        }
        
        // Set display name
        String displayName = ChatColor.GREEN + formatProfession(villager.getProfession()) + " Villager Block";
        if (villager.getCustomName() != null) {
            displayName = ChatColor.GREEN + villager.getCustomName() + ChatColor.GRAY + " (" + formatProfession(villager.getProfession()) + ")";
        }
        meta.setDisplayName(displayName);
        
        // Set lore
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Profession: " + ChatColor.WHITE + formatProfession(villager.getProfession()));
        // Counts every current recipe, because this overload has no idea of locked trades.
        lore.add(ChatColor.GRAY + "Trades: " + ChatColor.WHITE + villager.getRecipes().size());
        
        if (discountPercent > 0) {
            int discountPct = (int) Math.round(discountPercent * 100);
            lore.add(ChatColor.GOLD + "Discount: " + ChatColor.YELLOW + discountPct + "%" + ChatColor.GRAY + " (cured)");
        }
        
        lore.add("");
        lore.add(ChatColor.AQUA + "Available Trades:");
        int shown = 0;
        for (MerchantRecipe recipe : villager.getRecipes()) {
            if (shown >= 8) {
                // Uses the same eight-line cap as the level-based creator.
                lore.add(ChatColor.GRAY + "  ... and " + (villager.getRecipes().size() - 8) + " more");
                break;
            }
            String input = formatItem(recipe.getIngredients().get(0));
            // The second ingredient is shown only when the recipe has one and it is not air.
            if (recipe.getIngredients().size() > 1 && !recipe.getIngredients().get(1).getType().isAir()) {
                input += " + " + formatItem(recipe.getIngredients().get(1));
            }
            String output = formatItem(recipe.getResult());
            lore.add(ChatColor.GRAY + "  " + input + " → " + ChatColor.WHITE + output);
            shown++;
        }
        
        lore.add("");
        lore.add(ChatColor.YELLOW + "Place to use for automated trading");
        
        meta.setLore(lore);
        
        // Store data in PDC
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_PROFESSION, PersistentDataType.STRING, villager.getProfession().name());
        pdc.set(KEY_OWNER, PersistentDataType.STRING, owner.toString());
        if (villager.getCustomName() != null) {
            pdc.set(KEY_CUSTOM_NAME, PersistentDataType.STRING, villager.getCustomName());
        }
        
        // Serialize trades to StoredTrade format
        List<StoredTrade> trades = new ArrayList<>();
        // Converts each MerchantRecipe to a StoredTrade, so the stored format matches the other
        // creators and extractData can read it.
        for (MerchantRecipe recipe : villager.getRecipes()) {
            trades.add(new StoredTrade(recipe));
        }
        pdc.set(KEY_TRADES, PersistentDataType.STRING, TradeSerializer.serializeTrades(trades));
        pdc.set(KEY_DISCOUNT, PersistentDataType.DOUBLE, discountPercent);
        pdc.set(KEY_LEVEL, PersistentDataType.INTEGER, villagerLevel);
        // Neither trades-completed nor XP is written here, so extractData defaults both to 0.
        pdc.set(KEY_TYPE, PersistentDataType.STRING, villagerType.name());
        
        // Set skull texture based on profession
        applyProfessionTexture(meta, villager.getProfession());
        
        head.setItemMeta(meta);
        return head;
    }
    
    /**
     * Apply a custom skull texture based on profession.
     */
    private static void applyProfessionTexture(SkullMeta meta, Villager.Profession profession) {
        // Skins the head with the profession texture. Any failure, such as a malformed URL from
        // the config, is caught and logged, and the head keeps its default look.
        try {
            // Get texture URL from config
            String textureUrl;
            if (configManager != null) {
                textureUrl = configManager.getProfessionTexture(profession);
            } else {
                // Fallback if config not initialized
                textureUrl = "http://textures.minecraft.net/texture/55a0b07e36eafdecf059c8cb134a7bf0a167f900966f1099252d903276461cce";
            }
            
            // Each call makes a new random-UUID profile, so heads built for the same profession
            // carry different profile ids.
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID());
            PlayerTextures textures = profile.getTextures();
            // new URL throws on a malformed string. The exception lands in the catch below before
            // the profile is attached.
            textures.setSkin(new URL(textureUrl));
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
        } catch (Exception e) {
            // Log error but don't fail - just skip the texture
            Bukkit.getLogger().warning("[SteadfastVillagers] Failed to apply texture for " + profession + ": " + e.getMessage());
        }
    }
    
    /**
     * Create a villager block item from VillagerBlock storage (preserves discount).
     */
    public static ItemStack createVillagerBlockItem(VillagerBlock block) {
        // Rebuilds the item from a stored block and keeps everything the other creators drop:
        // trades completed, accumulated XP and the workstation, along with discount, level and
        // type.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        if (meta == null) {
            return head;
        }
        
        // Set display name
        String displayName = ChatColor.GREEN + formatProfession(block.getProfession()) + " Villager Block";
        if (block.getCustomName() != null) {
            displayName = ChatColor.GREEN + block.getCustomName() + ChatColor.GRAY + " (" + formatProfession(block.getProfession()) + ")";
        }
        meta.setDisplayName(displayName);
        
        // The block's own level drives both the unlocked count and the lock markers below.
        int level = block.getVillagerLevel();
        
        // Count unlocked trades
        int unlockedCount = 0;
        for (StoredTrade trade : block.getTrades()) {
            if (trade.isUnlockedAt(level)) {
                unlockedCount++;
            }
        }
        
        // Set lore
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Profession: " + ChatColor.WHITE + formatProfession(block.getProfession()));
        lore.add(ChatColor.GRAY + "Level: " + ChatColor.WHITE + getLevelName(level));
        lore.add(ChatColor.GRAY + "Trades: " + ChatColor.WHITE + unlockedCount + "/" + block.getTrades().size() + 
            (unlockedCount < block.getTrades().size() ? ChatColor.DARK_GRAY + " (more unlock with leveling)" : ""));
        
        if (block.getDiscountPercent() > 0) {
            int discountPct = (int) Math.round(block.getDiscountPercent() * 100);
            lore.add(ChatColor.GOLD + "Discount: " + ChatColor.YELLOW + discountPct + "%" + ChatColor.GRAY + " (cured)");
        }
        
        lore.add("");
        lore.add(ChatColor.AQUA + "Available Trades:");
        int shown = 0;
        for (StoredTrade trade : block.getTrades()) {
            if (shown >= 8) {
                int remaining = block.getTrades().size() - 8;
                lore.add(ChatColor.GRAY + "  ... and " + remaining + " more");
                break;
            }
            boolean locked = !trade.isUnlockedAt(level);
            String lockPrefix = locked ? ChatColor.DARK_GRAY + "[L" + trade.getUnlockLevel() + "] " : "";
            ChatColor color = locked ? ChatColor.DARK_GRAY : ChatColor.GRAY;
            
            String input = formatItem(trade.getIngredient1());
            if (trade.isTwoIngredient()) {
                input += " + " + formatItem(trade.getIngredient2());
            }
            String output = formatItem(trade.getResult());
            lore.add(color + "  " + lockPrefix + input + " → " + 
                (locked ? ChatColor.DARK_GRAY : ChatColor.WHITE) + output);
            shown++;
        }
        
        lore.add("");
        lore.add(ChatColor.YELLOW + "Place to use for automated trading");
        
        if (level < 5) {
            lore.add(ChatColor.DARK_GRAY + "Trades unlock as the block gains XP!");
        }
        
        meta.setLore(lore);
        
        // Store data in PDC (preserve discount, level, type, workstation, trades completed)
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_PROFESSION, PersistentDataType.STRING, block.getProfession().name());
        // getOwnerUuid must be non-null, because toString is called on it directly.
        pdc.set(KEY_OWNER, PersistentDataType.STRING, block.getOwnerUuid().toString());
        if (block.getCustomName() != null) {
            pdc.set(KEY_CUSTOM_NAME, PersistentDataType.STRING, block.getCustomName());
        }
        pdc.set(KEY_TRADES, PersistentDataType.STRING, TradeSerializer.serializeTrades(block.getTrades()));
        pdc.set(KEY_DISCOUNT, PersistentDataType.DOUBLE, block.getDiscountPercent());
        pdc.set(KEY_LEVEL, PersistentDataType.INTEGER, block.getVillagerLevel());
        pdc.set(KEY_TYPE, PersistentDataType.STRING, block.getVillagerType().name());
        // These two keys carry progress across pickup and placement; the level-based creator would
        // reset XP to 0.
        pdc.set(KEY_TRADES_COMPLETED, PersistentDataType.LONG, block.getTradesCompleted());
        pdc.set(KEY_VILLAGER_XP, PersistentDataType.INTEGER, block.getVillagerXp());
        
        // Save workstation block if present
        ItemStack workstation = block.getWorkstationBlock();
        // Logged at info level on every build, whether or not a workstation is present.
        Bukkit.getLogger().info("[SteadfastVillagers] createVillagerBlockItem - workstation: " + 
            (workstation == null ? "NULL" : workstation.getType().name() + " x" + workstation.getAmount()));
        
        // A null or air workstation writes no key, so extractData later finds null for it.
        if (workstation != null && !workstation.getType().isAir()) {
            String serialized = ItemSerializer.serializeItem(workstation);
            // Logs at most the first 50 characters, and appends "..." even when the string is
            // shorter.
            Bukkit.getLogger().info("[SteadfastVillagers] Serialized workstation to PDC: " + 
                (serialized != null ? serialized.substring(0, Math.min(50, serialized.length())) + "..." : "NULL"));
            pdc.set(KEY_WORKSTATION, PersistentDataType.STRING, serialized);
        }
        
        // Set skull texture based on profession
        applyProfessionTexture(meta, block.getProfession());
        
        head.setItemMeta(meta);
        return head;
    }
    
    /**
     * Check if an ItemStack is a valid villager block.
     */
    public static boolean isVillagerBlockItem(ItemStack item) {
        // Rejects null items and anything that is not a player head before reading any meta.
        if (item == null || item.getType() != Material.PLAYER_HEAD) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Only the profession key is checked, so a head carrying just that key passes even if the
        // owner or trades keys are missing.
        return pdc.has(KEY_PROFESSION, PersistentDataType.STRING);
    }
    
    /**
     * Extract villager data from a villager block item.
     * Returns null if the item is not a valid villager block.
     */
    public static VillagerBlockData extractData(ItemStack item) {
        // Reads every key back and fills defaults: discount 0, level 5, type PLAINS, trades
        // completed 0, XP 0. Profession and owner are parsed with no fallback.
        if (!isVillagerBlockItem(item)) {
            return null;
        }
        
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        
        String professionStr = pdc.get(KEY_PROFESSION, PersistentDataType.STRING);
        String ownerStr = pdc.get(KEY_OWNER, PersistentDataType.STRING);
        String customName = pdc.get(KEY_CUSTOM_NAME, PersistentDataType.STRING);
        String tradesStr = pdc.get(KEY_TRADES, PersistentDataType.STRING);
        // The boxed types let a missing key come back as null, which the defaulting below depends
        // on.
        Double discount = pdc.get(KEY_DISCOUNT, PersistentDataType.DOUBLE);
        Integer level = pdc.get(KEY_LEVEL, PersistentDataType.INTEGER);
        String typeStr = pdc.get(KEY_TYPE, PersistentDataType.STRING);
        String workstationStr = pdc.get(KEY_WORKSTATION, PersistentDataType.STRING);
        Long tradesCompleted = pdc.get(KEY_TRADES_COMPLETED, PersistentDataType.LONG);
        Integer villagerXp = pdc.get(KEY_VILLAGER_XP, PersistentDataType.INTEGER);
        
        // valueOf mirrors the name() written at creation.
        Villager.Profession profession = Villager.Profession.valueOf(professionStr);
        UUID owner = UUID.fromString(ownerStr);
        List<StoredTrade> trades = TradeSerializer.deserializeTrades(tradesStr);
        double discountPercent = discount != null ? discount : 0.0;
        // A missing level becomes 5, which unlocks every trade and hides the levelling hint when
        // the item is rebuilt.
        int villagerLevel = level != null ? level : 5;  // Default to master for blocks without a stored level
        Villager.Type villagerType;
        try {
            // Both a missing type and a name that valueOf rejects end up as PLAINS.
            villagerType = typeStr != null ? Villager.Type.valueOf(typeStr) : Villager.Type.PLAINS;
        } catch (IllegalArgumentException e) {
            villagerType = Villager.Type.PLAINS;
        }
        
        // workstationStr is null for items built by the other two creators, and it is passed to
        // the serializer as is.
        ItemStack workstation = ItemSerializer.deserializeItem(workstationStr);
        long completedCount = tradesCompleted != null ? tradesCompleted : 0;
        int xp = villagerXp != null ? villagerXp : 0;
        
        // Debug trace of the raw and decoded workstation, using the same 50-character preview as
        // the creator.
        Bukkit.getLogger().info("[SteadfastVillagers] extractData - workstationStr: " + 
            (workstationStr == null ? "NULL" : workstationStr.substring(0, Math.min(50, workstationStr.length())) + "..."));
        Bukkit.getLogger().info("[SteadfastVillagers] extractData - workstation: " + 
            (workstation == null ? "NULL" : workstation.getType().name()));
        
        // Uses the ten-argument constructor so the stored XP is carried over.
        return new VillagerBlockData(profession, owner, customName, trades, discountPercent, villagerLevel, villagerType, workstation, completedCount, xp);
    }
    
    /**
     * Lowercases the enum name and capitalises its first letter, e.g. WEAPONSMITH becomes
     * "Weaponsmith" and NONE becomes "None".
     */
    private static String formatProfession(Villager.Profession profession) {
        String name = profession.name().toLowerCase();
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
    
    /**
     * Returns "Nothing" for null or air. Otherwise gives amount plus a readable name, e.g. "3 Iron
     * Ingot". Enchanted books and potion items replace that default text.
     */
    private static String formatItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "Nothing";
        }
        
        // Get the base material name
        String baseName = formatMaterialName(item.getType());
        StringBuilder result = new StringBuilder();
        // This default is kept for every item that neither branch below rewrites.
        result.append(item.getAmount()).append(" ").append(baseName);
        
        // Check for enchanted book
        if (item.getType() == Material.ENCHANTED_BOOK && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta instanceof EnchantmentStorageMeta esm) {
                if (esm.hasStoredEnchants()) {
                    // Get the first (usually only) enchantment
                    for (Map.Entry<Enchantment, Integer> entry : esm.getStoredEnchants().entrySet()) {
                        String enchantName = formatEnchantmentFull(entry.getKey(), entry.getValue());
                        result = new StringBuilder();
                        result.append(item.getAmount()).append(" ").append(enchantName);
                        break;
                    }
                }
            }
        }
        // Check for potions
        else if (item.hasItemMeta() && item.getItemMeta() instanceof PotionMeta pm) {
            PotionType type = pm.getBasePotionType();
            if (type != null) {
                String potionName = formatMaterialName(type.name());
                String baseType = switch (item.getType()) {
                    case SPLASH_POTION -> "Splash Potion";
                    case LINGERING_POTION -> "Lingering Potion";
                    default -> "Potion";
                };
                result = new StringBuilder();
                result.append(item.getAmount()).append(" ").append(baseType).append(" of ").append(potionName);
            }
        }
        
        return result.toString();
    }
    
    private static String formatMaterialName(Material material) {
        return formatMaterialName(material.name());
    }
    
    /**
     * Splits on underscores and capitalises each word, e.g. BANE_OF_ARTHROPODS becomes "Bane Of
     * Arthropods". A double underscore yields an empty word that still adds a space.
     */
    private static String formatMaterialName(String name) {
        String lower = name.toLowerCase().replace("_", " ");
        String[] words = lower.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            // The separator is added before the empty-word check, which is why empty words still
            // produce spaces.
            if (sb.length() > 0) sb.append(" ");
            if (!word.isEmpty()) {
                sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
            }
        }
        return sb.toString();
    }
    
    private static String formatEnchantmentFull(Enchantment enchant, int level) {
        // Uses the key's path part only, e.g. "sharpness", and appends the level as a Roman
        // numeral.
        String name = formatEnchantmentName(enchant.getKey().getKey());
        return name + " " + toRoman(level);
    }
    
    private static String formatEnchantmentName(String key) {
        return switch (key) {
            // Sword/Axe enchants
            case "sharpness" -> "Sharpness";
            case "smite" -> "Smite";
            case "bane_of_arthropods" -> "Bane of Arthropods";
            case "knockback" -> "Knockback";
            case "fire_aspect" -> "Fire Aspect";
            case "looting" -> "Looting";
            case "sweeping_edge" -> "Sweeping Edge";
            // Tool enchants
            case "efficiency" -> "Efficiency";
            case "silk_touch" -> "Silk Touch";
            case "unbreaking" -> "Unbreaking";
            case "fortune" -> "Fortune";
            // Bow enchants
            case "power" -> "Power";
            case "punch" -> "Punch";
            case "flame" -> "Flame";
            case "infinity" -> "Infinity";
            // Fishing rod
            case "luck_of_the_sea" -> "Luck of the Sea";
            case "lure" -> "Lure";
            // Trident
            case "loyalty" -> "Loyalty";
            case "impaling" -> "Impaling";
            case "riptide" -> "Riptide";
            case "channeling" -> "Channeling";
            // Crossbow enchants
            case "multishot" -> "Multishot";
            case "quick_charge" -> "Quick Charge";
            case "piercing" -> "Piercing";
            // General enchants
            case "mending" -> "Mending";
            case "vanishing_curse" -> "Curse of Vanishing";
            case "binding_curse" -> "Curse of Binding";
            // Armor enchants
            case "protection" -> "Protection";
            case "fire_protection" -> "Fire Protection";
            case "feather_falling" -> "Feather Falling";
            case "blast_protection" -> "Blast Protection";
            case "projectile_protection" -> "Projectile Protection";
            case "respiration" -> "Respiration";
            case "aqua_affinity" -> "Aqua Affinity";
            case "thorns" -> "Thorns";
            case "depth_strider" -> "Depth Strider";
            case "frost_walker" -> "Frost Walker";
            case "soul_speed" -> "Soul Speed";
            case "swift_sneak" -> "Swift Sneak";
            // Mace enchants
            case "density" -> "Density";
            case "breach" -> "Breach";
            case "wind_burst" -> "Wind Burst";
            // Keys not in the table fall back to word capitalisation, e.g. "wind_charged" becomes
            // "Wind Charged".
            default -> formatMaterialName(key);
        };
    }
    
    private static String toRoman(int number) {
        // Only 1 to 10 become numerals, e.g. 3 gives "III". Zero, negatives and values above 10
        // come back as plain digits, e.g. 12 stays "12"; index 0 of the array is never reached.
        if (number <= 0 || number > 10) return String.valueOf(number);
        String[] romans = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return romans[number];
    }
    
    /**
     * State of the display block for item/trade flow indicator.
     */
    public enum IndicatorState {
        /**
         * Each state maps to a lowercase name, e.g. OUTPUT_FULL to "output_full", which is passed
         * to the config texture lookup.
         */
        NORMAL,
        OUTPUT_FULL,
        RESTOCKING,
        INPUT_EMPTY
    }
    
    /**
     * Create a display head in the normal state.
     */
    public static ItemStack createDisplayHead(Villager.Profession profession) {
        // Shortcut for the NORMAL state, which maps to the "normal" texture.
        return createDisplayHead(profession, IndicatorState.NORMAL);
    }
    
    /**
     * Create a display head with a state-specific profession texture.
     *
     * @param profession the villager profession
     * @param state the current flow state indicator
     * @return the display head item
     */
    public static ItemStack createDisplayHead(Villager.Profession profession, IndicatorState state) {
        // Unlike the block items, a display head carries no name, lore or persistent data, so
        // isVillagerBlockItem returns false for it.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        if (meta == null) {
            return head;
        }
        
        // Get the state name (normal, output_full, restocking, input_empty)
        String stateName = switch (state) {
            // NORMAL falls to the default branch and maps to "normal".
            case OUTPUT_FULL -> "output_full";
            case RESTOCKING -> "restocking";
            case INPUT_EMPTY -> "input_empty";
            default -> "normal";
        };
        
        // Apply state-specific texture from config
        applyStateTexture(meta, profession, stateName);
        
        head.setItemMeta(meta);
        return head;
    }
    
    /**
     * @deprecated Use createDisplayHead(profession, IndicatorState) instead
     */
    @Deprecated
    public static ItemStack createDisplayHead(Villager.Profession profession, boolean outputFull) {
        // true maps to OUTPUT_FULL and false to NORMAL; the other two states cannot be reached
        // through this overload.
        return createDisplayHead(profession, outputFull ? IndicatorState.OUTPUT_FULL : IndicatorState.NORMAL);
    }
    
    /**
     * Apply a state-specific skull texture from config.
     */
    private static void applyStateTexture(SkullMeta meta, Villager.Profession profession, String state) {
        // Works like applyProfessionTexture but looks up the texture by profession and state name.
        // A failure is logged with both, and the head keeps its default skin.
        try {
            String textureUrl;
            if (configManager != null) {
                // Any fallback between states is left to the config's two-argument lookup; this
                // method only passes the state name through.
                textureUrl = configManager.getProfessionTexture(profession, state);
            } else {
                // Fallback if config not initialized
                textureUrl = "http://textures.minecraft.net/texture/55a0b07e36eafdecf059c8cb134a7bf0a167f900966f1099252d903276461cce";
            }
            
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID());
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(new URL(textureUrl));
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
        } catch (Exception e) {
            Bukkit.getLogger().warning("[SteadfastVillagers] Failed to apply state texture for " + 
                profession + "/" + state + ": " + e.getMessage());
        }
    }
    
    /**
     * Get the texture URL for a profession (without state).
     */
    public static String getTextureUrl(Villager.Profession profession) {
        // Returns the same fallback URL as the texture methods while init has not yet supplied a
        // config.
        if (configManager != null) {
            return configManager.getProfessionTexture(profession);
        }
        return "http://textures.minecraft.net/texture/55a0b07e36eafdecf059c8cb134a7bf0a167f900966f1099252d903276461cce";
    }
    
    /**
     * Data holder for villager block item information.
     * Holds final fields - immutable once created.
     */
    public static class VillagerBlockData {
        public final Villager.Profession profession;
        public final UUID owner;
        public final String customName;
        public final List<StoredTrade> trades;
        public final double discountPercent;
        public final int villagerLevel;
        public final Villager.Type villagerType;
        public final ItemStack workstation;  // Stored workstation block (may be null)
        public final long tradesCompleted;   // Completed trade count
        public final int villagerXp;         // XP for unlocking trades
        
        /**
         * Nine-argument form for callers without XP; it delegates with villagerXp set to 0.
         */
        public VillagerBlockData(Villager.Profession profession, UUID owner, String customName, 
                                 List<StoredTrade> trades, double discountPercent, int villagerLevel,
                                 Villager.Type villagerType, ItemStack workstation, long tradesCompleted) {
            this(profession, owner, customName, trades, discountPercent, villagerLevel, villagerType, workstation, tradesCompleted, 0);
        }
        
        public VillagerBlockData(Villager.Profession profession, UUID owner, String customName, 
                                 List<StoredTrade> trades, double discountPercent, int villagerLevel,
                                 Villager.Type villagerType, ItemStack workstation, long tradesCompleted, int villagerXp) {
            this.profession = profession;
            this.owner = owner;
            this.customName = customName;
            // The list and the workstation are stored as passed, so the fields stay final while
            // the objects they point to can still change.
            this.trades = trades;
            this.discountPercent = discountPercent;
            this.villagerLevel = villagerLevel;
            this.villagerType = villagerType;
            this.workstation = workstation;
            this.tradesCompleted = tradesCompleted;
            this.villagerXp = villagerXp;
        }
    }
}
