package telretra.common.arena;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.SectionPos;
import net.minecraft.world.server.ServerWorld;

import telretra.compat.RuntimeCompat;
import telretra.compat.world.Compat;
import telretra.content.model.Arena;
import telretra.content.world.BlockPos;
import telretra.content.world.Region;

/**
 * Per-dimension arena slot allocator. A session {@linkplain #acquire acquires} a slot keyed by a
 * claim-owner UUID and {@linkplain #release releases} it at teardown so the slot is recycled and
 * its force-loaded chunks drop back to normal.
 *
 * <p>The transient {@code held} map records each claim's slot, force-loaded chunks and clear box.
 * Nothing here is persisted.
 */
public final class ArenaSlots {

  /** Hard cap on concurrently held slots. */
  private static final int MAX_SLOTS = 256;

  /** {@link #acquire} with no explicit index failed - every allocatable slot is held. */
  private static final String ALL_SLOTS_HELD = "No free arena slot (" + MAX_SLOTS + " held)";

  /**
   * A single allocated slot: its grid index and world-space origin corner. Immutable - the slot
   * never moves while it is held.
   */
  public static record Slot(int index, net.minecraft.util.math.BlockPos origin) {}

  /** One live claim's slot, force-loaded chunks, and entity-clear box. */
  private record Held(Slot slot, List<Long> chunks, AxisAlignedBB box) {}

  /** The per-dimension allocators, keyed by their level. */
  private static final Map<ServerWorld, ArenaSlots> INSTANCES = new HashMap<>();

  private final ServerWorld level;

  /** Live claims, one slot each, keyed by the claim-owner UUID. */
  private final TreeMap<UUID, Held> held = new TreeMap<>();

  /** Which slot indices are held, so {@link #acquire} can find a free one. */
  private final BitSet used = new BitSet(MAX_SLOTS);

  private ArenaSlots(ServerWorld level) {
    this.level = level;
  }

  /**
   * The allocator for {@code level}, created on first use. Creating it for the arena dimension
   * un-forces every chunk still force-loaded there.
   */
  public static ArenaSlots of(ServerWorld level) {
    // create runs only the first time a level is seen, so the leftover cleanup happens once per
    // allocator.
    return INSTANCES.computeIfAbsent(level, ArenaSlots::create);
  }

  private static ArenaSlots create(ServerWorld level) {
    // Only the arena dimension gets the cleanup; other dimensions keep their forced chunks.
    if (level.func_234923_W_().equals(TelretraArena.key())) {
      // Drop the force-loads left over from a prior run.
      for (long chunk : level.func_217469_z().toLongArray()) {
        level.func_217458_b(ChunkPos.func_212578_a(chunk), ChunkPos.func_212579_b(chunk), false);
      }
    }
    return new ArenaSlots(level);
  }

  /** Tears down every allocator: reclaims each live claim's force-loads and forgets the world. */
  public static void shutdown(MinecraftServer server) {
    // Iterate a copy because the loop removes entries from INSTANCES, and removing through the
    // live values view while iterating would throw ConcurrentModificationException.
    for (ArenaSlots arena : RuntimeCompat.listCopyOf(INSTANCES.values())) {
      // Only allocators belonging to this server are torn down; those of other servers stay
      // registered.
      if (server.equals(arena.level.func_73046_m())) {
        for (Held c : arena.held.values()) {
          arena.force(c.chunks, false);
        }
        // Once dropped, the next of() for this level builds a fresh allocator, which repeats the
        // leftover-force cleanup.
        INSTANCES.remove(arena.level);
      }
    }
  }

  // -- Introspection ------------------------------------------------------------------------

  /** The dimension this allocator serves. */
  public ServerWorld level() {
    return level;
  }

  /** The slot {@code owner} currently claims, or empty when it holds none. */
  public Optional<Slot> slotOf(UUID owner) {
    Held c = held.get(owner);
    return c == null ? Optional.empty() : Optional.of(c.slot);
  }

  // -- Lifecycle: acquire / release ---------------------------------------------------------

  /**
   * Claims {@code owner} its slot, sized for {@code arena} - {@link #acquire(UUID, Arena, int)} with
   * an auto-picked grid index: the owner's slot if it holds one (re-acquire builds into the same
   * slot), otherwise the lowest free index, so slots pack from 0 rather than being scattered by a
   * counter. The returned slot has its chunks force-loaded.
   */
  public Slot acquire(UUID owner, Arena arena) {
    Held existing = held.get(owner);
    int idx = existing != null ? existing.slot.index() : used.nextClearBit(0);
    // nextClearBit never returns -1; when slots 0..255 are all set it returns 256 or more, which
    // is caught here.
    if (idx >= MAX_SLOTS) throw new IllegalStateException(ALL_SLOTS_HELD);
    return acquire(owner, arena, idx);
  }

