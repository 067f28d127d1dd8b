/*
 * Keeps an in-memory world for headless runs, with blocks, entities, entity inventories and block
 * containers each held in its own sorted map, so anything built from them follows key order. Only
 * non-air blocks are stored: reading an absent position gives air, and clearing a block to air
 * also drops any container bound there. Entity ids come from a counter that starts at 1. Inventory
 * changes go through insert or remove, which return an Optional new inventory, and the map entry
 * is replaced only when that is present, so a failed transfer leaves the stored inventory as it
 * was.
 */
package telretra.content.sim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

/**
 * Sparse deterministic grid for headless simulation. Only non-air blocks are stored; positions
 * outside the bounds are rejected.
 */
public final class GridWorld implements WorldAccess, EntityAccess, InventoryAccess {
    /**
     * Limits block writes, spawns, moves and containers; blockAt does no bounds check and reads
     * any position outside as air.
     */
    private final Region bounds;
    private final TreeMap<BlockPos, BlockState> blocks = new TreeMap<>();
    private final TreeMap<Long, EntityState> entities = new TreeMap<>();
    private final TreeMap<Long, Inventory> inventories = new TreeMap<>();
    private final TreeMap<BlockPos, Inventory> containers = new TreeMap<>();
    /**
     * Next id for spawn; it only grows, so an id freed by remove is never handed out again.
     */
    private long nextEntityId = 1L;

    public GridWorld(Region bounds) { this.bounds = bounds; }

    /** A world seeded with one authored pattern at origin. */
    public static GridWorld fromPattern(BlockPattern pattern) {
        // The bounds are the pattern's own region at origin, so the world is sized to the pattern
        // placed there.
        GridWorld world = new GridWorld(pattern.regionAt(BlockPos.ORIGIN));
        world.place(pattern, BlockPos.ORIGIN);
        return world;
    }

    /** Writes a pattern into this world at the requested world offset. */
    public void place(BlockPattern pattern, BlockPos origin) {
        // Walks every position of the pattern's region, air included, so air cells clear existing
        // blocks and the whole footprint is overwritten. Positions shifted outside the bounds are
        // skipped, because setBlock returns false and that result is ignored.
        for (BlockPos relative : pattern.regionAt(BlockPos.ORIGIN).positions()) {
            setBlock(relative.plus(origin), pattern.blockAt(relative));
        }
    }

    @Override public Region bounds() { return bounds; }

    @Override public BlockState blockAt(BlockPos position) {
        BlockState state = blocks.get(position);
        return state == null ? BlockState.AIR : state;
    }

    @Override public boolean setBlock(BlockPos position, BlockState state) {
        // An out-of-bounds write changes nothing and reports false.
        if (!bounds.contains(position)) return false;
        if (state.isAir()) {
            blocks.remove(position);
            // Clearing to air also unbinds the container at that position; writing a non-air block
            // keeps any container already there.
            containers.remove(position);
        } else {
            blocks.put(position, state);
        }
        return true;
    }

    /** Actor edits only place into air or clear a non-air block. */
    @Override public boolean setBlock(long entityId, BlockPos position, BlockState state) {
        // The air flags must differ: stone into air passes (false vs true), while stone over stone
        // or air over air is refused. An out-of-bounds spot reads as air, so a placement there
        // passes this test and is then refused by the bounds check in setBlock.
        return state.isAir() != blockAt(position).isAir() && setBlock(position, state);
    }

    /** Immutable snapshot of non-air blocks. */
    public Map<BlockPos, BlockState> blocks() { return Collections.unmodifiableMap(new TreeMap<>(blocks)); }

    /**
     * Copies the values in id order, so later spawns or moves do not show up in a list already
     * returned.
     */
    @Override public List<EntityState> entities() { return RuntimeCompat.listCopyOf(new ArrayList<>(entities.values())); }

    @Override public Optional<EntityState> entity(long id) { return Optional.ofNullable(entities.get(id)); }

    @Override public EntityState spawn(ContentId type, BlockPos position, Direction facing) {
        if (!bounds.contains(position)) {
            throw new IllegalArgumentException("Spawn position " + position + " is outside " + bounds);
        }
        // Post-increment: the first spawn gets id 1 and the next gets 2. A rejected position
        // throws before this line, so no id is used up.
        EntityState entity = new EntityState(nextEntityId++, type, position, facing);
        entities.put(entity.id(), entity);
        return entity;
    }

    /** Spawns an entity that carries the given inventory. */
    public EntityState spawn(ContentId type, BlockPos position, Direction facing, Inventory inventory) {
        EntityState entity = spawn(type, position, facing);
        // Stored under the new id; the bounds check in the three-argument spawn still applies.
        inventories.put(entity.id(), inventory);
        return entity;
    }

    @Override public boolean remove(long id) {
        // Drops the carried inventory as well; the result reports only whether an entity with that
        // id existed.
        inventories.remove(id);
        return entities.remove(id) != null;
    }

    @Override public boolean moveEntity(long id, BlockPos destination) {
        EntityState entity = entities.get(id);
        // Moves only into an air position inside the bounds; the destination need not be next to
        // the current position.
        if (entity == null || !bounds.contains(destination) || !blockAt(destination).isAir()) return false;
        // The state returned by at is stored back under the same id.
        entities.put(id, entity.at(destination));
        return true;
    }

    @Override public boolean turnEntity(long id, Direction facing) {
        EntityState entity = entities.get(id);
        if (entity == null) return false;
        entities.put(id, entity.facing(facing));
        return true;
    }

    @Override public Optional<Inventory> inventoryOf(long entityId) { return Optional.ofNullable(inventories.get(entityId)); }

    @Override public Optional<Inventory> containerAt(BlockPos position) { return Optional.ofNullable(containers.get(position)); }

    /** Associates a container inventory with a block position inside the bounds. */
    public void putContainer(BlockPos position, Inventory inventory) {
        // Unlike setBlock, an out-of-bounds position throws here rather than returning false.
        if (!bounds.contains(position)) {
            throw new IllegalArgumentException("Container position " + position + " is outside " + bounds);
        }
        containers.put(position, inventory);
    }

    @Override public boolean give(long entityId, ItemStack stack) {
        Inventory inventory = inventories.get(entityId);
        if (inventory == null) return false;
        Optional<Inventory> next = inventory.insert(stack);
        // The map is updated only when insert succeeds, so on failure the old inventory stays.
        next.ifPresent(updated -> inventories.put(entityId, updated));
        return next.isPresent();
    }

    @Override public boolean take(long entityId, ItemStack stack) {
        Inventory inventory = inventories.get(entityId);
        if (inventory == null) return false;
        // Same pattern as give: with no inventory, or when remove fails, nothing changes.
        Optional<Inventory> next = inventory.remove(stack);
        next.ifPresent(updated -> inventories.put(entityId, updated));
        return next.isPresent();
    }

    @Override public boolean store(BlockPos pos, ItemStack stack) {
        Inventory inventory = containers.get(pos);
        if (inventory == null) return false;
        Optional<Inventory> next = inventory.insert(stack);
        // Container contents are replaced only on a successful insert.
        next.ifPresent(updated -> containers.put(pos, updated));
        return next.isPresent();
    }

    @Override public boolean withdraw(BlockPos pos, ItemStack stack) {
        Inventory inventory = containers.get(pos);
        if (inventory == null) return false;
        Optional<Inventory> next = inventory.remove(stack);
        // A missing container or a failed removal leaves the map untouched and returns false.
        next.ifPresent(updated -> containers.put(pos, updated));
        return next.isPresent();
    }
}
