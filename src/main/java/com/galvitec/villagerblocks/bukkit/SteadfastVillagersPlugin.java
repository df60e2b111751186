/*
 * Plugin entry point that builds the shared services in a fixed order in onEnable and takes them
 * down in a fixed order in onDisable. Listeners and commands receive this object and reach the
 * services through its getters, and getInstance gives static access to it. The config file is
 * saved before ConfigManager is built, HeadUtil is initialized after the tint service exists, and
 * blocks are loaded only after the database has initialized. If database initialization fails,
 * enabling stops early and the later fields stay null, which is why onDisable checks each one for
 * null.
 */
package com.galvitec.villagerblocks.bukkit;

import com.galvitec.villagerblocks.bukkit.command.VillagerBlocksAdminCommand;
import com.galvitec.villagerblocks.bukkit.command.VillagerBlocksCommand;
import com.galvitec.villagerblocks.bukkit.config.ConfigManager;
import com.galvitec.villagerblocks.bukkit.gui.VillagerInventoryHolder;
import com.galvitec.villagerblocks.bukkit.integration.FloodgateHook;
import com.galvitec.villagerblocks.bukkit.integration.GriefPreventionHook;
import com.galvitec.villagerblocks.bukkit.listener.BlockBreakListener;
import com.galvitec.villagerblocks.bukkit.listener.BlockInteractListener;
import com.galvitec.villagerblocks.bukkit.listener.BlockPlaceListener;
import com.galvitec.villagerblocks.bukkit.listener.ChunkListener;
import com.galvitec.villagerblocks.bukkit.listener.ConversionListener;
import com.galvitec.villagerblocks.bukkit.listener.HopperListener;
import com.galvitec.villagerblocks.bukkit.listener.InventoryListener;
import com.galvitec.villagerblocks.bukkit.listener.PistonListener;
import com.galvitec.villagerblocks.bukkit.listener.PlayerListener;
import com.galvitec.villagerblocks.bukkit.manager.TradeProcessor;
import com.galvitec.villagerblocks.bukkit.manager.VillagerBlockManager;
import com.galvitec.villagerblocks.bukkit.storage.DatabaseManager;
import com.galvitec.villagerblocks.bukkit.util.DisplayEntityManager;
import com.galvitec.villagerblocks.bukkit.util.FoliaHelper;
import com.galvitec.villagerblocks.bukkit.util.HeadUtil;
import com.galvitec.villagerblocks.bukkit.util.TextureTintService;

import org.bukkit.plugin.java.JavaPlugin;

public class SteadfastVillagersPlugin extends JavaPlugin {
    
    /**
     * Set at the start of onEnable, so it is null before the plugin is enabled.
     */
    private static SteadfastVillagersPlugin instance;
    
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private VillagerBlockManager blockManager;
    private TradeProcessor tradeProcessor;
    private GriefPreventionHook griefPreventionHook;
    private DisplayEntityManager displayEntityManager;
    private TextureTintService textureTintService;
    private HopperListener hopperListener;
    