  /**
   * Claims a specific slot {@code index} for {@code owner} - re-acquire reuses the slot the claim
   * already owns; a slot held by another owner, or an owner holding another slot, is an error.
   *
   * @param index the slot {@code owner} builds into
   */
  public Slot acquire(UUID owner, Arena arena, int index) {
    Region local = ArenaBuilder.footprint(arena);
    // Both size checks throw before any state changes, so a rejected arena leaves held and used
    // untouched.
    if (local.sizeX() > TelretraArena.SLOT_PITCH || local.sizeZ() > TelretraArena.SLOT_PITCH)
      throw new IllegalArgumentException(
          sizeMessage(String.valueOf(arena.id()), String.valueOf(local)));
    Slot slot = new Slot(index, TelretraArena.slotOrigin(index));
    Held existing = held.get(owner);
    // A free slot, or the owner's own: re-acquiring reuses the slot.
    boolean available =
        existing == null ? !used.get(index) : existing.slot.index() == index;
    if (!available) throw new IllegalStateException(heldMessage(index, String.valueOf(owner)));

    // Setting is idempotent, so a re-acquire of the same index leaves the bitset unchanged.
    used.set(index);
    Region region = local.translate(new BlockPos(slot.origin().func_177958_n(),
        slot.origin().func_177956_o(), slot.origin().func_177952_p()));
    // Re-acquiring the same slot (a rebuild) already owns these chunks: keep and extend the set
    // rather than re-adding.
    Set<Long> chunks =
        new LinkedHashSet<>(existing == null ? RuntimeCompat.listOf() : existing.chunks);
    chunks.addAll(chunks(region));
    AxisAlignedBB box = ArenaBuilder.box(slot.origin(), local);
    if (existing != null) {
      // Re-acquiring reuses the slot, so the clear box also covers the old one.
      box = box.func_111270_a(existing.box);
    }
    held.put(owner, new Held(slot, RuntimeCompat.listCopyOf(chunks), box));

    force(chunks, true); // hold the footprint loaded for the claim's lifetime
    return slot;
  }

  /**
   * Whether {@code owner}'s claimed footprint is fully ticking - every held chunk ticks with
   * entities. False when {@code owner} holds no slot.
   */
  public boolean isReady(UUID owner) {
    Held c = held.get(owner);
    if (c == null) return false;
    for (long pos : c.chunks) {
      if (!Compat.ticksWithEntities(level, pos)) return false;
    }
    return true;
  }

  /**
   * Reclaims {@code owner}'s slot for reuse: entities in its clear box are removed and its chunks
   * are un-forced. Releasing a non-holder is a no-op.
   */
  public void release(UUID owner) {
    // Removing first makes a second release of the same owner a no-op.
    Held c = held.remove(owner);
    if (c == null) return;
    // Clearing the bit lets the auto-picking acquire hand this index out again as the lowest free
    // one.
    used.clear(c.slot.index());
    ArenaBuilder.clearEntities(level, c.box);
    force(c.chunks, false);
  }

  // -- Helpers ------------------------------------------------------------------------------

  /** Every chunk {@code region} spans, as packed {@link ChunkPos} longs. */
  private static List<Long> chunks(Region region) {
    int minCx = SectionPos.func_218159_a(region.min().x());
    int maxCx = SectionPos.func_218159_a(region.max().x());
    int minCz = SectionPos.func_218159_a(region.min().z());
    int maxCz = SectionPos.func_218159_a(region.max().z());
    List<Long> out = new ArrayList<>();
    // Both loops are inclusive, so the edge chunks are included; the result holds
    // (maxCx-minCx+1)*(maxCz-minCz+1) entries.
    for (int cx = minCx; cx <= maxCx; cx++) {
      for (int cz = minCz; cz <= maxCz; cz++) out.add(ChunkPos.func_77272_a(cx, cz));
    }
    return out;
  }

  /** Force-loads or un-forces each chunk in {@code chunks}. */
  private void force(Iterable<Long> chunks, boolean add) {
    for (long pos : chunks) {
      level.func_217458_b(ChunkPos.func_212578_a(pos), ChunkPos.func_212579_b(pos), add);
    }
  }

  private static String heldMessage(int index, String owner) {
    return "Slot " + index + " is held by another owner, or " + owner + " holds another slot";
  }

  private static String sizeMessage(String arena, String local) {
    return arena + " footprint " + local + " exceeds the slot pitch";
  }
}
