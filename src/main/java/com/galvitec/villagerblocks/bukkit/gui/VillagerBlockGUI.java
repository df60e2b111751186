/*
 * Draws and drives a six-row chest menu for one villager block. The main page shows the block's
 * info, stored XP and up to fourteen trades, with buffer buttons, an optional workstation slot, an
 * unconvert button and statistics; the input and output pages lay out the two buffers in the top
 * three rows. The static handlers take click and drag events and recognise the menu through the
 * top inventory's holder. They change the block (active trade, buffers, XP, workstation), save it
 * through the database manager and repaint with buildGUI, which clears and redraws the current
 * page from the block's state. A static map from each viewer's UUID to their open menu is filled
 * by open, emptied by the close and force-close methods, and walked by the refresh methods. A
 * plain click on a main-page buffer button opens a separate VillagerInventoryHolder inventory
 * instead of these sub-pages.
 */
package com.galvitec.villagerblocks.bukkit.gui;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * GUI for managing a villager block with paginated interface.
 * Main page: trade selection with automation panel.
 * Separate pages: input buffer management, output buffer collection.
 */
public class VillagerBlockGUI implements InventoryHolder {

    // GUI sizes
    private static final int GUI_SIZE = 54;

    // Main page slots
    private static final int SLOT_INFO = 0;
    /**
     * Slots count left to right and top to bottom over six rows of nine. Slots 0 to 8 are the top
     * row and 45 to 53 the bottom row, so the XP bottle and close barrier sit side by side at the
     * top right.
     */
    private static final int SLOT_XP = 7;
    private static final int SLOT_CLOSE = 8;
    /**
     * Columns two to eight of the second and third rows. A trade's index in the block's list is
     * its index in this array, both when drawing and when a click is resolved. A block with more
     * than fourteen trades has the rest neither shown nor selectable.
     */
    private static final int[] SLOT_TRADES = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
    private static final int SLOT_UNCONVERT = 45; // Bottom-left of main page
    private static final int SLOT_INPUT_BUTTON = 46;
    /**
     * Drawn and clickable only when the trade lock mode is "VANILLA" and a workstation is
     * required. Otherwise slot 47 keeps the gray filler, and a click on it falls through to the
     * trade loop, which matches nothing.
     */
    private static final int SLOT_WORKSTATION = 47; // Workstation slot (vanilla mode)
    private static final int SLOT_OUTPUT_BUTTON = 52;
    /**
     * Slot 49 is also SLOT_BACK on the sub-pages. Which meaning applies depends only on the page
     * the menu was built for.
     */
    private static final int SLOT_STATS = 49;

    // Input/Output page slots (main inventory area)
    private static final int[] BUFFER_SLOTS = {
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26
    };

    // Navigation slots (bottom row of sub-pages)
    private static final int SLOT_BACK = 49;

    // Track open GUIs by player
    private static final Map<UUID, VillagerBlockGUI> openGUIs = new ConcurrentHashMap<>();

    /**
     * Picks the title at construction and decides which builder and which click handler run.
     * currentPage is assigned only in the constructor, so moving between pages always means
     * opening a new menu.
     */
    public enum Page {
        MAIN,
        INPUT,
        OUTPUT
    }

    private final SteadfastVillagersPlugin plugin;
    private final VillagerBlock block;
    private final Inventory inventory;
    /**
     * Never reassigned after construction; the Back buttons build a fresh menu instead of changing
     * this one.
     */
    private Page currentPage;
    /**
     * Set by open only after the constructor has drawn the first page. Trade lore reads it to find
     * the online viewer for the hero discount and skips that discount while it is null or the
     * player is offline.
     */
    private UUID viewerUuid; // The player viewing this GUI
    /**
     * Set by the first click on the unconvert button, which redraws that button in red. Any other
     * main-page click clears it, including a click inside the player's own inventory, because
     * every raw slot other than 45 counts as elsewhere.
     */
    private boolean confirmingUnconvert = false; // For two-click confirm

    /**
     * Creates a 54-slot inventory whose holder is this object and paints the requested page at
     * once. The viewer is not known yet; callers go through open, which records the viewer and
     * registers the menu in the tracking map.
     */
    public VillagerBlockGUI(SteadfastVillagersPlugin plugin, VillagerBlock block, Page page) {
        this.plugin = plugin;
        this.block = block;
        this.currentPage = page;
        String title = switch (page) {
            case MAIN -> "Steadfast Villager";
            case INPUT -> "Input Buffer (Add Items)";
            case OUTPUT -> "Output Buffer (Take Items)";
        };
        // Making this object the holder is how handleClick and handleDrag tell these menus apart:
        // they test getTopInventory().getHolder() with instanceof.
        this.inventory = Bukkit.createInventory(this, GUI_SIZE, title);
        buildGUI();
    }

    private void buildGUI() {
        // Each rebuild starts from an empty inventory and repaints the whole page from the block's
        // current state. Handlers change the block first and then call this. Because the same
        // Inventory object stays open, the viewer sees the new contents without reopening.
        inventory.clear();
        switch (currentPage) {
            case MAIN -> buildMainPage();
            case INPUT -> buildInputPage();
            case OUTPUT -> buildOutputPage();
        }
    }

