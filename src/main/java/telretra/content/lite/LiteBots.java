/*
 * Keeps bot entities and their inventories in memory, keyed by ids handed out from a counter, and
 * checks each spawn or move against the configured region and the block world. Every spawn,
 * removal, move or turn replaces the stored state and reports it to the listener, while inventory
 * edits go through one helper that stores the new inventory only when the edit succeeds. The
 * block-container methods never change anything and always report failure or emptiness.
 */
package telretra.content.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import telretra.content.ContentId;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

/**
 * A small in-session surface of entities and their inventories.
 *
 * <p>Entities and inventories are kept in memory. Spawning is limited to the
 * configured {@link Region}; movement is allowed only to air blocks inside that
 * region, as seen through the {@link WorldAccess}. Block containers are not
 * supported.
 */
final class LiteBots implements EntityAccess, InventoryAccess {

    private final WorldAccess blocks;
    private final LiteWorld.BotListener listener;
    private final Region area;
    /**
     * Sorted by id, and ids only grow, so entities() lists bots in spawn order.
     */
    private final Map<Long, EntityState> entities = new TreeMap<>();
    private final Map<Long, Inventory> inventories = new TreeMap<>();
    /**
     * Ids start at 1 and are never reused within one instance, even after removal.
     */
    private long nextId = 1L;

    /**
     * Creates an empty surface over {@code blocks}, reporting entity changes
     * to {@code listener} and limited to {@code area}.
     */
    LiteBots(WorldAccess blocks, LiteWorld.BotListener listener, Region area) {
        this.blocks = blocks;
        this.listener = listener;
        this.area = area;
    }

    /**
     * Spawn an entity and give it {@code inventory}.
     */
    EntityState spawn(ContentId type, BlockPos position, Direction facing, Inventory inventory) {
        // If the region check throws, no inventory is stored; otherwise the listener hears of the
        // spawn before the inventory is attached.
        EntityState entity = spawn(type, position, facing);
        inventories.put(entity.id(), inventory);
        return entity;
    }

    @Override
    public List<EntityState> entities() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public Optional<EntityState> entity(long id) {
        return Optional.ofNullable(entities.get(id));
    }

    @Override
    public EntityState spawn(ContentId type, BlockPos position, Direction facing) {
        if (!area.contains(position)) {
            throw new IllegalArgumentException(
                    "Spawn position " + position + " is outside " + area);
        }
        // The counter advances only after the region check passes, so a rejected spawn uses up no
        // id.
        EntityState entity = new EntityState(nextId++, type, position, facing);
        entities.put(entity.id(), entity);
        listener.spawned(entity);
        return entity;
    }

    @Override
    public boolean remove(long id) {
        // Any inventory under this id is dropped even when no entity has it, but the listener is
        // told only when an entity was actually removed.
        inventories.remove(id);
        var removedBot = entities.remove(id) != null;
        if (removedBot) {
            listener.removed(id);
        }
        return removedBot;
    }

    @Override
    public boolean moveEntity(long id, BlockPos destination) {
        var entity = entities.get(id);
        // An unknown id or a destination outside the region fails before the world is read.
        if (entity == null || !area.contains(destination)) {
            return false;
        }
        if (blocks.blockAt(destination).isAir()) {
            // Stores the state returned by at, so the old state in the map is replaced and the
            // listener sees the moved entity.
            return update(entity.at(destination));
        } else {
            return false;
        }
    }

    @Override
    public boolean turnEntity(long id, Direction facing) {
        EntityState entity = entities.get(id);
        return entity != null && update(entity.facing(facing));
    }

    /**
     * Always true, so callers can return its result directly once their checks pass.
     */
    private boolean update(EntityState entity) {
        entities.put(entity.id(), entity);
        listener.changed(entity);
        return true;
    }

    @Override
    public Optional<Inventory> inventoryOf(long entityId) {
        return Optional.ofNullable(inventories.get(entityId));
    }

    @Override
    public Optional<Inventory> containerAt(BlockPos pos) {
        /* This surface tracks no block containers. */
        return Optional.empty();
    }

    @Override
    public boolean give(long entityId, ItemStack stack) {
        return change(entityId, inventory -> inventory.insert(stack));
    }

    @Override
    public boolean take(long entityId, ItemStack stack) {
        return change(entityId, inventory -> inventory.remove(stack));
    }

    /**
     * The edit returns the next inventory, or empty when rejected; for example, giving to an id
     * with no inventory returns false without calling the edit, and a rejected take leaves the
     * stored inventory unchanged.
     */
    private boolean change(long entityId, Function<Inventory, Optional<Inventory>> change) {
        var inventory = inventories.get(entityId);
        Optional<Inventory> changed = inventory == null
                ? Optional.empty()
                : change.apply(inventory);
        changed.ifPresent(next -> inventories.put(entityId, next));
        return changed.isPresent();
    }

    @Override
    public boolean store(BlockPos pos, ItemStack stack) {
        // Block containers are not supported.
        return false;
    }

    @Override
    public boolean withdraw(BlockPos pos, ItemStack stack) {
        // Block containers are not supported.
        return false;
    }
}
