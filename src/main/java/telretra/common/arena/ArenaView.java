package telretra.common.arena;

import java.util.List;
import java.util.Optional;

import telretra.common.automaton.LevelWorldAccess;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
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
 * The arena-local scope of the world: an {@link Arena}'s {@link LevelWorldAccess} presented in the
 * box's own frame, with the slot origin applied as a pure translation. It is a {@link WorldAccess}
 * like its sources, so a program sees arena coordinates wherever the slot sits.<p>
 *
 * <strong>Scope is enforced.</strong> A block outside the {@linkplain #local local box} reads as
 * {@link BlockState#AIR} and refuses writes, an entity outside it is invisible and
 * unaddressable, and a coordinate outside it cannot be given to {@link #spawn}.
 */
public record ArenaView(
        WorldAccess world,
        EntityAccess entityPort,
        InventoryAccess inventories,
        BlockPos origin,
        Region local) implements WorldAccess, EntityAccess, InventoryAccess {

    public static ArenaView of(LevelWorldAccess level, net.minecraft.util.math.BlockPos origin,
            Arena arena) {
        // One level serves as block, entity and inventory port. The bounds are taken as the
        // arena-local box, not translated.
        return new ArenaView(level, level, level,
                new BlockPos(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p()),
                arena.bounds());
    }

    /** Local coordinates to level coordinates. */
    public BlockPos toLevel(BlockPos localPos) { return localPos.plus(origin); }

    /** Level coordinates to the arena's own frame. Inverse of {@link #toLevel}. */
    public BlockPos toLocal(BlockPos levelPos) {
        // Negated offset, so toLocal(toLevel(p)) is p. For example, origin (256, 64, 512) maps
        // local (3, 0, 5) to level (259, 64, 517) and back.
        return levelPos.offset(-origin.x(), -origin.y(), -origin.z());
    }

    private EntityState toLocal(EntityState entity) { return entity.at(toLocal(entity.position())); }

    /**
     * The entity's level position is rebased before the test, because the box is in arena
     * coordinates.
     */
    private boolean inside(EntityState levelEntity) { return local.contains(toLocal(levelEntity.position())); }

    @Override
    public Region bounds() { return local; }

    @Override
    public BlockState blockAt(BlockPos localPos) {
        // The level is never read outside the box, so blocks of neighbouring lots never show
        // through.
        return local.contains(localPos) ? world.blockAt(toLevel(localPos)) : BlockState.AIR;
    }

    @Override
    public boolean setBlock(BlockPos localPos, BlockState state) {
        // Short-circuits, so an out-of-box write returns false without reaching the level.
        return local.contains(localPos) && world.setBlock(toLevel(localPos), state);
    }

    @Override
    public boolean setBlock(long actorEntityId, BlockPos localPos, BlockState state) {
        return local.contains(localPos) && world.setBlock(actorEntityId, toLevel(localPos), state);
    }

    /** Only the entities standing inside this arena's box. */
    @Override
    public List<EntityState> entities() {
        // Filter runs before map: inside expects level coordinates, and mapping first would
        // translate twice.
        return RuntimeCompat.streamToList(entityPort.entities().stream()
                .filter(this::inside).map(this::toLocal));
    }

    @Override
    public Optional<EntityState> entity(long id) {
        // An entity in another lot reads as absent, and every id-based operation below relies on
        // this.
        return entityPort.entity(id).filter(this::inside).map(this::toLocal);
    }

    /**
     * Spawns an entity at a coordinate <em>inside</em> the box; any other coordinate is rejected.
     */
    @Override
    public EntityState spawn(ContentId type, BlockPos localPos, Direction facing) {
        // Throws instead of returning empty, since spawn must return an entity.
        if (!local.contains(localPos)) {
            throw new IllegalArgumentException(localPos + " is outside the arena " + local);
        }
        // The spawned entity is returned in arena coordinates, like every entity this view hands
        // out.
        return toLocal(entityPort.spawn(type, toLevel(localPos), facing));
    }

    @Override
    public boolean remove(long id) { return entity(id).isPresent() && entityPort.remove(id); }

    @Override
    public boolean moveEntity(long id, BlockPos localPos) {
        // Both the target and the entity's current position must be inside, so a move can neither
        // pull an entity in nor push it out.
        return local.contains(localPos) && entity(id).isPresent()
                && entityPort.moveEntity(id, toLevel(localPos));
    }

    @Override
    public boolean turnEntity(long id, Direction facing) {
        return entity(id).isPresent() && entityPort.turnEntity(id, facing);
    }

    @Override public Optional<Inventory> inventoryOf(long entityId) {
        // An entity outside the box has no visible inventory, even if it carries one.
        return entity(entityId).isPresent() ? inventories.inventoryOf(entityId) : Optional.empty();
    }
    @Override public Optional<Inventory> containerAt(BlockPos localPos) {
        return local.contains(localPos) ? inventories.containerAt(toLevel(localPos)) : Optional.empty();
    }
    @Override public boolean give(long entityId, ItemStack stack) {
        return entity(entityId).isPresent() && inventories.give(entityId, stack);
    }
    @Override public boolean take(long entityId, ItemStack stack) {
        return entity(entityId).isPresent() && inventories.take(entityId, stack);
    }
    @Override public boolean store(BlockPos localPos, ItemStack stack) {
        return local.contains(localPos) && inventories.store(toLevel(localPos), stack);
    }
    @Override public boolean withdraw(BlockPos localPos, ItemStack stack) {
        return local.contains(localPos) && inventories.withdraw(toLevel(localPos), stack);
    }
    @Override public boolean store(long actorEntityId, BlockPos localPos, ItemStack stack) {
        return local.contains(localPos) && inventories.store(actorEntityId, toLevel(localPos), stack);
    }
    @Override public boolean withdraw(long actorEntityId, BlockPos localPos, ItemStack stack) {
        return local.contains(localPos) && inventories.withdraw(actorEntityId, toLevel(localPos), stack);
    }
}