    @Override
    public void onEnable() {
        // Assigned first so that getInstance already works inside any constructor called later in
        // this method.
        instance = this;
        
        // Check if running on Folia
        if (FoliaHelper.isFolia()) {
            getLogger().info("Folia/ShreddedPaper detected - using region-aware scheduling");
        }
        
        // Load configuration
        saveDefaultConfig();
        // saveDefaultConfig writes the bundled config.yml only when none exists, so a config file
        // is on disk before ConfigManager is created.
        configManager = new ConfigManager(this);
        
        // Check for Floodgate (Bedrock player support)
        FloodgateHook.init(getLogger());
        
        // Initialize texture tint service
        textureTintService = new TextureTintService(this);
        
        // Initialize HeadUtil with ConfigManager and TextureTintService
        HeadUtil.init(configManager, textureTintService);
        
        // Check if we need to generate textures
        if (!textureTintService.isFullyCached()) {
            getLogger().info("Tinted textures not fully cached - will generate in background...");
            // onEnable does not wait for the returned future, and enabling continues at once. The
            // callback only logs that generation finished.
            textureTintService.generateMissingTextures().thenRun(() -> {
                getLogger().info("Tinted texture generation completed!");
            });
        }
        
        // Initialize database
        databaseManager = new DatabaseManager(this);
        // On failure the plugin disables itself and returns. The display manager, block manager,
        // trade processor, GriefPrevention hook, listeners and commands are never created, so
        // their getters return null.
        if (!databaseManager.initialize()) {
            getLogger().severe("Failed to initialize database! Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize display entity manager
        displayEntityManager = new DisplayEntityManager(this);

        // Initialize block manager
        blockManager = new VillagerBlockManager(this);
        
        // Load all blocks and start auto-save
        blockManager.loadAllBlocks();
        // Auto-save is started only after loadAllBlocks has run.
        blockManager.startAutoSave();
        
        // Start trade processor
        tradeProcessor = new TradeProcessor(this);
        tradeProcessor.start();
        
        // Check for GriefPrevention
        if (getServer().getPluginManager().getPlugin("GriefPrevention") != null) {
            // The hook is created only when a plugin named GriefPrevention is present. Otherwise
            // the field stays null, and callers of getGriefPreventionHook must allow for that.
            griefPreventionHook = new GriefPreventionHook(this);
            getLogger().info("Hooked into GriefPrevention!");
        }
        
        // Register listeners
        registerListeners();
        
        // Start villager GUI refresh task
        VillagerInventoryHolder.startRefreshTask(this);
        
        // Register commands
        VillagerBlocksCommand vbCommand = new VillagerBlocksCommand(this);
        // getCommand returns null for a name not declared in the plugin description, and that
        // would make these calls throw.
        getCommand("steadfastvillagers").setExecutor(vbCommand);
        getCommand("steadfastvillagers").setTabCompleter(vbCommand);
        
        // Register admin command
        VillagerBlocksAdminCommand vbAdminCommand = new VillagerBlocksAdminCommand(this);
        getCommand("svadmin").setExecutor(vbAdminCommand);
        getCommand("svadmin").setTabCompleter(vbAdminCommand);
        
        getLogger().info("SteadfastVillagers enabled!");
    }
    
    @Override
    public void onDisable() {
        getLogger().info("SteadfastVillagers shutting down...");

        // 1. Close (and sync) open villager inventories, then stop the refresh task, which
        // forgets the open views
        VillagerInventoryHolder.closeAllAndSync(this);
        VillagerInventoryHolder.stopRefreshTask();

        // 2. Stop TradeProcessor
        if (tradeProcessor != null) {
            tradeProcessor.stop();
        }

        // 3. Stop auto-save task
        if (blockManager != null) {
            blockManager.stopAutoSave();
        }

        // 4. Begin database shutdown
        if (databaseManager != null) {
            // The synchronous save below runs after beginShutdown and before close, so the final
            // write reaches the database while it is still open.
            databaseManager.beginShutdown();
        }

        // 5. Synchronously save all blocks
        if (blockManager != null) {
            blockManager.saveAllBlocksSync();
        }

        // 6. Close the database
        if (databaseManager != null) {
            databaseManager.close();
        }

        getLogger().info("SteadfastVillagers disabled!");
    }
    
    /**
     * Each listener gets the plugin reference. Only the HopperListener is also kept in a field,
     * and getHopperListener exposes it.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new ConversionListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockPlaceListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockBreakListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockInteractListener(this), this);
        hopperListener = new HopperListener(this);
        getServer().getPluginManager().registerEvents(hopperListener, this);
        getServer().getPluginManager().registerEvents(new InventoryListener(this), this);
        getServer().getPluginManager().registerEvents(new ChunkListener(this), this);
        getServer().getPluginManager().registerEvents(new PistonListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
    }
    
    /**
     * Returns null before onEnable has started.
     */
    public static SteadfastVillagersPlugin getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public VillagerBlockManager getBlockManager() {
        return blockManager;
    }
    
    public TradeProcessor getTradeProcessor() {
        return tradeProcessor;
    }
    
    public GriefPreventionHook getGriefPreventionHook() {
        return griefPreventionHook;
    }
    
    public DisplayEntityManager getDisplayEntityManager() {
        return displayEntityManager;
    }
    
    public TextureTintService getTextureTintService() {
        return textureTintService;
    }
    
    /**
     * Null until registerListeners has run, so it is also null when database initialization
     * failed.
     */
    public HopperListener getHopperListener() {
        return hopperListener;
    }
}
