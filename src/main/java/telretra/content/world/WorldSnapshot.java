package telretra.content.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;

/**
 * A read-only, deterministic copy of the part of the world that a {@link Region} can see.
 *
 * <p>{@link #capture} copies only what the supplied region can see, reached through
 * the read-only accessors.
 */
public record WorldSnapshot(
        long tick,
        Region view,
        Map<BlockPos, BlockState> blocks,
        List<EntityState> entities,
        Map<Long, Inventory> inventories,
        Map<BlockPos, Inventory> containers) {

    public WorldSnapshot {
        // Canonical, sorted containers: two captures of the same region must
        // compare equal and iterate in the same order.
        blocks = Collections.unmodifiableMap(new TreeMap<>(blocks));
        // Sorting by id gives the canonical order. The sort is stable, so entities sharing an id
        // keep their input order.
        var sortedEntities = new ArrayList<>(entities);
        sortedEntities.sort(Comparator.comparingLong(EntityState::id));

        entities = RuntimeCompat.listCopyOf(sortedEntities);
        inventories = Collections.unmodifiableMap(new TreeMap<>(inventories));
        containers = Collections.unmodifiableMap(new TreeMap<>(containers));
    }

    /**
     * Copies the readable slice of the world that {@code region} can see.
     *
     * <p>Only non-air blocks inside the world bounds and only entities whose
     * position falls inside the region are copied. Inventories are resolved
     * through {@link InventoryAccess} using the ids of the visible entities and
     * the positions of the copied blocks.
     */
    public static WorldSnapshot capture(
            WorldAccess world,
            EntityAccess entityAccess,
            InventoryAccess inventoryAccess,
            Clock clock,
            Region region) {

        var blocks = new TreeMap<BlockPos, BlockState>();
        var containers = new TreeMap<BlockPos, Inventory>();
        for (BlockPos pos : region.positions()) {
            // Positions outside the world bounds are never passed to the world. They later read as
            // AIR through blockAt.
            if (!world.bounds().contains(pos)) {
                continue;
            }
            var state = world.blockAt(pos);
            // Air is not stored because blockAt already returns AIR for missing keys. Containers
            // are only looked up for stored blocks.
            if (state.isAir()) {
                continue;
            }
            blocks.put(pos, state);
            inventoryAccess
                    .containerAt(pos)
                    .ifPresent(inv -> containers.put(pos, inv));
        }

        var entities = new ArrayList<EntityState>();
        var inventories = new TreeMap<Long, Inventory>();
        for (EntityState entity : entityAccess.entities()) {
            // Entities are filtered by the region, not the world bounds.
            if (!region.contains(entity.position())) {
                continue;
            }
            entities.add(entity);
            inventoryAccess
                    .inventoryOf(entity.id())
                    .ifPresent(inv -> inventories.put(entity.id(), inv));
        }

        // The tick is read after copying, and the constructor re-sorts everything into canonical
        // order.
        return new WorldSnapshot(clock.tick(), region, blocks, entities, inventories, containers);
    }

    /** An unobserved coordinate is treated as empty air, not as an error. */
    public BlockState blockAt(BlockPos pos) {
        var state = blocks.get(pos);
        return state == null ? BlockState.AIR : state;
    }

    public Optional<EntityState> entity(long id) {
        // A linear scan over id-sorted entities returns the first match when ids repeat.
        for (EntityState e : entities) {
            if (e.id() == id) {
                return Optional.of(e);
            }
        }
        return Optional.empty();
    }

    /** Entities of the given type inside {@code region}, in canonical order. */
    public List<EntityState> entitiesIn(Region region, ContentId type) {
        var matches = new ArrayList<EntityState>();
        for (EntityState e : entities) {
            if (e.type().equals(type) && region.contains(e.position())) {
                matches.add(e);
            }
        }
        // The result keeps the canonical id order of entities.
        return RuntimeCompat.listCopyOf(matches);
    }

    public Optional<Inventory> inventoryOf(long id) {
        // An id with no resolved inventory gives empty, not an error.
        return Optional.ofNullable(inventories.get(id));
    }

    public Optional<Inventory> containerAt(BlockPos pos) {
        return Optional.ofNullable(containers.get(pos));
    }
}
