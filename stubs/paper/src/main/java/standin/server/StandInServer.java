// Stand-in server: the Paper server that loads plug-ins, the console program (main) and the test harness.
package standin.server;

/*
 * Console program: in a server directory holding plugins/*.jar run `java -jar paper-standin.jar`: loads and enables the
 * plug-ins, ticks 20 times a second, runs each stdin line as a console command; `stop` or end of input disables them
 * (reverse order) and exits.
 *
 * Harness (in-process, one server at a time; the calling thread is the main thread and ticks the server itself):
 *  static StandInServer start(Path serverDir)  loads serverDir/plugins/*.jar by plugin.yml (name, main, version, commands
 *        with aliases/usage, permissions with default/children, depend, softdepend), enables them, makes Bukkit.getServer()
 *        this server. Data folders: plugins/<name>/. One world "world": every chunk loaded, every block AIR until set.
 *  void stop()                  disables plug-ins in reverse order, then quits all players (no plug-in sees it), lets async
 *        tasks finish (<= 2 s).
 *  void tick(), tick(int n)     runs due tasks (sync ones on this thread, async ones on a pool); every 8th tick each hopper
 *        pushes one item into a hopper it faces, after an InventoryMoveItemEvent (cancelled -> no move).
 *  boolean tickUntil(BooleanSupplier cond, int maxTicks)  ticks (sleeping ~5 ms between) until cond holds; returns cond.
 *  List<String> console(String line)  runs a console command ("/" optional; "stop" = stop()); returns what the console was
 *        sent meanwhile (colour codes kept; unknown label -> "Unknown command: <label>"). consoleMessages(): all of them (live).
 *  List<String> command(Player p, String line)  the player runs a command; returns the messages it got meanwhile.
 *  List<String> tabComplete(CommandSender s, String line)  e.g. "svadmin " -> the tab completer's list (empty if none).
 *  WorldImpl world(); WorldImpl addWorld(String name)  WorldImpl is a World; its `effects` list records particles and
 *        sounds played ("particle HAPPY_VILLAGER x5 at 1,65,2", "sound ENTITY_PLAYER_LEVELUP at 1,65,2").
 *  PlayerStub join(String name)  at 0.5,64,0.5 of "world" (yaw 0 = facing +Z), survival, not op, offline-mode UUID
 *        (UUID.nameUUIDFromBytes("OfflinePlayer:" + name)); fires PlayerJoinEvent. PlayerStub is the Player plus setOp(boolean),
 *        addPermission(String), removePermission(String) (denies even an op) and messages() (live list of what it was sent).
 *        hasPermission: explicit grant/denial, else op = everything, else plugin.yml default true / "not op" or a granted
 *        parent's children. Set game mode, position and facing with setGameMode and teleport(new Location(w, x, y, z, yaw,
 *        pitch)); items with getInventory().setItem / setItemInMainHand; effects with addPotionEffect (they never wear off).
 *  void quit(Player p)          closes its view (InventoryCloseEvent), then PlayerQuitEvent; the player goes offline.
 * Player actions fire the event and return true if a listener cancelled it; otherwise they do what the game does:
 *  placeBlock(Player, Location)   the block becomes the main-hand item's type (a hopper faces DOWN); BlockPlaceEvent (item in
 *        hand, block against = the one below); cancelled -> old block back, else one item used up (not in creative).
 *  breakBlock(Player, Block)      BlockBreakEvent; not cancelled -> AIR (no drops).
 *  leftClickBlock / rightClickBlock(Player, Block)  PlayerInteractEvent (LEFT_/RIGHT_CLICK_BLOCK, hand HAND, main-hand item
 *        or null, face UP); a right click on a hopper, not cancelled, opens the hopper's inventory.
 *  rightClickEntity(Player, Entity)  PlayerInteractEntityEvent, hand HAND (no trading screen follows).
 *  click(Player, int rawSlot, ClickKind LEFT|RIGHT|SHIFT_LEFT)  InventoryClickEvent on the open view (p.openInventory(inv));
 *        raw slots: top inventory 0..size-1, then player slots 9-35, then hotbar 0-8. Not cancelled: LEFT picks up / puts down
 *        / merges / swaps with the cursor, RIGHT takes half / puts one, SHIFT_LEFT moves the stack to the other inventory.
 *  drag(Player, Map<Integer,ItemStack> rawSlotToNewStack)  InventoryDragEvent; not cancelled -> slots set, cursor reduced.
 *  closeView(Player)              InventoryCloseEvent, then the view is gone; a cursor stack returns to the inventory.
 *  unloadChunk(Chunk) / loadChunk(Chunk)  (world.getChunkAt(cx, cz)) ChunkUnloadEvent then unload: non-persistent entities
 *        are removed, the rest are hidden (getEntity, getNearbyEntities) until ChunkLoadEvent / load.
 *  pistonExtend(Block piston, BlockFace dir)  BlockPistonExtendEvent with the run of non-air blocks in front (over 12 -> no
 *        event, returns true); not cancelled -> each moves one step (a moved hopper loses its items).
 *  pistonRetract(Block piston, BlockFace dir)  BlockPistonRetractEvent with the block two in front (none if AIR); not
 *        cancelled -> it moves next to the piston (always sticky).
 * Hoppers: setType(HOPPER); facing via the (block.data.type.Hopper) getBlockData(), setFacing, setBlockData; items via
 * ((block.Hopper) getState()).getInventory(), the same holder object every time. Villagers: world.spawn(loc, Villager.class);
 * a working profession has one plain trade per level (EMERALD x level -> PAPER, ARROW, CHEST, HOPPER, EXPERIENCE_BOTTLE);
 * getReputation(uuid) is live. Plug-in classes live in their jar's loader: tests reach them via API types or reflection.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import standin.inventory.InventoryImpl;
import standin.inventory.PlayerProfileImpl;

public final class StandInServer implements Server {
    public enum ClickKind { LEFT, RIGHT, SHIFT_LEFT }

    final Path dir;
    final Logger logger = Logger.getLogger("Minecraft");
    final Scheduler scheduler = new Scheduler(this);
    final Plugins plugins;
    final List<WorldImpl> worlds = new CopyOnWriteArrayList<>();
    final List<PlayerStub> online = new CopyOnWriteArrayList<>();
    final Map<UUID, String> known = new ConcurrentHashMap<>();
    final Thread mainThread = Thread.currentThread();
    private final Console console = new Console();
    private volatile boolean stopped;
    private long ticks;

    private StandInServer(Path dir) {
        this.dir = dir;
        plugins = new Plugins(this);
        worlds.add(new WorldImpl("world"));
    }

    private final class Console implements CommandSender {
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String p) { return true; }
        @Override public void sendMessage(String m) { messages.add(m); System.out.println(ChatColor.stripColor(m)); }
    }

    private final class Offline implements OfflinePlayer {
        final UUID id;
        final String name;

        Offline(UUID id, String name) { this.id = id; this.name = name; }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean hasPlayedBefore() { return known.containsKey(id); }
        @Override public boolean isOnline() { return getPlayer(id) != null; }
    }

    // ---- console program ----

    public static void main(String[] args) throws Exception {
        StandInServer s = start(Path.of(System.getProperty("user.dir")));
        s.logger.info("Done! Type a command, or stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!s.stopped) {
            s.tick();
            for (String l; !s.stopped && (l = lines.poll()) != null; ) if (!l.isBlank()) s.console(l);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            else next = System.nanoTime();
        }
        System.exit(0);
    }

    // ---- harness ----

    public static StandInServer start(Path serverDir) {
        Log.install();
        StandInServer s = new StandInServer(serverDir.toAbsolutePath());
        Bukkit.setServer(s);
        File pd = s.dir.resolve("plugins").toFile();
        pd.mkdirs();
        s.plugins.load(pd);
        s.plugins.enableAll();
        return s;
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        logger.info("Stopping the server");
        plugins.disableAll();
        for (PlayerStub p : online) quit(p);
        scheduler.shutdown();
        for (PluginJar j : plugins.jars) try { j.close(); } catch (IOException ignored) {}
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public void tick() {
        scheduler.tick();
        if (++ticks % 8 == 0) pushHoppers();
    }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    public boolean tickUntil(BooleanSupplier cond, int maxTicks) {
        for (int i = 0; i < maxTicks && !cond.getAsBoolean(); i++) {
            tick();
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        return cond.getAsBoolean();
    }

    public List<String> console(String line) {
        int from = console.messages.size();
        String l = line.trim();
        if (l.equals("stop") || l.equals("/stop")) stop();
        else dispatchCommand(console, l);
        return new ArrayList<>(console.messages.subList(from, console.messages.size()));
    }

    public List<String> consoleMessages() { return console.messages; }

    public List<String> command(Player p, String line) {
        List<String> m = ((PlayerStub) p).messages;
        int from = m.size();
        dispatchCommand(p, line);
        return new ArrayList<>(m.subList(from, m.size()));
    }

    public List<String> tabComplete(CommandSender s, String line) { return plugins.tabComplete(s, line.startsWith("/") ? line.substring(1) : line); }

    public WorldImpl world() { return worlds.get(0); }

    public WorldImpl addWorld(String name) {
        WorldImpl w = new WorldImpl(name);
        worlds.add(w);
        return w;
    }

    public PlayerStub join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerStub p = new PlayerStub(this, name, id);
        p.playedBefore = known.containsKey(id);
        known.put(id, name);
        world().add(p, new Location(world(), 0.5, 64, 0.5), Player.class, null);
        online.add(p);
        logger.info(name + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        PlayerStub ps = (PlayerStub) p;
        if (!ps.online) return;
        ps.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(ps));
        online.remove(ps);
        ps.online = false;
        ps.remove();
        logger.info(ps.name + " left the game");
    }

    public boolean placeBlock(Player p, Location loc) {
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        if (hand.getType().isAir()) throw new IllegalStateException(p.getName() + " holds nothing to place");
        Block b = loc.getBlock();
        BlockData old = b.getBlockData();
        b.setType(hand.getType());
        BlockPlaceEvent e = new BlockPlaceEvent(b, b.getRelative(BlockFace.DOWN), hand, p);
        plugins.callEvent(e);
        if (e.isCancelled()) b.setBlockData(old);
        else if (p.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) ((PlayerStub) p).inventory.setItemInMainHand(null);
        }
        return e.isCancelled();
    }

    public boolean breakBlock(Player p, Block b) {
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        plugins.callEvent(e);
        if (!e.isCancelled()) b.setType(Material.AIR);
        return e.isCancelled();
    }

    public boolean leftClickBlock(Player p, Block b) { return interact(p, b, Action.LEFT_CLICK_BLOCK); }
    public boolean rightClickBlock(Player p, Block b) { return interact(p, b, Action.RIGHT_CLICK_BLOCK); }

    private boolean interact(Player p, Block b, Action a) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, a, hand.getType().isAir() ? null : hand, b, BlockFace.UP, EquipmentSlot.HAND);
        plugins.callEvent(e);
        if (!e.isCancelled() && a == Action.RIGHT_CLICK_BLOCK && b.getState() instanceof Hopper h) p.openInventory(h.getInventory());
        return e.isCancelled();
    }

    public boolean rightClickEntity(Player p, Entity target) {
        PlayerInteractEntityEvent e = new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND);
        plugins.callEvent(e);
        return e.isCancelled();
    }

    public boolean click(Player p, int raw, ClickKind kind) {
        PlayerStub ps = (PlayerStub) p;
        ViewImpl v = (ViewImpl) ps.getOpenInventory();
        InventoryClickEvent e = new InventoryClickEvent(v, raw, kind == ClickKind.RIGHT, kind == ClickKind.SHIFT_LEFT);
        plugins.callEvent(e);
        Inventory inv = v.getInventory(raw);
        if (e.isCancelled() || inv == null) return e.isCancelled();
        int slot = v.convertSlot(raw);
        ItemStack s = inv.getItem(slot), c = ps.cursor;
        if (kind == ClickKind.SHIFT_LEFT) {
            if (s == null) return false;
            Map<Integer, ItemStack> left = (inv == v.top ? v.getBottomInventory() : v.top).addItem(s.clone());
            inv.setItem(slot, left.get(0));
        } else if (c == null) {
            if (s == null) return false;
            int take = kind == ClickKind.LEFT ? s.getAmount() : (s.getAmount() + 1) / 2;
            ItemStack t = s.clone();
            t.setAmount(take);
            ps.cursor = t;
            s.setAmount(s.getAmount() - take);
            if (s.getAmount() <= 0) inv.setItem(slot, null);
        } else if (s == null || s.isSimilar(c)) {
            int room = s == null ? c.getMaxStackSize() : s.getMaxStackSize() - s.getAmount();
            int put = Math.min(kind == ClickKind.LEFT ? c.getAmount() : 1, room);
            if (put <= 0) return false;
            if (s == null) {
                ItemStack t = c.clone();
                t.setAmount(put);
                inv.setItem(slot, t);
            } else s.setAmount(s.getAmount() + put);
            c.setAmount(c.getAmount() - put);
            if (c.getAmount() <= 0) ps.cursor = null;
        } else {
            inv.setItem(slot, c);
            ps.cursor = s;
        }
        return false;
    }

    public boolean drag(Player p, Map<Integer, ItemStack> items) {
        PlayerStub ps = (PlayerStub) p;
        ViewImpl v = (ViewImpl) ps.getOpenInventory();
        ItemStack c = ps.cursor;
        InventoryDragEvent e = new InventoryDragEvent(v, c == null ? null : c.clone(), new LinkedHashMap<>(items));
        plugins.callEvent(e);
        if (e.isCancelled()) return true;
        int used = 0;
        for (Map.Entry<Integer, ItemStack> en : items.entrySet()) {
            ItemStack prev = v.getItem(en.getKey());
            used += en.getValue().getAmount() - (prev != null && prev.isSimilar(en.getValue()) ? prev.getAmount() : 0);
            v.setItem(en.getKey(), en.getValue());
        }
        if (c != null) {
            c.setAmount(c.getAmount() - used);
            if (c.getAmount() <= 0) ps.cursor = null;
        }
        return false;
    }

    public void closeView(Player p) { p.closeInventory(); }

    public void unloadChunk(Chunk c) {
        WorldImpl.ChunkImpl ci = (WorldImpl.ChunkImpl) c;
        if (!ci.loaded) return;
        plugins.callEvent(new ChunkUnloadEvent(c));
        ci.loaded = false;
        for (EntityImpl e : ((WorldImpl) c.getWorld()).entities) if (!(e instanceof Player) && !e.persistent && e.chunk() == ci) e.remove();
    }

    public void loadChunk(Chunk c) {
        WorldImpl.ChunkImpl ci = (WorldImpl.ChunkImpl) c;
        if (ci.loaded) return;
        ci.loaded = true;
        plugins.callEvent(new ChunkLoadEvent(c));
    }

    public boolean pistonExtend(Block piston, BlockFace dir) {
        List<Block> run = new ArrayList<>();
        for (Block b = piston.getRelative(dir); !b.getType().isAir(); b = b.getRelative(dir)) {
            if (run.size() == 12) return true;
            run.add(b);
        }
        if (fire(new BlockPistonExtendEvent(piston, run, dir))) return true;
        for (int i = run.size() - 1; i >= 0; i--) {
            run.get(i).getRelative(dir).setBlockData(run.get(i).getBlockData());
            run.get(i).setType(Material.AIR);
        }
        return false;
    }

    public boolean pistonRetract(Block piston, BlockFace dir) {
        Block head = piston.getRelative(dir), pulled = head.getRelative(dir);
        List<Block> run = pulled.getType().isAir() ? new ArrayList<>() : new ArrayList<>(List.of(pulled));
        if (fire(new BlockPistonRetractEvent(piston, run, dir))) return true;
        if (!run.isEmpty()) {
            head.setBlockData(pulled.getBlockData());
            pulled.setType(Material.AIR);
        }
        return false;
    }

    private boolean fire(BlockPistonEvent e) {
        plugins.callEvent(e);
        return e.isCancelled();
    }

    private void pushHoppers() {
        for (WorldImpl w : worlds)
            for (Map.Entry<WorldImpl.Pos, WorldImpl.Cell> en : w.cells.entrySet()) {
                WorldImpl.Cell c = en.getValue();
                if (c.hopper == null || !w.isChunkLoaded(en.getKey().x() >> 4, en.getKey().z() >> 4)) continue;
                Block to = c.hopper.getBlock().getRelative(c.facing);
                if (to.getType() == Material.HOPPER && to.getState() instanceof Hopper h) pushOne(c.hopper.getInventory(), h.getInventory());
            }
    }

    private void pushOne(Inventory from, Inventory to) {
        for (int i = 0; i < from.getSize(); i++) {
            ItemStack s = from.getItem(i);
            if (s == null) continue;
            ItemStack one = s.clone();
            one.setAmount(1);
            boolean fits = false;
            for (ItemStack t : to.getContents()) fits |= t == null || t.isSimilar(one) && t.getAmount() < t.getMaxStackSize();
            if (!fits) continue;
            InventoryMoveItemEvent e = new InventoryMoveItemEvent(from, one, to);
            plugins.callEvent(e);
            if (e.isCancelled()) return;
            s.setAmount(s.getAmount() - 1);
            if (s.getAmount() <= 0) from.setItem(i, null);
            to.addItem(e.getItem());
            return;
        }
    }

    // ---- Server ----

    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) { return new InventoryImpl(holder, size, title); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    @Override public Player getPlayer(UUID id) {
        for (PlayerStub p : online) if (p.id.equals(id)) return p;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id, known.get(id));
    }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        for (PlayerStub p : online) if (p.name.equalsIgnoreCase(name)) return p;
        for (Map.Entry<UUID, String> e : known.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return new Offline(e.getKey(), e.getValue());
        return new Offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override public World getWorld(String name) {
        for (WorldImpl w : worlds) if (w.name.equals(name)) return w;
        return null;
    }

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override public Entity getEntity(UUID id) {
        for (WorldImpl w : worlds) {
            Entity e = w.entity(id);
            if (e != null) return e;
        }
        return null;
    }

    @Override public Logger getLogger() { return logger; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public PlayerProfile createPlayerProfile(UUID id) { return new PlayerProfileImpl(id, null); }

    @Override public boolean dispatchCommand(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        if (plugins.dispatch(sender, l)) return true;
        sender.sendMessage("Unknown command: " + l.split(" ")[0]);
        return false;
    }
}