    private void buildMainPage() {
        // Fill background with gray glass
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // The whole grid is filled with gray panes first and chosen slots are overwritten after.
        // Unused trade slots and the fifth row, 36 to 44, stay gray.
        for (int i = 0; i < GUI_SIZE; i++) {
            inventory.setItem(i, filler);
        }

        // Top row - info and XP
        inventory.setItem(SLOT_INFO, createInfoItem());
        inventory.setItem(SLOT_XP, createXPItem());
        inventory.setItem(SLOT_CLOSE, createItem(Material.BARRIER, ChatColor.RED + "Close"));

        // Middle section - trades
        List<StoredTrade> trades = block.getTrades();
        // Stops at whichever runs out first. Five trades fill slots 10 to 14; twenty trades fill
        // all fourteen slots and leave the last six undrawn.
        for (int i = 0; i < SLOT_TRADES.length && i < trades.size(); i++) {
            inventory.setItem(SLOT_TRADES[i], createTradeItem(trades.get(i), i));
        }

        // Row above bottom - separator
        ItemStack separator = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // The fourth row, slots 27 to 35, is a black separator between the trade area and the
        // control row.
        for (int i = 27; i < 36; i++) {
            inventory.setItem(i, separator);
        }

        // Input button
        int inputItemCount = block.getInputBuffer().values().stream().mapToInt(Integer::intValue).sum();
        ItemStack inputButton = createItem(Material.HOPPER,
                ChatColor.YELLOW + "Input Inventory");
        ItemMeta inputMeta = inputButton.getItemMeta();
        if (inputMeta != null) {
            inputMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Items: " + ChatColor.WHITE + inputItemCount,
                    "",
                    ChatColor.GREEN + "Click to open",
                    ChatColor.GREEN + "Shift+click to take all",
                    ChatColor.GREEN + "Shift+right-click to add held item"));
            inputButton.setItemMeta(inputMeta);
        }
        inventory.setItem(SLOT_INPUT_BUTTON, inputButton);

        // Workstation slot (only for vanilla trade lock mode)
        if (plugin.getConfigManager().getTradeLockMode().equals("VANILLA")
                && plugin.getConfigManager().isRequireWorkstation()) {
            inventory.setItem(SLOT_WORKSTATION, createWorkstationSlotItem());
        }

        // Output button
        int outputItemCount = block.getOutputBuffer().stream().mapToInt(ItemStack::getAmount).sum();
        ItemStack outputButton = createItem(Material.CHEST,
                ChatColor.GOLD + "Output Inventory");
        ItemMeta outputMeta = outputButton.getItemMeta();
        if (outputMeta != null) {
            outputMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Items: " + ChatColor.WHITE + outputItemCount,
                    "",
                    ChatColor.GREEN + "Click to open",
                    ChatColor.GREEN + "Shift+click to take all"));
            outputButton.setItemMeta(outputMeta);
        }
        inventory.setItem(SLOT_OUTPUT_BUTTON, outputButton);

        // Unconvert/Re-materialize button (bottom-left)
        inventory.setItem(SLOT_UNCONVERT, createUnconvertButton());

        // Stats item (bottom middle)
        inventory.setItem(SLOT_STATS, createStatsItem());
    }

    private ItemStack createUnconvertButton() {
        ItemStack item;

        // The two states alternate through confirmingUnconvert. A red concrete warning is shown
        // after the first click, and the spawn egg with the villager's profession, level and trade
        // count is shown otherwise.
        if (confirmingUnconvert) {
            // Confirmation state - red and warning
            item = new ItemStack(Material.RED_CONCRETE);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.RED + "⚠ Click to CONFIRM");
                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.YELLOW + "This will:");
                lore.add(ChatColor.GRAY + "• Spawn a living villager");
                lore.add(ChatColor.GRAY + "• Drop all buffered items");
                lore.add(ChatColor.GRAY + "• Remove this block");
                lore.add("");
                lore.add(ChatColor.RED + "Click again to confirm!");
                lore.add(ChatColor.GRAY + "(Click elsewhere to cancel)");
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } else {
            // Normal state
            item = new ItemStack(Material.VILLAGER_SPAWN_EGG);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.YELLOW + "Unconvert to Villager");
                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.GRAY + "Convert this block back into");
                lore.add(ChatColor.GRAY + "a living villager entity.");
                lore.add("");
                lore.add(ChatColor.GRAY + "The villager will have:");
                lore.add(ChatColor.WHITE + "• " + formatProfession(block.getProfession()) + " profession");
                // Shows the number and its name together; level 3 reads "Level 3 (Journeyman)".
                lore.add(ChatColor.WHITE + "• Level " + block.getVillagerLevel() + " (" + getLevelName(block.getVillagerLevel()) + ")");
                lore.add(ChatColor.WHITE + "• " + block.getTrades().size() + " trades restored");
                lore.add("");
                lore.add(ChatColor.YELLOW + "Click to unconvert");
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        }

        return item;
    }

    /**
     * Get the display name for a villager level.
     */
    private String getLevelName(int level) {
        // Only levels 1 to 5 have names. Any other value, including 0 or 6, reads "Unknown".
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
     * Calculate Hero of the Village discount for a player.
     * Returns 0 if player doesn't have the effect or feature is disabled.
     */
    private double calculateHeroDiscount(Player player) {
        // Returns a fraction of the price, not a percentage. It is 0.0 when the feature is off in
        // config or the player lacks the effect, so callers can add it unconditionally.
        if (!plugin.getConfigManager().isHeroOfVillageEnabled())
            return 0.0;

        PotionEffect heroEffect = player.getPotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE);
        if (heroEffect == null)
            return 0.0;

        // Hero of the Village amplifier: 0 = I, 1 = II, etc.
        // Each level gives 6.25% discount
        int amplifier = heroEffect.getAmplifier();
        // The value is not capped here; amplifier 4 yields 0.3125. createTradeItem caps the sum of
        // cure and hero discounts against the configured maximum.
        return (amplifier + 1) * 0.0625; // Level I = 6.25%, Level II = 12.5%, etc.
    }

    private void buildInputPage() {
        // Fill background
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Only rows four to six get filler here. The top three rows, 0 to 26, are filled below
        // with buffer items or placeholders.
        for (int i = 27; i < GUI_SIZE; i++) {
            inventory.setItem(i, filler);
        }

        // Display buffered items (clickable to remove)
        List<Map.Entry<ItemStack, Integer>> inputItems = new ArrayList<>(block.getInputBuffer().entrySet());
        int slotIdx = 0;

        for (Map.Entry<ItemStack, Integer> entry : inputItems) {
            if (slotIdx >= BUFFER_SLOTS.length)
                break;
            // The map key is cloned before lore and amount are changed, so the stored buffer key
            // is left untouched.
            ItemStack display = entry.getKey().clone();
            int amount = entry.getValue();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.YELLOW + "Total: " + ChatColor.WHITE + amount);
                lore.add(ChatColor.RED + "Click to remove");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            // The icon's stack size is capped at 64 while the lore carries the real total. An
            // entry of 150 shows a stack of 64 reading "Total: 150". Entries past the
            // twenty-seventh are not drawn at all.
            display.setAmount(Math.min(amount, 64));
            inventory.setItem(BUFFER_SLOTS[slotIdx++], display);
        }

        // Add "click here to add items" indicator in empty slots
        ItemStack addSlot = createItem(Material.LIME_STAINED_GLASS_PANE, ChatColor.GREEN + "Drop Items Here");
        ItemMeta addMeta = addSlot.getItemMeta();
        if (addMeta != null) {
            addMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Click with items to add",
                    ChatColor.GRAY + "or shift-click from inventory"));
            addSlot.setItemMeta(addMeta);
        }
        // Fills whatever buffer slots are left with lime placeholders. With 27 or more entries
        // none remain.
        for (int i = slotIdx; i < BUFFER_SLOTS.length; i++) {
            inventory.setItem(BUFFER_SLOTS[i], addSlot);
        }

        // Back button
        ItemStack backButton = createItem(Material.ARROW, ChatColor.YELLOW + "← Back to Main");
        inventory.setItem(SLOT_BACK, backButton);

        // Info button
        ItemStack info = createItem(Material.HOPPER, ChatColor.YELLOW + "Input Buffer");
        ItemMeta infoMeta = info.getItemMeta();
        if (infoMeta != null) {
            int total = block.getInputBuffer().values().stream().mapToInt(Integer::intValue).sum();
            infoMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Total items: " + ChatColor.WHITE + total,
                    "",
                    ChatColor.GRAY + "Add items here for",
                    ChatColor.GRAY + "automated trading"));
            info.setItemMeta(infoMeta);
        }
        // Slot 45 holds the page's info icon; the Back arrow is at 49.
        inventory.setItem(45, info);
    }

    private void buildOutputPage() {
        // Fill background
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 27; i < GUI_SIZE; i++) {
            inventory.setItem(i, filler);
        }

        // Display output items (clickable to collect)
        List<ItemStack> outputItems = block.getOutputBuffer();
        // Each output entry takes one slot at its stored amount, in list order.
        // handleOutputPageClick relies on slot i matching list index i.
        for (int i = 0; i < BUFFER_SLOTS.length && i < outputItems.size(); i++) {
            ItemStack display = outputItems.get(i).clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.GREEN + "Click to collect");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            inventory.setItem(BUFFER_SLOTS[i], display);
        }

        // Empty slot indicators
        ItemStack emptySlot = createItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, ChatColor.GRAY + "Empty");
        // Placeholders start right after the last item. With 27 or more stored stacks the loop
        // does not run.
        for (int i = outputItems.size(); i < BUFFER_SLOTS.length; i++) {
            inventory.setItem(BUFFER_SLOTS[i], emptySlot);
        }

        // Back button
        ItemStack backButton = createItem(Material.ARROW, ChatColor.YELLOW + "← Back to Main");
        inventory.setItem(SLOT_BACK, backButton);

        // Collect all button
        if (!outputItems.isEmpty()) {
            ItemStack collectAll = createItem(Material.CHEST_MINECART, ChatColor.GOLD + "Collect All");
            ItemMeta collectMeta = collectAll.getItemMeta();
            if (collectMeta != null) {
                collectMeta.setLore(Arrays.asList(
                        ChatColor.GRAY + "Click to collect all",
                        ChatColor.GRAY + "items to your inventory"));
                collectAll.setItemMeta(collectMeta);
            }
            inventory.setItem(53, collectAll);
        }

        // Info button
        ItemStack info = createItem(Material.CHEST, ChatColor.GOLD + "Output Buffer");
        ItemMeta infoMeta = info.getItemMeta();
        if (infoMeta != null) {
            infoMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Items: " + ChatColor.WHITE + outputItems.size(),
                    "",
                    ChatColor.GRAY + "Trade results appear here"));
            info.setItemMeta(infoMeta);
        }
        inventory.setItem(45, info);
    }

    private ItemStack createInfoItem() {
        // A custom name wins; otherwise the profession is used, giving for example "Farmer
        // Villager".
        String name = block.getCustomName() != null ? ChatColor.GREEN + block.getCustomName()
                : ChatColor.GREEN + formatProfession(block.getProfession()) + " Villager";

        ItemStack item = createItem(Material.VILLAGER_SPAWN_EGG, name);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Profession: " + ChatColor.WHITE + formatProfession(block.getProfession()));
            int level = block.getVillagerLevel();
            String levelName = getLevelName(level);
            lore.add(ChatColor.GRAY + "Level: " + ChatColor.WHITE + levelName + " (" + level + "/5)");

            // Show XP progress to next level
            if (level < 5 && plugin.getConfigManager().isLevelingEnabled()) {
                int currentXp = block.getVillagerXp();
                int xpNeeded = block.getXpThresholdForNextLevel();
                String nextLevelName = getLevelName(level + 1);
                lore.add(ChatColor.GRAY + "XP: " + ChatColor.AQUA + currentXp + "/" + xpNeeded +
                        ChatColor.GRAY + " to " + ChatColor.WHITE + nextLevelName);

                // Show progress bar
                int progressBlocks = xpNeeded > 0 ? (10 * currentXp) / xpNeeded : 0;
                StringBuilder bar = new StringBuilder(ChatColor.GREEN.toString());
                for (int i = 0; i < 10; i++) {
                    if (i < progressBlocks) {
                        bar.append("█");
                    } else {
                        // The dark gray code is appended before every unfilled block. Once it
                        // appears, all later blocks stay gray, so only the leading blocks show in
                        // the starting green.
                        bar.append(ChatColor.DARK_GRAY).append("█");
                    }
                }
                lore.add(bar.toString());
            } else if (level >= 5) {
                lore.add(ChatColor.GOLD + "Max Level!");
            }

            // Show unlocked trades count
            long unlockedCount = block.getTrades().stream()
                    .filter(t -> t.isUnlockedAt(level))
                    .count();
            long totalCount = block.getTrades().size();
            lore.add(ChatColor.GRAY + "Trades: " + ChatColor.WHITE + unlockedCount + "/" + totalCount +
                    (unlockedCount < totalCount ? ChatColor.DARK_GRAY + " (more unlock with leveling)" : ""));

            StoredTrade active = block.getActiveTrade();
            if (active != null) {
                lore.add("");
                lore.add(ChatColor.YELLOW + "Active Trade:");
                // A two-ingredient trade reads like "5 Emerald + 1 Book → 1 Enchanted Book"; a
                // one-ingredient trade drops the middle part.
                lore.add(ChatColor.WHITE + "  " + formatItemStack(active.getIngredient1()) +
                        (active.isTwoIngredient() ? " + " + formatItemStack(active.getIngredient2()) : "") +
                        " → " + formatItemStack(active.getResult()));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createXPItem() {
        // Both numbers are formatted with the default locale's grouping, so 12345 reads "12,345"
        // in an English locale.
        int xp = block.getStoredXp();
        int max = plugin.getConfigManager().getMaxStoredXp();

        ItemStack item = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GREEN + "Stored XP");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "XP: " + ChatColor.WHITE + String.format("%,d", xp) + " / "
                    + String.format("%,d", max));
            lore.add("");
            lore.add(ChatColor.YELLOW + "Click to collect XP");
            if (plugin.getConfigManager().isAllowMending()) {
                lore.add(ChatColor.YELLOW + "Hold Mending item to repair");
            }
            meta.setLore(lore);

            if (xp > 0) {
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createTradeItem(StoredTrade trade, int index) {
        int currentLevel = block.getVillagerLevel();
        // Locking here depends only on the villager level, unlike trade.isLocked(), which the
        // stock and restock lines below use.
        boolean isLocked = !trade.isUnlockedAt(currentLevel);

        ItemStack display;
        if (isLocked) {
            // Show barrier for locked trades
            display = new ItemStack(Material.BARRIER);
        } else {
            // A clone of the result is decorated, so the lore and glint never reach the stored
            // trade.
            display = trade.getResult().clone();
        }

        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            if (isLocked) {
                // Locked trade display
                String unlockLevelName = getLevelName(trade.getUnlockLevel());
                meta.setDisplayName(ChatColor.RED + "🔒 Locked Trade");
                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.DARK_GRAY + "Unlocks at " + ChatColor.WHITE + unlockLevelName +
                        ChatColor.DARK_GRAY + " (Level " + trade.getUnlockLevel() + ")");
                lore.add("");
                lore.add(ChatColor.DARK_GRAY + "Input: " + formatItemStack(trade.getIngredient1()));
                if (trade.isTwoIngredient()) {
                    lore.add(ChatColor.DARK_GRAY + "     + " + formatItemStack(trade.getIngredient2()));
                }
                lore.add(ChatColor.DARK_GRAY + "Output: " + formatItemStack(trade.getResult()));
                lore.add("");
                lore.add(ChatColor.GRAY + "Trade to gain XP and level up!");
                meta.setLore(lore);
                display.setItemMeta(meta);
                // Returns early, so a level-locked trade gets no stock, discount, selection hint
                // or glow. Clicking it is refused in handleMainPageClick.
                return display;
            }

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Input: " + ChatColor.WHITE + formatItemStack(trade.getIngredient1()));
            if (trade.isTwoIngredient()) {
                lore.add(ChatColor.GRAY + "     + " + ChatColor.WHITE + formatItemStack(trade.getIngredient2()));
            }
            lore.add(ChatColor.GRAY + "Output: " + ChatColor.WHITE + formatItemStack(trade.getResult()));
            lore.add(ChatColor.GRAY + "XP: " + ChatColor.WHITE + trade.getXpReward());

            // Show stock only in vanilla mode
            if (plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
                // Remaining uses are maximum minus used. A trade with 12 maximum uses and 12 used
                // shows "0/12" in red.
                int remaining = trade.getMaxUses() - trade.getCurrentUses();
                ChatColor stockColor = remaining > 0 ? ChatColor.GREEN : ChatColor.RED;
                lore.add(ChatColor.GRAY + "Stock: " + stockColor + remaining + "/" + trade.getMaxUses());
            }

            // Show discount if feature enabled
            if (plugin.getConfigManager().isDiscountEnabled()) {
                // The cure discount is a fraction stored on the block, added to the viewer's hero
                // fraction below.
                double cureDiscount = block.getDiscountPercent();
                // Get viewer for hero discount calculation
                Player viewer = viewerUuid != null ? Bukkit.getPlayer(viewerUuid) : null;
                double heroDiscount = viewer != null ? calculateHeroDiscount(viewer) : 0.0;

                // Calculate total discount
                double totalDiscount = Math.min(
                        cureDiscount + heroDiscount,
                        plugin.getConfigManager().getMaxDiscountPercent());

                if (totalDiscount > 0) {
                    lore.add("");
                    lore.add(ChatColor.GREEN + "Discounts Applied:");
                    if (cureDiscount > 0) {
                        lore.add(ChatColor.GRAY + "  Cured Villager: " + ChatColor.GOLD +
                                String.format("-%.0f%%", cureDiscount * 100));
                    }
                    if (heroDiscount > 0) {
                        lore.add(ChatColor.GRAY + "  Hero of Village: " + ChatColor.GOLD +
                                String.format("-%.0f%%", heroDiscount * 100));
                    }

                    // Show discounted cost if applicable
                    int originalCost = trade.getIngredient1().getAmount();
                    // The cost is floored and never goes below 1. 20 at a total discount of 0.125
                    // gives floor(17.5) = 17. A cost of 1 stays 1, and then the strikethrough line
                    // is skipped because nothing changed.
                    int discountedCost = Math.max(1, (int) Math.floor(originalCost * (1.0 - totalDiscount)));
                    if (discountedCost < originalCost) {
                        lore.add(ChatColor.GRAY + "  Cost: " + ChatColor.STRIKETHROUGH + originalCost
                                + ChatColor.RESET + ChatColor.GREEN + " " + discountedCost);
                    }
                }
            }

            boolean isOutOfStock = false;
            // "Out of stock" needs all of these: VANILLA mode, the trade reporting isLocked, a
            // required workstation, and the block lacking the workstation mapped to its
            // profession. A used-up trade that fails only the workstation test is labelled as
            // restocking below instead.
            if (plugin.getConfigManager().getTradeLockMode().equals("VANILLA") && trade.isLocked()) {
                // A used-up trade cannot restock without the required workstation
                if (plugin.getConfigManager().isRequireWorkstation()) {
                    Material requiredWorkstation = plugin.getConfigManager()
                            .getWorkstationFor(block.getProfession());
                    if (!block.hasWorkstation(requiredWorkstation)) {
                        isOutOfStock = true;
                    }
                }
            }

            lore.add("");
            // The active trade is matched by list index. It gets the glint and no "Click to
            // select" line.
            if (index == block.getActiveTradeIndex()) {
                if (isOutOfStock) {
                    lore.add(ChatColor.GREEN + "✔ ACTIVE " + ChatColor.RED + "(OUT OF STOCK)");
                    lore.add(ChatColor.GRAY + "Add workstation to restock");
                } else if (trade.isLocked() && plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
                    lore.add(ChatColor.GREEN + "✔ ACTIVE " + ChatColor.YELLOW + "(Restocking...)");
                } else {
                    lore.add(ChatColor.GREEN + "✔ ACTIVE");
                }
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } else {
                if (isOutOfStock) {
                    lore.add(ChatColor.RED + "✘ OUT OF STOCK");
                    lore.add(ChatColor.GRAY + "Add workstation to restock");
                } else if (trade.isLocked() && plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
                    lore.add(ChatColor.YELLOW + "⏳ Restocking...");
                }
                // Inactive unlocked trades always offer selection, even when out of stock. The
                // click handler checks only the level lock before making a trade active.
                lore.add(ChatColor.YELLOW + "Click to select");
            }
            meta.setLore(lore);
            display.setItemMeta(meta);
        }
        return display;
    }

    private ItemStack createStatsItem() {
        ItemStack item = createItem(Material.PAPER, ChatColor.AQUA + "Statistics");
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Trades Completed: " + ChatColor.WHITE + String.format("%,d", block.getTradesCompleted()));
            // These totals use the same sums as the main-page buttons: item counts for the input
            // map and stack amounts for the output list.
            lore.add(ChatColor.GRAY + "Items in Input: " + ChatColor.WHITE + 
                block.getInputBuffer().values().stream().mapToInt(Integer::intValue).sum());
            lore.add(ChatColor.GRAY + "Items in Output: " + ChatColor.WHITE + 
                block.getOutputBuffer().stream().mapToInt(ItemStack::getAmount).sum());

            // Villager level progress
            if (plugin.getConfigManager().isLevelingEnabled()) {
                lore.add("");
                int level = block.getVillagerLevel();
                String levelName = getLevelName(level);
                lore.add(ChatColor.AQUA + "Level: " + ChatColor.WHITE + levelName);

                // The "XP to next" line is skipped at level 5, where getLevelName(6) would only
                // yield "Unknown".
                if (level < 5) {
                    int xpToNext = block.getXpToNextLevel();
                    String nextLevelName = getLevelName(level + 1);
                    lore.add(ChatColor.GRAY + "XP to " + nextLevelName + ": " + ChatColor.AQUA + xpToNext);
                }

                // Show locked trades count if any
                long lockedCount = block.getTrades().stream()
                        .filter(t -> !t.isUnlockedAt(level))
                        .count();
                if (lockedCount > 0) {
                    lore.add(ChatColor.GRAY + "Locked trades: " + ChatColor.RED + lockedCount);
                }
            }

            // Cured villager discount info
            if (plugin.getConfigManager().isDiscountEnabled() && block.getDiscountPercent() > 0) {
                lore.add("");
                // The fraction is shown as a rounded whole percentage: 0.2 becomes 20, and 0.125
                // becomes 13.
                int discountPct = (int) Math.round(block.getDiscountPercent() * 100);
                lore.add(ChatColor.GOLD + "Cure Discount: " + ChatColor.YELLOW + discountPct + "%");
                lore.add(ChatColor.GRAY + "(from cured zombie villager)");
            }

            // Vanilla mode: Show restock timer or workstation status
            if (plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
                lore.add("");

                // Show workstation requirement status if required
                if (plugin.getConfigManager().isRequireWorkstation()) {
                    Material requiredWorkstation = plugin.getConfigManager()
                            .getWorkstationFor(block.getProfession());
                    boolean hasWorkstation = block.hasWorkstation(requiredWorkstation);

                    if (!hasWorkstation) {
                        lore.add(ChatColor.RED + "Workstation required to restock!");
                        lore.add(ChatColor.GRAY + "Add: " + ChatColor.WHITE + formatMaterial(requiredWorkstation));
                    } else {
                        showRestockTimer(lore, block);
                    }
                } else {
                    showRestockTimer(lore, block);
                }
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void showRestockTimer(List<String> lore, VillagerBlock block) {
        // Server ticks are converted at 50 ms each (20 per second), so an interval of 24000 ticks
        // is 1,200,000 ms, or 20 minutes.
        long restockIntervalMs = plugin.getConfigManager().getRestockIntervalTicks() * 50L;
        long timeSinceRestock = System.currentTimeMillis() - block.getLastRestockTime();
        // Zero or negative means the interval has already passed since the block's last restock
        // time. That case prints a ready message instead of a countdown.
        long timeUntilRestock = restockIntervalMs - timeSinceRestock;

        if (timeUntilRestock <= 0) {
            lore.add(ChatColor.GREEN + "Trades ready to restock!");
        } else {
            String timeText = formatTime(timeUntilRestock);
            lore.add(ChatColor.GRAY + "Restock in: " + ChatColor.YELLOW + timeText);
        }
    }

    /**
     * Create the workstation slot item for vanilla trade lock mode.
     */
    private ItemStack createWorkstationSlotItem() {
        // The required material may be null; that case shows "No workstation needed" when the slot
        // is empty, and "None" when a block is present.
        Material requiredWorkstation = plugin.getConfigManager().getWorkstationFor(block.getProfession());
        ItemStack currentWorkstation = block.getWorkstationBlock();
        boolean hasCorrectWorkstation = block.hasWorkstation(requiredWorkstation);

        ItemStack display;

        // An air stack counts the same as no stack, so the red placeholder is shown.
        if (currentWorkstation != null && !currentWorkstation.getType().isAir()) {
            // Show the actual workstation block
            display = currentWorkstation.clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                lore.add("");
                if (hasCorrectWorkstation) {
                    lore.add(ChatColor.GREEN + "✔ Correct workstation!");
                    lore.add(ChatColor.GRAY + "Trades can restock normally.");
                    // The glint marks a correct workstation, just as it marks the active trade and
                    // waiting XP.
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                } else {
                    lore.add(ChatColor.RED + "✘ Wrong workstation!");
                    lore.add(ChatColor.GRAY + "Required: " + ChatColor.WHITE + formatMaterial(requiredWorkstation));
                }
                lore.add("");
                lore.add(ChatColor.YELLOW + "Click to remove");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
        } else {
            // Empty workstation slot - show placeholder
            display = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.RED + "✘ Missing Workstation");
                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.GRAY + "Trades cannot restock!");
                lore.add("");
                // The placement hint is shown only when the profession maps to a workstation
                // material.
                if (requiredWorkstation != null) {
                    lore.add(ChatColor.GRAY + "Required: " + ChatColor.WHITE + formatMaterial(requiredWorkstation));
                    lore.add("");
                    lore.add(ChatColor.YELLOW + "Pick up a " + formatMaterial(requiredWorkstation));
                    lore.add(ChatColor.YELLOW + "from your inventory and click");
                    lore.add(ChatColor.YELLOW + "here to place it.");
                } else {
                    lore.add(ChatColor.GRAY + "No workstation needed");
                }
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
        }

        return display;
    }

    /**
     * Format a material name for display.
     */
    private String formatMaterial(Material material) {
        // Null gives "None". Otherwise each underscore becomes a space and each word is
        // capitalised.
        if (material == null)
            return "None";
        // CRAFTING_TABLE becomes "crafting table" and then "Crafting Table". Empty words from
        // doubled underscores are skipped, but their separating space is still added.
        String name = material.name().toLowerCase().replace("_", " ");
        String[] words = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (sb.length() > 0)
                sb.append(" ");
            if (!word.isEmpty()) {
                sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Format milliseconds into a readable time string.
     */
    private String formatTime(long millis) {
        // Whole units are truncated and only the two largest are shown. 3,725,000 ms is 3725 s, 62
        // min and 1 h, giving "1h 2m". 125,000 ms gives "2m 5s", and 900 ms gives "0s".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        if (hours > 0) {
            return String.format("%dh %dm", hours, minutes % 60);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }

    /**
     * The name is set only when meta exists. AIR has no item meta, so an air item comes back
     * unnamed.
     */
    private ItemStack createItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private String formatProfession(Villager.Profession profession) {
        // Lower-cases the whole name and upper-cases only its first letter, so underscores stay as
        // they are. The profession must be non-null, since name() is called on it.
        String name = profession.name().toLowerCase();
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    private String formatItemStack(ItemStack item) {
        if (item == null)
            return "None";
        // The words are built the same way as in formatMaterial, then prefixed with the stack
        // amount: a stack of 12 emeralds reads "12 Emerald", and null reads "None".
        String name = item.getType().name().toLowerCase().replace("_", " ");
        String[] words = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (sb.length() > 0)
                sb.append(" ");
            if (!word.isEmpty()) {
                sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
            }
        }
        return item.getAmount() + " " + sb.toString();
    }

    /**
     * Required by InventoryHolder. Bukkit hands this object back through getHolder(), which is how
     * the event handlers find the menu behind an inventory.
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public VillagerBlock getBlock() {
        return block;
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    /**
     * Open the GUI for a player (shows main page by default).
     */
    public static void open(SteadfastVillagersPlugin plugin, Player player, VillagerBlock block) {
        // Every entry point lands on the main page unless a page is named.
        open(plugin, player, block, Page.MAIN);
    }

    /**
     * Open the GUI for a player on a specific page.
     */
    public static void open(SteadfastVillagersPlugin plugin, Player player, VillagerBlock block, Page page) {
        // The viewer is recorded and the menu registered before the inventory opens. A tracked
        // menu this player already had is replaced in the map; handleClose later removes an entry
        // only if it still points to the closing menu, so the new entry survives.
        VillagerBlockGUI gui = new VillagerBlockGUI(plugin, block, page);
        gui.viewerUuid = player.getUniqueId();
        openGUIs.put(player.getUniqueId(), gui);
        player.openInventory(gui.getInventory());
    }

    /**
     * Handle inventory click events for VillagerBlockGUI.
     */
    public static void handleClick(SteadfastVillagersPlugin plugin, InventoryClickEvent event) {
        // Non-player clickers are ignored; the pattern variable binds the player for the handlers
        // below.
        if (!(event.getWhoClicked() instanceof Player player))
            return;

        Inventory topInv = event.getView().getTopInventory();
        // Clicks in any other inventory view end here untouched.
        if (!(topInv.getHolder() instanceof VillagerBlockGUI gui))
            return;

        // Raw slots 0 to 53 are this menu; 54 and above are the player's own inventory shown
        // beneath it.
        int slot = event.getRawSlot();

        // For Main page, only prevent clicks on the TOP inventory (the GUI).
        // Allow clicks in the player's own inventory (rawSlot >= 54).
        if (gui.currentPage == Page.MAIN) {
            // Main-page clicks in the player's inventory are left uncancelled, so the player can
            // move their own items while the menu is open.
            if (slot < GUI_SIZE) {
                event.setCancelled(true); // BLOCK all clicks on the top inventory for Main Page
            }
        } else {
            // For sub-pages, cancel everything to prevent ghost items
            event.setCancelled(true);
        }

        // Each page handler is given every click, from either inventory, after cancellation has
        // been decided.
        switch (gui.currentPage) {
            case MAIN -> handleMainPageClick(plugin, player, gui, slot, event);
            case INPUT -> handleInputPageClick(plugin, player, gui, slot, event);
            case OUTPUT -> handleOutputPageClick(plugin, player, gui, slot, event);
        }
    }

    /**
     * Handle clicks on the main GUI page.
     */
    private static void handleMainPageClick(SteadfastVillagersPlugin plugin, Player player,
            VillagerBlockGUI gui, int slot, InventoryClickEvent event) {
        // Cancel unconvert confirmation if clicking elsewhere
        if (gui.confirmingUnconvert && slot != SLOT_UNCONVERT) {
            // The menu is redrawn at once so the red button reverts. Processing goes on, so the
            // same click can still close, select a trade or press another button.
            gui.confirmingUnconvert = false;
            gui.buildGUI();
            // Don't return - continue processing the click
        }

        // Close button
        if (slot == SLOT_CLOSE) {
            // Returns before any other check. A pending unconvert confirmation has already been
            // cleared above.
            player.closeInventory();
            return;
        }

        // Unconvert button (bottom-left)
        if (slot == SLOT_UNCONVERT) {
            // Only owner or admin can unconvert
            boolean isOwner = gui.block.getOwnerUuid().equals(player.getUniqueId());
            // The owner or holders of the admin permission may unconvert; everyone else gets the
            // configured no-permission message and the confirmation state is left unchanged.
            boolean isAdmin = player.hasPermission("steadfastvillagers.admin");

            if (!isOwner && !isAdmin) {
                player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                return;
            }

            if (gui.confirmingUnconvert) {
                // Second click - confirm and execute
                if (plugin.getBlockManager().isBeingUnconverted(gui.block.getId())) {
                    player.sendMessage(ChatColor.YELLOW + "This block is already being unconverted.");
                    player.closeInventory();
                    return;
                }

                // Close GUI first
                player.closeInventory();

                // Unconvert the block
                Villager villager = plugin.getBlockManager().unconvertBlock(gui.block);
                if (villager != null) {
                    player.sendMessage(plugin.getConfigManager().getMessage("unconverted"));
                } else {
                    player.sendMessage(ChatColor.RED + "Failed to unconvert - please try again.");
                }
            } else {
                // First click - show confirmation
                gui.confirmingUnconvert = true;
                gui.buildGUI();
            }
            return;
        }

        // XP collection
        if (slot == SLOT_XP) {
            collectXP(plugin, player, gui);
            return;
        }

        // Input button
        if (slot == SLOT_INPUT_BUTTON) {
            // Shift+right is tested first because isShiftClick() is also true for it; in the other
            // order the take-all branch would catch it.
            if (event.isShiftClick() && event.isRightClick()) {
                // Shift+Right click: Add ALL of the held item type
                addAllOfItemType(plugin, player, gui);
            } else if (event.isShiftClick()) {
                // Shift-left-click: take ALL items and add to player inventory
                takeAllInput(plugin, player, gui);
            } else {
                // Regular click: open input inventory
                openInputInventory(plugin, player, gui.block);
            }
            return;
        }

        // Output button
        if (slot == SLOT_OUTPUT_BUTTON) {
            if (event.isShiftClick()) {
                // Shift-click: take ALL items and add to player inventory
                takeAllOutput(plugin, player, gui);
            } else {
                // Regular click: open output inventory
                openOutputInventory(plugin, player, gui.block);
            }
            return;
        }

        // Workstation slot (vanilla mode only)
        if (slot == SLOT_WORKSTATION && plugin.getConfigManager().getTradeLockMode().equals("VANILLA")
                && plugin.getConfigManager().isRequireWorkstation()) {
            handleWorkstationClick(plugin, player, gui, event);
            return;
        }

        // Trade selection
        for (int i = 0; i < SLOT_TRADES.length; i++) {
            // The index bound mirrors the drawing loop. Clicking an empty trade slot, past the
            // last trade, does nothing.
            if (slot == SLOT_TRADES[i] && i < gui.block.getTrades().size()) {
                StoredTrade trade = gui.block.getTrades().get(i);
                // Check if trade is unlocked at current level
                if (!trade.isUnlockedAt(gui.block.getVillagerLevel())) {
                    String unlockLevelName = gui.getLevelName(trade.getUnlockLevel());
                    player.sendMessage(
                            ChatColor.RED + "This trade is locked! Unlocks at " + unlockLevelName + ".");
                    return;
                }
                // The index is stored first, then the configured message gets its {input} and
                // {output} filled from the trade, and the redraw moves the glint to the new trade.
                gui.block.setActiveTradeIndex(i);
                player.sendMessage(plugin.getConfigManager().getMessage("trade-selected")
                        .replace("{input}", gui.formatItemStack(trade.getIngredient1()))
                        .replace("{output}", gui.formatItemStack(trade.getResult())));
                gui.buildGUI();
                return;
            }
        }
    }

    /**
     * Open the input inventory for adding items.
     */
    public static void openInputInventory(SteadfastVillagersPlugin plugin, Player player, VillagerBlock block) {
        // A new holder is made for each opening, tied to the block, the input type and this
        // viewer's UUID.
        VillagerInventoryHolder holder = new VillagerInventoryHolder(
                block, VillagerInventoryHolder.Type.INPUT, player.getUniqueId());
        Inventory inv = holder.getInventory();

        // Populate with buffer contents
        int slot = 0;
        for (Map.Entry<ItemStack, Integer> entry : block.getInputBuffer().entrySet()) {
            ItemStack item = entry.getKey();
            int remaining = entry.getValue();
            int maxStack = item.getMaxStackSize();

            // Each buffer entry is split into stacks no larger than the item's max stack size. 150
            // of a 64-stack item fill three slots with 64, 64 and 22; 40 ender pearls at 16 fill
            // 16, 16 and 8. Filling stops at 27 slots.
            while (remaining > 0 && slot < 27) {
                ItemStack stack = item.clone();
                int amount = Math.min(remaining, maxStack);
                stack.setAmount(amount);
                inv.setItem(slot++, stack);
                remaining -= amount;
            }
        }

        // The holder is registered before the inventory is shown to the player.
        holder.registerOpen();
        player.openInventory(inv);
    }

    /**
     * Open the output inventory for collecting items.
     */
    public static void openOutputInventory(SteadfastVillagersPlugin plugin, Player player, VillagerBlock block) {
        VillagerInventoryHolder holder = new VillagerInventoryHolder(
                block, VillagerInventoryHolder.Type.OUTPUT, player.getUniqueId());
        Inventory inv = holder.getInventory();

        // Populate with buffer contents
        int slot = 0;
        // Each stored stack is cloned into the next slot. Stacks beyond the twenty-seventh are
        // skipped, not merged.
        for (ItemStack item : block.getOutputBuffer()) {
            if (slot < 27) {
                inv.setItem(slot++, item.clone());
            }
        }
        // Called after populating and before registering and opening, in that order.
        holder.updatePopulatedVersion();

        holder.registerOpen();
        player.openInventory(inv);
    }

    /**
     * Handle clicks on the input buffer page.
     */
    private static void handleInputPageClick(SteadfastVillagersPlugin plugin, Player player,
            VillagerBlockGUI gui, int slot, InventoryClickEvent event) {

        // Back button
        if (slot == SLOT_BACK) {
            // Back opens a fresh main menu through open, which replaces this viewer's map entry.
            open(plugin, player, gui.block, Page.MAIN);
            return;
        }

        // Shift-click in player inventory adds the clicked stack to the buffer
        if (event.isShiftClick() && slot >= GUI_SIZE) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && clicked.getType() != Material.AIR) {
                // A clone goes into the buffer, then the source slot is emptied, so the item is
                // not duplicated.
                gui.block.addToInputBuffer(clicked.clone());
                player.sendMessage(plugin.getConfigManager().getMessage("items-added")
                        .replace("{amount}", String.valueOf(clicked.getAmount()))
                        .replace("{item}", clicked.getType().name().toLowerCase().replace("_", " ")));
                if (event.getClickedInventory() != null) {
                    event.getClickedInventory().setItem(event.getSlot(), null);
                }
                // saveBlock returns a future whose follow-up may run off the server thread. The
                // repaint is therefore scheduled back onto the main thread, after the save has
                // finished.
                plugin.getDatabaseManager().saveBlock(gui.block).thenRun(() -> {
                    Bukkit.getScheduler().runTask(plugin, gui::buildGUI);
                });
            }
            return;
        }

        // Buffer slot clicks
        boolean isBufferSlot = false;
        int bufferIndex = -1;
        // Finds the clicked slot's index in BUFFER_SLOTS, which is also the entry's index in the
        // buffer's iteration order.
        for (int i = 0; i < BUFFER_SLOTS.length; i++) {
            if (slot == BUFFER_SLOTS[i]) {
                isBufferSlot = true;
                bufferIndex = i;
                break;
            }
        }

        // Handle buffer slot clicks with cursor/slot item
        if (isBufferSlot) {
            ItemStack cursor = event.getCursor();
            ItemStack slotItem = event.getCurrentItem();

            // If player has items on cursor, add to buffer
            if (cursor != null && cursor.getType() != Material.AIR) {
                // Cursor items are added in full, whatever slot was clicked. The cursor is cleared
                // in a task on the next tick, once this click event has been handled.
                gui.block.addToInputBuffer(cursor.clone());
                player.sendMessage(plugin.getConfigManager().getMessage("items-added")
                        .replace("{amount}", String.valueOf(cursor.getAmount()))
                        .replace("{item}", cursor.getType().name().toLowerCase().replace("_", " ")));
                // Clear cursor safely
                Bukkit.getScheduler().runTask(plugin, () -> player.setItemOnCursor(null));
                plugin.getDatabaseManager().saveBlock(gui.block).thenRun(() -> {
                    Bukkit.getScheduler().runTask(plugin, gui::buildGUI);
                });
                return;
            }

            // Clicks on the lime placeholders or the gray filler take nothing out.
            if (slotItem != null && slotItem.getType() != Material.AIR &&
                    slotItem.getType() != Material.LIME_STAINED_GLASS_PANE &&
                    slotItem.getType() != Material.GRAY_STAINED_GLASS_PANE) {
                // Remove one stack from buffer
                List<Map.Entry<ItemStack, Integer>> inputItems = new ArrayList<>(
                        gui.block.getInputBuffer().entrySet());
                // The index is read against a fresh copy of the entries. A slot past the current
                // end of the buffer does nothing.
                if (bufferIndex < inputItems.size()) {
                    Map.Entry<ItemStack, Integer> entry = inputItems.get(bufferIndex);
                    ItemStack toRemove = entry.getKey();
                    // At most 64 come out per click. An entry of 150 loses 64 and leaves 86; an
                    // entry of 30 is emptied.
                    int amountToRemove = Math.min(entry.getValue(), 64); // Remove one stack

                    // The player receives items only if the buffer reports a successful removal. A
                    // failed removal just redraws on the next tick.
                    if (gui.block.removeFromInputBuffer(toRemove, amountToRemove)) {
                        ItemStack give = toRemove.clone();
                        give.setAmount(amountToRemove);
                        // Without an empty slot the whole stack is dropped at the player's feet
                        // rather than merged into partial stacks, and so is what doesn't fit.
                        if (player.getInventory().firstEmpty() != -1) {
                            player.getInventory().addItem(give).values().forEach(left ->
                                    player.getWorld().dropItemNaturally(player.getLocation(), left));
                        } else {
                            player.getWorld().dropItemNaturally(player.getLocation(), give);
                        }
                        player.sendMessage(plugin.getConfigManager().getMessage("items-removed")
                                .replace("{amount}", String.valueOf(amountToRemove))
                                .replace("{item}", toRemove.getType().name().toLowerCase().replace("_", " ")));
                        plugin.getDatabaseManager().saveBlock(gui.block).thenRun(() -> {
                            Bukkit.getScheduler().runTask(plugin, gui::buildGUI);
                        });
                    } else {
                        Bukkit.getScheduler().runTask(plugin, gui::buildGUI);
                    }
                }
                return;
            }
        }

        // Player inventory clicks - regular click (without shift) - treat as add
        if (slot >= GUI_SIZE) {
            // A plain click on a stack in the player's inventory also moves that whole stack into
            // the buffer, like the shift-click branch.
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && clicked.getType() != Material.AIR) {
                gui.block.addToInputBuffer(clicked.clone());
                player.sendMessage(plugin.getConfigManager().getMessage("items-added")
                        .replace("{amount}", String.valueOf(clicked.getAmount()))
                        .replace("{item}", clicked.getType().name().toLowerCase().replace("_", " ")));
                if (event.getClickedInventory() != null) {
                    event.getClickedInventory().setItem(event.getSlot(), null);
                }
                plugin.getDatabaseManager().saveBlock(gui.block).thenRun(() -> {
                    Bukkit.getScheduler().runTask(plugin, gui::buildGUI);
                });
            }
            return;
        }

    }

    /**
     * Handle clicks on the output buffer page.
     * Items REMAIN in output buffer until explicitly collected - nothing is
     * automatic.
     */
    private static void handleOutputPageClick(SteadfastVillagersPlugin plugin, Player player,
            VillagerBlockGUI gui, int slot, InventoryClickEvent event) {

        // Back button
        if (slot == SLOT_BACK) {
            open(plugin, player, gui.block, Page.MAIN);
            return;
        }

        // Collect all button
        if (slot == 53) {
            // Counts items actually delivered, for the message.
            int collected = 0;
            // Takes stacks from the buffer until it is empty or one stack does not fully fit.
            while (gui.block.hasOutput()) {
                ItemStack item = gui.block.removeFromOutputBuffer();
                if (item != null) {
                    java.util.HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
                    if (leftover.isEmpty()) {
                        collected += item.getAmount();
                    } else {
                        // Put back what didn't fit
                        for (ItemStack left : leftover.values()) {
                            // Leftovers go back through addToOutputBuffer with 27 as its second
                            // argument, the same value takeAllOutput uses.
                            gui.block.addToOutputBuffer(left, 27);
                        }
                        // Only what fit is counted. A stack of 64 with 20 left over adds 44, then
                        // collection stops.
                        collected += item.getAmount() - leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                        break;
                    }
                }
            }
            if (collected > 0) {
                player.sendMessage(plugin.getConfigManager().getMessage("items-collected")
                        .replace("{amount}", String.valueOf(collected)));
                // The save is started only when something moved and is not awaited; the menu
                // redraws right away either way.
                plugin.getDatabaseManager().saveBlock(gui.block);
            }
            gui.buildGUI();
            return;
        }

        // Individual item collection
        for (int i = 0; i < BUFFER_SLOTS.length; i++) {
            if (slot == BUFFER_SLOTS[i]) {
                List<ItemStack> outputItems = gui.block.getOutputBuffer();
                if (i < outputItems.size()) {
                    // The stack is removed by the clicked slot's index, which matches list order
                    // from buildOutputPage.
                    ItemStack item = gui.block.removeFromOutputBuffer(i);
                    if (item != null) {
                        // With a free slot the stack goes into the inventory; without one, it is
                        // dropped at the player's feet.
                        if (player.getInventory().firstEmpty() != -1) {
                            player.getInventory().addItem(item);
                        } else {
                            player.getWorld().dropItemNaturally(player.getLocation(), item);
                        }
                        gui.buildGUI();
                    }
                }
                return;
            }
        }
    }

    /**
     * Collect all stored XP to the player, including mending support.
     */
    private static void collectXP(SteadfastVillagersPlugin plugin, Player player, VillagerBlockGUI gui) {
        // The returned amount is the XP handed out below. Zero ends the method without a message
        // or redraw.
        int xp = gui.block.collectXp();
        if (xp > 0) {
            // Check for mending
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            // Mending repair applies only when config allows it, the main-hand item has Mending
            // and its material has durability.
            if (plugin.getConfigManager().isAllowMending()
                    && mainHand.containsEnchantment(Enchantment.MENDING)
                    && mainHand.getType().getMaxDurability() > 0) {

                ItemMeta meta = mainHand.getItemMeta();
                if (meta instanceof Damageable damageable) {
                    int damage = damageable.getDamage();
                    if (damage > 0) {
                        // Repair 2 durability per XP point
                        int repair = Math.min(damage, xp * 2);
                        // Rounds up, so an odd repair costs a whole extra point: repairing 5 uses
                        // 3 XP.
                        int xpUsed = (repair + 1) / 2;
                        xp -= xpUsed;

                        damageable.setDamage(damage - repair);
                        mainHand.setItemMeta(meta);

                        player.sendMessage(plugin.getConfigManager().getMessage("xp-collected")
                                .replace("{amount}", String.valueOf(xpUsed)) + " (Mending)");
                    }
                }
            }

            // XP not spent on mending goes to the player, so one collection can send both the
            // mending message and the plain message.
            if (xp > 0) {
                player.giveExp(xp);
                player.sendMessage(plugin.getConfigManager().getMessage("xp-collected")
                        .replace("{amount}", String.valueOf(xp)));
            }
            gui.buildGUI();
        }
    }

    /**
     * Take all items from input inventory.
     * Items stay if inventory is full.
     */
    private static void takeAllInput(SteadfastVillagersPlugin plugin, Player player, VillagerBlockGUI gui) {
        int totalCollected = 0;
        boolean inventoryFull = false;

        // The block's write lock is held for the whole transfer and save. It is released in
        // finally, even if adding items or saving throws.
        gui.block.lockForWrite();
        try {
            // Iterates a copy of the entries, so removing from the buffer inside the loop does not
            // change the collection being walked.
            List<Map.Entry<ItemStack, Integer>> inputItems = new ArrayList<>(
                    gui.block.getInputBuffer().entrySet());

            for (Map.Entry<ItemStack, Integer> entry : inputItems) {
                if (inventoryFull)
                    break;

                ItemStack item = entry.getKey();
                int amount = entry.getValue();

                while (amount > 0) {
                    // Hands items out in stacks of at most the max stack size. 100 of a 64-stack
                    // item go as 64, then 36.
                    int stackSize = Math.min(amount, item.getMaxStackSize());
                    ItemStack give = item.clone();
                    give.setAmount(stackSize);

                    java.util.HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(give);
                    if (leftover.isEmpty()) {
                        // The buffer is reduced only after the inventory accepted the whole stack,
                        // so items are never lost or duplicated across the two.
                        gui.block.removeFromInputBuffer(item, stackSize);
                        totalCollected += stackSize;
                        amount -= stackSize;
                    } else {
                        // Inventory full - remove only what was added
                        int added = stackSize
                                - leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                        if (added > 0) {
                            gui.block.removeFromInputBuffer(item, added);
                            totalCollected += added;
                        }
                        inventoryFull = true;
                        break;
                    }
                }
            }

            if (totalCollected > 0) {
                player.sendMessage(plugin.getConfigManager().getMessage("items-collected")
                        .replace("{amount}", String.valueOf(totalCollected)));
                // The save runs synchronously while the lock is still held, so the stored copy
                // matches what was removed.
                plugin.getDatabaseManager().saveBlockSync(gui.block);
            }
        } finally {
            gui.block.unlockWrite();
        }

        // The redraw and inventory resend happen after the lock is released; updateInventory
        // resends the player's item view to the client.
        gui.buildGUI();
        player.updateInventory();
    }

    /**
     * Take all items from output inventory.
     * Items stay if inventory is full.
     */
    private static void takeAllOutput(SteadfastVillagersPlugin plugin, Player player, VillagerBlockGUI gui) {
        int totalCollected = 0;

        // The same locking pattern as takeAllInput: the lock covers the transfer and the
        // synchronous save, and finally releases it.
        gui.block.lockForWrite();
        try {
            // Pulls stacks from the buffer until it is empty or one does not fully fit. Leftovers
            // are returned before stopping.
            while (gui.block.hasOutput()) {
                ItemStack item = gui.block.removeFromOutputBuffer();
                if (item == null)
                    continue;

                java.util.HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
                if (leftover.isEmpty()) {
                    totalCollected += item.getAmount();
                } else {
                    // Inventory full - put back what didn't fit
                    for (ItemStack left : leftover.values()) {
                        // The part that did not fit is put back with 27 as the second argument, as
                        // in the collect-all button.
                        gui.block.addToOutputBuffer(left, 27);
                    }
                    totalCollected += item.getAmount() - leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                    break;
                }
            }

            if (totalCollected > 0) {
                player.sendMessage(plugin.getConfigManager().getMessage("items-collected")
                        .replace("{amount}", String.valueOf(totalCollected)));
                plugin.getDatabaseManager().saveBlockSync(gui.block);
            }
        } finally {
            gui.block.unlockWrite();
        }

        gui.buildGUI();
        player.updateInventory();
    }

    /**
     * Handle clicks on the workstation slot (vanilla trade lock mode).
     * Cursor-based system: pick up workstation from inventory, place in slot.
     */
    private static void handleWorkstationClick(SteadfastVillagersPlugin plugin, Player player,
            VillagerBlockGUI gui, InventoryClickEvent event) {
        // The material needed for the block's profession. It may be null, in which case no cursor
        // item can match it.
        Material requiredWorkstation = plugin.getConfigManager().getWorkstationFor(gui.block.getProfession());
        ItemStack currentWorkstation = gui.block.getWorkstationBlock();
        ItemStack cursor = event.getCursor();

        // If a workstation is already stored, any click removes it, even with an item on the
        // cursor. It goes into the inventory if there is a free slot, or is dropped at the
        // player's feet otherwise.
        if (currentWorkstation != null && !currentWorkstation.getType().isAir()) {
            // Remove workstation (return to inventory)
            if (player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(currentWorkstation.clone());
            } else {
                player.getWorld().dropItemNaturally(player.getLocation(), currentWorkstation.clone());
            }
            gui.block.setWorkstationBlock(null);
            player.sendMessage(ChatColor.YELLOW + "Workstation removed.");
            plugin.getDatabaseManager().saveBlock(gui.block);
            gui.buildGUI();
            return;
        }

        // If player has an item on cursor, try to place it
        if (cursor != null && !cursor.getType().isAir()) {
            // Only an exact material match is accepted; anything else gets a message naming the
            // required block and the cursor is left alone.
            if (cursor.getType() == requiredWorkstation) {
                // Place just 1 of the workstation
                ItemStack toPlace = cursor.clone();
                toPlace.setAmount(1);
                gui.block.setWorkstationBlock(toPlace);
                // A single item is taken. A larger cursor stack is shrunk in place, and a lone
                // item is cleared from the cursor on the next tick.
                if (cursor.getAmount() > 1) {
                    cursor.setAmount(cursor.getAmount() - 1);
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> player.setItemOnCursor(null));
                }
                player.sendMessage(ChatColor.GREEN + "Workstation placed! Trades can now restock.");
                plugin.getDatabaseManager().saveBlock(gui.block);
                gui.buildGUI();
            } else {
                player.sendMessage(ChatColor.RED + "This profession requires: " +
                        gui.formatMaterial(requiredWorkstation));
            }
        }
    }

    /**
     * Add all items of the same type as what's in the player's main hand.
     * Iterates through the player inventory and pulls every slot matching the held
     * item.
     */
    private static void addAllOfItemType(SteadfastVillagersPlugin plugin, Player player, VillagerBlockGUI gui) {
        // The held stack is the template; an empty hand gets a hint and changes nothing.
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand == null || mainHand.getType() == Material.AIR) {
            player.sendMessage(ChatColor.YELLOW + "Hold an item in your main hand to add all of that type.");
            return;
        }

        int totalAdded = 0;
        // Search the full player inventory for matching items
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            // Walks every slot index the inventory reports. isSimilar ignores amount, so each
            // stack with the same type and meta matches, including the held stack itself.
            ItemStack invItem = player.getInventory().getItem(i);
            if (invItem == null || !invItem.isSimilar(mainHand)) {
                continue;
            }

            // A clone goes into the buffer before the slot is emptied, so each matched stack moves
            // exactly once.
            gui.block.addToInputBuffer(invItem.clone());
            totalAdded += invItem.getAmount();
            player.getInventory().setItem(i, null);
        }

        if (totalAdded > 0) {
            player.sendMessage(plugin.getConfigManager().getMessage("items-added")
                    .replace("{amount}", String.valueOf(totalAdded))
                    .replace("{item}", mainHand.getType().name().toLowerCase().replace("_", " ")));
            plugin.getDatabaseManager().saveBlock(gui.block);
        }
        // The menu is redrawn even when nothing matched, so the input count stays current.
        gui.buildGUI();
    }

    /**
     * Handle inventory drag events.
     * Drags that touch the GUI (top inventory) are cancelled; on the input page
     * the dragged items are added to the input buffer instead.
     */
    public static void handleDrag(SteadfastVillagersPlugin plugin, InventoryDragEvent event) {
        // The same player and holder checks as handleClick; drags in unrelated views are ignored.
        if (!(event.getWhoClicked() instanceof Player player))
            return;

        Inventory topInv = event.getView().getTopInventory();
        if (!(topInv.getHolder() instanceof VillagerBlockGUI gui))
            return;

        // If this is an INPUT page and the drag targets the GUI (top inventory)
        if (gui.currentPage == Page.INPUT) {
            // A drag counts as touching the menu if any affected raw slot is below 54.
            boolean touchesGUI = false;
            for (int slot : event.getRawSlots()) {
                if (slot < GUI_SIZE) {
                    touchesGUI = true;
                    break;
                }
            }

            if (touchesGUI) {
                // Block the drag itself
                event.setCancelled(true);

                // Manually add the dragged items to the input buffer
                ItemStack dragged = event.getOldCursor();
                // The whole cursor stack as it was before the drag is added, not just the part
                // spread over top slots. The cursor is cleared on the next tick and the menu
                // redraws after the save.
                if (dragged != null && dragged.getType() != Material.AIR) {
                    gui.block.addToInputBuffer(dragged.clone());
                    player.sendMessage(plugin.getConfigManager().getMessage("items-added")
                            .replace("{amount}", String.valueOf(dragged.getAmount()))
                            .replace("{item}", dragged.getType().name().toLowerCase().replace("_", " ")));

                    // Clear the cursor since we "added" the items
                    Bukkit.getScheduler().runTask(plugin, () -> player.setItemOnCursor(null));
                    plugin.getDatabaseManager().saveBlock(gui.block).thenRun(() -> {
                        Bukkit.getScheduler().runTask(plugin, gui::buildGUI);
                    });
                }
            }
            // On the input page, drags wholly inside the player's inventory are left alone.
            return;
        }

        // For other pages, cancel if any slot of the top inventory is affected
        for (int slot : event.getRawSlots()) {
            // On the main and output pages, a drag that reaches any menu slot is cancelled whole;
            // drags only in the player's inventory proceed.
            if (slot < GUI_SIZE) {
                // Touches the custom GUI -> Block
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Handle inventory close events.
     */
    public static void handleClose(InventoryCloseEvent event) {
        // Only the tracking entry of the closed GUI is removed, not that of one opened in its place;
        // the block's data is not touched.
        openGUIs.remove(event.getPlayer().getUniqueId(), event.getInventory().getHolder());
    }

    /**
     * Force close all open GUIs for a block.
     */
    public static void forceCloseForBlock(VillagerBlock block) {
        // Matching viewers are collected first and removed from the map in a second pass, after
        // all their views have been closed.
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, VillagerBlockGUI> entry : openGUIs.entrySet()) {
            if (entry.getValue().block.getId() == block.getId()) {
                toRemove.add(entry.getKey());
                Player player = Bukkit.getPlayer(entry.getKey());
                // Only online players are closed, but every matching entry is removed from
                // tracking.
                if (player != null && player.isOnline()) {
                    player.closeInventory();
                }
            }
        }
        for (UUID uuid : toRemove) {
            openGUIs.remove(uuid);
        }
    }

    /**
     * Remove a player from GUI tracking without closing their inventory.
     */
    public static void forceCloseForPlayer(Player player) {
        // Removes the entry whichever menu it points to, unlike handleClose's conditional remove.
        openGUIs.remove(player.getUniqueId());
    }

    /**
     * Get all currently open GUIs.
     */
    public static Collection<VillagerBlockGUI> getOpenGUIs() {
        // A read-only view backed by the live map, so it reflects menus opened or closed after it
        // was returned.
        return Collections.unmodifiableCollection(openGUIs.values());
    }

    /**
     * Refresh all open GUIs (when block data changes elsewhere).
     */
    public static void refreshAllOpenGUIs() {
        // Repaints each tracked menu in place; viewers see the change without reopening.
        for (VillagerBlockGUI gui : openGUIs.values()) {
            gui.buildGUI();
        }
    }

    /**
     * Refresh GUIs for a specific block (when that block's data changes).
     */
    public static void refreshGUIsForBlock(VillagerBlock block) {
        // Only menus showing the given block, matched by id, are repainted.
        for (VillagerBlockGUI gui : openGUIs.values()) {
            if (gui.block.getId() == block.getId()) {
                gui.buildGUI();
            }
        }
    }
}
