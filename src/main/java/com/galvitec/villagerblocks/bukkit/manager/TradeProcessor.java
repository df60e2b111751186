/*
 * Runs a repeating server task that, for each loaded villager block, pulls hopper input, attempts
 * at most one automatic trade, pushes hopper output and updates the block's status indicator.
 * processTick drives processBlock, which passes a trade through restock, unlock, lock, cooldown,
 * rate-limit, output-space and ingredient checks before executeTrade moves items under the block's
 * write lock. Each trade is written to a pending log before items move, and the entry is cleared
 * only after a rollback or a successful synchronous save. start must run before any tick, and stop
 * cancels the timer and shuts the log down.
 */
package com.galvitec.villagerblocks.bukkit.manager;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.gui.VillagerBlockGUI;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;
import com.galvitec.villagerblocks.bukkit.model.VillagerLevel;
import com.galvitec.villagerblocks.bukkit.service.LevelUpEffectService;
import com.galvitec.villagerblocks.bukkit.storage.TradeLog;
import com.galvitec.villagerblocks.bukkit.util.HeadUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TradeProcessor {

    private final SteadfastVillagersPlugin plugin;
    private final LevelUpEffectService levelUpEffectService;
    private final TradeLog tradeLog;
    private BukkitTask task;

    /**
     * Last trade time in milliseconds, keyed by block id. Blocks with an id of zero or less are
     * never recorded, so the rate limit does not apply to them.
     */
    private final Map<Integer, Long> lastTradeTimeByBlock = new ConcurrentHashMap<>();
    /**
     * A fixed 50 ms floor between trades of one block, applied on top of the configured cooldown.
     */
    private static final long MIN_TRADE_INTERVAL_MS = 50;
    /**
     * The rate-limit map is pruned at most once every 300000 ms (five minutes).
     */
    private static final long RATE_LIMIT_CLEANUP_INTERVAL_MS = 300000;
    private long lastRateLimitCleanup = System.currentTimeMillis();

    /**
     * Returns false only while the block's last recorded trade is under 50 ms old. For example,
     * with a last trade at 1000 and now at 1030, the gap is 30, so the trade is refused.
     */
    private boolean canTrade(VillagerBlock block) {
        if (block.getId() <= 0) return true;

        long now = System.currentTimeMillis();
        Long last = lastTradeTimeByBlock.get(block.getId());
        if (last != null && now - last < MIN_TRADE_INTERVAL_MS) {
            return false;
        }
        return true;
    }

    private void recordTrade(VillagerBlock block) {
        if (block.getId() > 0) {
            lastTradeTimeByBlock.put(block.getId(), System.currentTimeMillis());
        }
    }

    /**
     * Removing entries older than a minute cannot change any outcome, because an entry older than
     * 50 ms no longer blocks a trade. Pruning only keeps the map from growing.
     */
    private void cleanupRateLimitMap() {
        long now = System.currentTimeMillis();
        if (now - lastRateLimitCleanup < RATE_LIMIT_CLEANUP_INTERVAL_MS) return;

        lastRateLimitCleanup = now;
        // Drop entries that have not traded in the last minute
        long staleThreshold = now - 60000;
        lastTradeTimeByBlock.entrySet().removeIf(entry -> entry.getValue() < staleThreshold);
    }

    /**
     * The trade log is created here but is not initialized until start.
     */
    public TradeProcessor(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
        this.levelUpEffectService = new LevelUpEffectService(plugin);
        this.tradeLog = new TradeLog(plugin);
    }

    public TradeLog getTradeLog() {
        return tradeLog;
    }

    /**
     * The log is initialized before the timer is scheduled so the first tick can use it. The timer
     * first fires after 20 ticks and then every 10 ticks.
     */
    public void start() {
        tradeLog.initialize();

        task = new BukkitRunnable() {
            @Override
            public void run() {
                processTick();
            }
        }.runTaskTimer(plugin, 20L, 10L);
    }

    /**
     * Clearing the task handle lets start schedule a fresh timer later. The log is shut down even
     * when no timer was running.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        tradeLog.shutdown();
    }

    private void processTick() {
        long currentTime = System.currentTimeMillis();
        // Cooldown ticks are converted at 50 ms per tick, so 40 ticks become 2000 ms.
        int cooldownMs = plugin.getConfigManager().getCooldownTicks() * 50;
        int activationRange = plugin.getConfigManager().getActivationRange();

        cleanupRateLimitMap();

        for (VillagerBlock block : plugin.getBlockManager().getLoadedBlocks()) {
            // A range of zero or less turns this check off. Otherwise a block with no player
            // nearby is skipped entirely, including its hopper transfers and indicator update.
            if (activationRange > 0 && !isPlayerInRange(block.getLocation(), activationRange)) {
                continue;
            }

            // Input is pulled before the trade so newly arrived items can be spent this tick.
            // Output is pushed after it so the new result can leave at once.
            plugin.getHopperListener().processHopperInput(block);
            processBlock(block, currentTime, cooldownMs);
            plugin.getHopperListener().processHopperOutput(block);

            // The indicator is chosen in priority order: output full, then restocking (VANILLA
            // mode only), then input empty. A block with no active trade stays NORMAL.
            StoredTrade activeTrade = block.getActiveTrade();
            HeadUtil.IndicatorState indicatorState = HeadUtil.IndicatorState.NORMAL;

            if (activeTrade != null) {
                if (!block.canFitInOutput(activeTrade.getResult(), 
                        plugin.getConfigManager().getOutputBufferSize())) {
                    indicatorState = HeadUtil.IndicatorState.OUTPUT_FULL;
                } else if (activeTrade.isLocked() && 
                           plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
                    indicatorState = HeadUtil.IndicatorState.RESTOCKING;
                } else if (!activeTrade.canExecute(block.getInputBuffer(), 
                                                    calculateTotalDiscount(block))) {
                    indicatorState = HeadUtil.IndicatorState.INPUT_EMPTY;
                }
            }

            plugin.getDisplayEntityManager().setIndicatorState(block, indicatorState);
        }

        // Open GUIs are refreshed once per tick, after every block has been processed.
        VillagerBlockGUI.refreshAllOpenGUIs();
    }

    private boolean isPlayerInRange(Location location, int range) {
        if (location.getWorld() == null) return false;

        // Comparing squared distances avoids square roots; a range of 10 is compared against 100.
        double rangeSquared = range * range;
        for (Player player : location.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= rangeSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * In VANILLA mode the restock step runs before the trade checks, so a trade restocked here can
     * execute in the same tick.
     */
    private void processBlock(VillagerBlock block, long currentTime, int cooldownMs) {
        if (plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
            // Multiplying by 50L keeps the product a long; 1200 ticks become 60000 ms.
            long restockIntervalMs = plugin.getConfigManager().getRestockIntervalTicks() * 50L;
            if (currentTime - block.getLastRestockTime() >= restockIntervalMs) {
                boolean canRestock = true;

                // If the required workstation is missing, nothing here resets the restock timer,
                // so the check repeats every tick until it passes.
                if (plugin.getConfigManager().isRequireWorkstation()) {
                    Material requiredWorkstation = 
                        plugin.getConfigManager().getWorkstationFor(block.getProfession());
                    canRestock = block.hasWorkstation(requiredWorkstation);
                }

                if (canRestock) {
                    block.restockTrades();
                    plugin.getLogger().info("Restocked trades for villager block at " + 
                                            block.getLocation());
                }
            }
        }

        // Each gate below returns without changes, leaving the block to be retried on the next
        // tick.
        StoredTrade trade = block.getActiveTrade();
        if (trade == null) {
            return;
        }

        if (!trade.isUnlockedAt(block.getVillagerLevel())) {
            return;
        }

        if (trade.isLocked() && plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
            return;
        }

        // The cooldown is measured from the block's own lastTradeTime, which executeTrade sets.
        if (currentTime - block.getLastTradeTime() < cooldownMs) {
            return;
        }

        if (!canTrade(block)) {
            return;
        }

        if (!block.canFitInOutput(trade.getResult(), 
                plugin.getConfigManager().getOutputBufferSize())) {
            return;
        }

        // The discount is computed once and reused for the ingredient check and the item removal,
        // so both use the same price.
        double totalDiscount = calculateTotalDiscount(block);

        if (!trade.canExecute(block.getInputBuffer(), totalDiscount)) {
            return;
        }

        executeTrade(block, trade, totalDiscount);
    }

    /**
     * If the log still holds a pending entry for this block, for example after a failed save, no
     * new trade starts until that entry is cleared.
     */
    private void executeTrade(VillagerBlock block, StoredTrade trade, double totalDiscount) {
        if (tradeLog.hasPendingTrade(block.getId())) {
            return;
        }

        long tradeStartTime = System.currentTimeMillis();
        // The trade is logged before any item moves, so a crash partway through still leaves a
        // record.
        tradeLog.logPendingTrade(block.getId(), trade, tradeStartTime);

        // All buffer changes happen while the write lock is held, and the finally block always
        // releases it.
        block.lockForWrite();
        try {
            ItemStack needed1 = trade.getAdjustedIngredient1(totalDiscount);
            ItemStack needed2 = trade.getIngredient2();

            // The original ingredient identifies the item type, and the discounted stack supplies
            // how many to remove.
            if (!block.removeFromInputBuffer(trade.getIngredient1(), needed1.getAmount())) {
                tradeLog.clearPendingTrade(block.getId());
                return;
            }

            // A null or air second ingredient means a single-ingredient trade. If the second
            // removal fails, the first ingredient is put back.
            if (needed2 != null && !needed2.getType().isAir()) {
                if (!block.removeFromInputBuffer(needed2, needed2.getAmount())) {
                    block.addToInputBuffer(needed1);
                    tradeLog.clearPendingTrade(block.getId());
                    return;
                }
            }

            ItemStack result = trade.getResult();
            // If the output buffer rejects the result, both ingredients are returned and the
            // pending entry is dropped, so the trade leaves no trace.
            if (!block.addToOutputBuffer(result, plugin.getConfigManager().getOutputBufferSize())) {
                block.addToInputBuffer(needed1);
                if (needed2 != null && !needed2.getType().isAir()) {
                    block.addToInputBuffer(needed2);
                }
                tradeLog.clearPendingTrade(block.getId());
                return;
            }

            if (plugin.getConfigManager().isXpEnabled()) {
                block.addXp(trade.getXpReward(), plugin.getConfigManager().getMaxStoredXp());
            }

            // Villager XP is rounded up: a reward of 3 with a multiplier of 1.5 gives ceil(4.5) =
            // 5. XP is added only below level 5.
            if (plugin.getConfigManager().isLevelingEnabled() && block.getVillagerLevel() < 5) {
                int villagerXpGain = (int) Math.ceil(trade.getXpReward() * 
                                                     plugin.getConfigManager().getXpMultiplier());
                block.addVillagerXp(villagerXpGain);

                if (block.canLevelUp()) {
                    triggerLevelUp(block);
                }
            }

            if (plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
                trade.incrementUses();
            }

            block.incrementTradesCompleted();
            // The cooldown timestamp and the rate-limit map are both updated, because processBlock
            // checks each of them separately.
            block.setLastTradeTime(System.currentTimeMillis());

            recordTrade(block);

            // The pending entry is only cleared once the block has been persisted
            int saveResult = plugin.getDatabaseManager().saveBlockSync(block);
            // On failure the pending entry is kept, which also blocks further trades on this block
            // through hasPendingTrade.
            if (saveResult > 0) {
                tradeLog.clearPendingTrade(block.getId());
            } else {
                plugin.getLogger().warning("Failed to save block " + block.getId() + 
                    " after trade - trade log preserved for recovery");
            }
        } finally {
            block.unlockWrite();
        }

        // Particles are shown only after the trade completes, even if the save failed, and after
        // the lock is released.
        if (plugin.getConfigManager().isParticlesEnabled()) {
            showTradeParticles(block.getLocation());
        }
    }

    private void triggerLevelUp(VillagerBlock block) {
        triggerLevelUp(block, 0);
    }

    /**
     * Levels up recursively while the block still qualifies. Calls run from depth 0 through 5, so
     * at most six level-ups happen per trade. Each level-up saves through saveBlock rather than
     * saveBlockSync.
     */
    private void triggerLevelUp(VillagerBlock block, int depth) {
        if (depth > 5) {
            plugin.getLogger().warning("Level-up depth exceeded for block " + block.getId() +
                    " at " + block.getLocation() + " - stopping recursion");
            return;
        }

        int oldLevel = block.getVillagerLevel();

        if (!block.levelUp()) {
            return;
        }

        int newLevel = block.getVillagerLevel();

        if (plugin.getConfigManager().isPlayLevelUpEffects()) {
            levelUpEffectService.playLevelUpEffect(block.getLocation(), newLevel);
        }

        // The indicator is reset to NORMAL after a level-up.
        plugin.getDisplayEntityManager().setIndicatorState(block, HeadUtil.IndicatorState.NORMAL);
        plugin.getDatabaseManager().saveBlock(block);

        plugin.getLogger().info("Villager block at " + block.getLocation().getBlockX() + "," + 
            block.getLocation().getBlockY() + "," + block.getLocation().getBlockZ() + 
            " leveled up from " + VillagerLevel.getName(oldLevel) + " to " + 
            VillagerLevel.getName(newLevel));

        if (block.canLevelUp()) {
            triggerLevelUp(block, depth + 1);
        }
    }

    /**
     * Each part is zero when its feature is disabled. The sum is clamped to the configured maximum
     * discount.
     */
    private double calculateTotalDiscount(VillagerBlock block) {
        double ownerDiscount = 0.0;
        double heroDiscount = 0.0;

        if (plugin.getConfigManager().isDiscountEnabled()) {
            ownerDiscount = block.getDiscountPercent();
        }

        if (plugin.getConfigManager().isHeroOfVillageEnabled()) {
            heroDiscount = getHeroDiscount(block.getLocation());
        }

        double totalDiscount = ownerDiscount + heroDiscount;
        return Math.min(totalDiscount, plugin.getConfigManager().getMaxDiscountPercent());
    }

    /**
     * Takes the strongest Hero of the Village effect among players within 16 blocks. The level is
     * the amplifier plus 1, worth 0.0625 per level and capped at 0.30. For example, amplifier 2
     * gives level 3 and a discount of 0.1875, while level 5 gives 0.3125, which is capped to 0.30.
     */
    private double getHeroDiscount(Location location) {
        if (location.getWorld() == null) return 0.0;

        double maxDiscount = 0.0;

        for (Player player : location.getWorld().getPlayers()) {
            if (player.getLocation().distance(location) <= 16.0) {
                if (player.hasPotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE)) {
                    PotionEffect effect = player.getPotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE);
                    if (effect != null) {
                        int level = effect.getAmplifier() + 1;
                        double discount = Math.min(0.30, level * 0.0625);
                        maxDiscount = Math.max(maxDiscount, discount);
                    }
                }
            }
        }

        return maxDiscount;
    }

    /**
     * Spawns 5 particles at the block center with a 0.3 spread and zero speed. A particle name
     * from the config that Particle.valueOf does not recognise falls back to HAPPY_VILLAGER.
     */
    private void showTradeParticles(Location location) {
        if (location == null || location.getWorld() == null) return;

        Location center = location.clone().add(0.5, 0.5, 0.5);

        try {
            Particle particle = Particle.valueOf(
                plugin.getConfigManager().getParticleType());
            location.getWorld().spawnParticle(particle, center, 5, 0.3, 0.3, 0.3, 0);
        } catch (IllegalArgumentException e) {
            location.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, center, 5, 0.3, 0.3, 0.3, 0);
        }
    }
}
