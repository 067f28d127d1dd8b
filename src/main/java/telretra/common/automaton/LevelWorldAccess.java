package telretra.common.automaton;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.server.ServerWorld;

import telretra.common.TelretraMod;
import telretra.compat.RuntimeCompat;
import telretra.compat.world.BlockEvent;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

/**
 * Level bridge for an automaton: the {@link WorldAccess} a deployed automaton works through, with
 * the automaton's entity folded in by id. Block edits go through {@link #setBlock}; the rest reads
 * and changes levels, entities and inventories.
 */
public final class LevelWorldAccess implements WorldAccess, EntityAccess, InventoryAccess {
    // Vanilla's horizontal coordinate limit.
    private static final int HORIZONTAL_LIMIT = 30000000;

    private final ServerWorld level;
    /** Owned-zone refusals since the last drain. */
    private final Map<Long, BlockPos> zoneRefusals = new LinkedHashMap<>();
    private final java.util.IdentityHashMap<BlockState, telretra.content.world.BlockState> states =
        new java.util.IdentityHashMap<>();

    public LevelWorldAccess(ServerWorld level) {
        this.level = level;
    }

    static BlockPos toLevel(telretra.content.world.BlockPos pos) {
        return new BlockPos(pos.x(), pos.y(), pos.z());
    }

    static telretra.content.world.BlockPos fromLevel(BlockPos pos) {
        return new telretra.content.world.BlockPos(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    /** A resource location in the neutral vocabulary; both sides share its syntax. */
    static ContentId idOf(ResourceLocation identifier) {
        return new ContentId(identifier.func_110624_b(), identifier.func_110623_a());
    }

    private static ResourceLocation toIdentifier(ContentId id) {
        return new ResourceLocation(id.namespace(), id.path());
    }

    /** A container's contents, seen through the neutral inventory type. */
    static Inventory inventoryOf(IInventory container) {
        List<ItemStack> slots = new ArrayList<>();
        for (int slot = 0; slot < container.func_70302_i_(); slot++) {
            net.minecraft.item.ItemStack stack = container.func_70301_a(slot);
            slots.add(stack.func_190926_b() ? ItemStack.EMPTY
                : new ItemStack(idOf(Registry.field_212630_s.func_177774_c(stack.func_77973_b())), stack.func_190916_E()));
        }
        return new Inventory(slots);
    }

    @Override
    public Region bounds() {
        int minY = 0;
        return new Region(
            new telretra.content.world.BlockPos(-HORIZONTAL_LIMIT, minY, -HORIZONTAL_LIMIT),
            new telretra.content.world.BlockPos(HORIZONTAL_LIMIT, minY + 256 - 1, HORIZONTAL_LIMIT));
    }

    @Override
    public telretra.content.world.BlockState blockAt(telretra.content.world.BlockPos pos) {
        return this.states.computeIfAbsent(this.level.func_180495_p(toLevel(pos)), LevelWorldAccess::canonical);
    }

    /** The canonical neutral state of a level block: id plus every property off its default. */
    static telretra.content.world.BlockState canonical(BlockState state) {
        if (state.func_196958_f()) return telretra.content.world.BlockState.AIR;
        ContentId id = idOf(Registry.field_212618_g.func_177774_c(state.func_177230_c()));
        BlockState initial = state.func_177230_c().func_176223_P();
        if (state.equals(initial)) return new telretra.content.world.BlockState(id);
        Map<String, String> properties = new java.util.TreeMap<>();
        for (net.minecraft.state.Property<?> property : state.func_235904_r_()) {
            if (!state.func_177229_b(property).equals(initial.func_177229_b(property))) {
                properties.put(property.func_177701_a(), valueName(property, state));
            }
        }
        return new telretra.content.world.BlockState(id, properties);
    }

    private static <T extends Comparable<T>> String valueName(net.minecraft.state.Property<T> property, BlockState state) {
        return property.func_177702_a(state.func_177229_b(property));
    }

    @Override
    public boolean setBlock(telretra.content.world.BlockPos pos, telretra.content.world.BlockState state) {
        BlockPos at = toLevel(pos);
        if (!this.bounds().contains(pos) || !this.level.func_195588_v(at)) return false;
        BlockState current = this.level.func_180495_p(at);
        if (state.isAir()) {
            if (current.func_196958_f()) return false;
            if (current.func_185887_b(this.level, at) < 0.0F) return false;
            if (Registry.field_212618_g.func_177774_c(current.func_177230_c()).func_110624_b().equals("telretra")) return false;
            return this.level.func_180501_a(at, Blocks.field_150350_a.func_176223_P(), 3);
        }
        java.util.Optional<BlockState> block = toLevel(state);
        if (RuntimeCompat.optionalIsEmpty(block)) return false;
        if (!Compat.replaceable(current)) return false;
        return this.level.func_180501_a(at, block.get(), 3);
    }

    /** A neutral state as its level twin (properties by name; an unknown property or value gives empty). */
    public static java.util.Optional<BlockState> toLevel(telretra.content.world.BlockState state) {
        java.util.Optional<BlockState> result = Registry.field_212618_g.func_241873_b(toIdentifier(state.id()))
            .map(Block::func_176223_P);
        for (Map.Entry<String, String> property : state.properties().entrySet()) {
            result = result.flatMap(current -> withValue(current,
                current.func_177230_c().func_176194_O().func_185920_a(property.getKey()), property.getValue()));
        }
        return result;
    }

    private static <T extends Comparable<T>> java.util.Optional<BlockState> withValue(
            BlockState state, net.minecraft.state.@org.jspecify.annotations.Nullable Property<T> property, String value) {
        if (property == null) return java.util.Optional.empty();
        return property.func_185929_b(value).map(parsed -> state.func_206870_a(property, parsed));
    }

    @Override
    public boolean setBlock(long actor, telretra.content.world.BlockPos pos, telretra.content.world.BlockState state) {
        BlockPos at = toLevel(pos);
        if (!allowed(actor, pos) || !inZone(actor, pos)) return false;
        if (!this.level.func_195588_v(at)) return false;
        BlockState before = this.level.func_180495_p(at);
        if (!this.setBlock(pos, state)) return false;
        @org.jspecify.annotations.Nullable MinerEntity bot = miner(actor);
        if (state.isAir()) {
            if (!(before.func_177230_c() instanceof net.minecraft.block.AbstractFireBlock)) {
                this.level.func_217379_c(2001, at, net.minecraft.block.Block.func_196246_j(before));
            }
            if (bot != null) Compat.blockEvent(this.level, BlockEvent.DESTROY, at, bot, before);
        } else {
            BlockState placed = this.level.func_180495_p(at);
            net.minecraft.block.SoundType sound = placed.func_215695_r();
            this.level.func_184133_a(null, at, sound.func_185841_e(), net.minecraft.util.SoundCategory.BLOCKS,
                (sound.func_185843_a() + 1.0F) / 2.0F, sound.func_185847_b() * 0.8F);
            if (bot != null) Compat.blockEvent(this.level, BlockEvent.PLACE, at, bot, placed);
        }
        return true;
    }

    /** Refuses targets outside the automaton's area, if it has one (logged at debug). */
    private boolean allowed(long actor, telretra.content.world.BlockPos target) {
        MinerEntity miner = miner(actor);
        if (miner == null) return true; // unknown actor: no area to check
        Region area = miner.area().orElse(null);
        if (area == null || area.contains(target)) return true;
        TelretraMod.LOGGER.debug(
            "Automaton {} of {} refused at {}: outside its area {}", actor,
            miner.owner().map(java.util.UUID::toString).orElse("nobody"), target, area);
        return false;
    }

    /** Owned-zone rule for automatons without an area: they may only work inside their owner's
        construction zone. A refusal is logged at debug and queued for {@link #takeZoneRefusals}. */
    private boolean inZone(long actor, telretra.content.world.BlockPos target) {
        MinerEntity miner = miner(actor);
        if (miner == null || miner.area().isPresent()) return true; // bots without an area only
        BlockPos at = toLevel(target);
        if (miner.owner().map(owner -> ConstructionZone.inZone(this.level, owner, at)).orElse(false)) return true;
        this.zoneRefusals.putIfAbsent(actor, at);
        TelretraMod.LOGGER.debug(
            "Automaton {} of {} refused at {}: outside its owner's construction zone", actor,
            miner.owner().map(java.util.UUID::toString).orElse("nobody"), target);
        return false;
    }

    /** Drains the queued owned-zone refusals (actor id → the target that sat outside the zone). */
    public Map<Long, BlockPos> takeZoneRefusals() {
        Map<Long, BlockPos> taken = new LinkedHashMap<>(this.zoneRefusals);
        this.zoneRefusals.clear();
        return taken;
    }

    // ---- EntityAccess: the automaton's own entity, by id ----

    private List<MinerEntity> miners() {
        List<MinerEntity> miners = new ArrayList<>(Compat.entities(this.level, MinerEntity.class, e -> !e.field_70128_L));
        miners.sort(java.util.Comparator.comparingInt(net.minecraft.entity.Entity::func_145782_y));
        return miners;
    }

    private @org.jspecify.annotations.Nullable MinerEntity miner(long id) {
        net.minecraft.entity.Entity entity = this.level.func_73045_a((int) id);
        return entity instanceof MinerEntity miner && !miner.field_70128_L ? miner : null;
    }

    /** A miner's public state under its entity id. */
    static EntityState stateOf(MinerEntity miner) {
        return new EntityState(miner.entityId(),
            idOf(net.minecraft.util.registry.Registry.field_212629_r.func_177774_c(miner.func_200600_R())),
            fromLevel(miner.blockPos()), miner.facing());
    }

    @Override
    public List<EntityState> entities() {
        List<EntityState> states = new ArrayList<>();
        for (MinerEntity miner : miners()) states.add(stateOf(miner));
        return states;
    }

    @Override
    public java.util.Optional<EntityState> entity(long id) {
        MinerEntity miner = miner(id);
        return miner == null ? java.util.Optional.empty() : java.util.Optional.of(stateOf(miner));
    }

    @Override
    public EntityState spawn(ContentId type, telretra.content.world.BlockPos position, telretra.content.world.Direction facing) {
        MinerEntity miner = Compat.summon(telretra.common.TelretraContent.automatonType(type), this.level);
        if (miner == null) throw new IllegalStateException(concatenate(String.valueOf(type)));
        miner.placeAt(toLevel(position), facing);
        this.level.func_217376_c(miner);
        return stateOf(miner);
    }

    @Override
    public boolean remove(long id) {
        MinerEntity miner = miner(id);
        if (miner == null) return false;
        telretra.compat.world.Levels.discard(miner);
        return true;
    }

    @Override
    public boolean moveEntity(long id, telretra.content.world.BlockPos destination) {
        MinerEntity miner = miner(id);
        BlockPos at = toLevel(destination);
        if (miner == null || !allowed(id, destination)) return false;
        if (!this.bounds().contains(destination) || !this.level.func_195588_v(at)) return false;
        if (!this.level.func_180495_p(at).func_196958_f()) return false; // destination must be air
        for (MinerEntity other : miners()) { // one bot per block
            if (!other.equals(miner) && other.blockPos().equals(at)) return false;
        }
        miner.placeAt(at, miner.facing());
        return true;
    }

    @Override
    public boolean turnEntity(long id, telretra.content.world.Direction facing) {
        MinerEntity miner = miner(id);
        if (miner == null) return false;
        miner.setFacing(facing);
        return true;
    }

    // ---- InventoryAccess: the bot's own bag, block containers, transfers ----

    @Override
    public java.util.Optional<Inventory> inventoryOf(long entityId) {
        MinerEntity miner = miner(entityId);
        return miner == null ? java.util.Optional.empty() : java.util.Optional.of(inventoryOf(miner.inventory()));
    }

    private @org.jspecify.annotations.Nullable IInventory containerAtLevel(telretra.content.world.BlockPos pos) {
        TileEntity entity = this.level.func_175625_s(toLevel(pos));
        return entity instanceof IInventory container ? container : null;
    }

    @Override
    public java.util.Optional<Inventory> containerAt(telretra.content.world.BlockPos pos) {
        IInventory container = containerAtLevel(pos);
        return container == null ? java.util.Optional.empty() : java.util.Optional.of(inventoryOf(container));
    }

    private static java.util.Optional<net.minecraft.item.ItemStack> toLevel(ItemStack stack) {
        // The neutral item id is mapped through ItemAliases to this loader's item.
        return Registry.field_212630_s.func_241873_b(toIdentifier(ItemAliases.level(stack.item())))
            .map(item -> new net.minecraft.item.ItemStack(item, stack.count()));
    }

    /** Inserts the whole stack or nothing; tags travel unchanged. */
    public static boolean insert(IInventory container, net.minecraft.item.ItemStack stack) {
        int room = 0;
        for (int slot = 0; slot < container.func_70302_i_(); slot++) {
            net.minecraft.item.ItemStack existing = container.func_70301_a(slot);
            if (existing.func_190926_b()) {
                room += stack.func_77976_d();
            } else if (telretra.compat.stack.StackData.same(existing, stack)) {
                room += Math.max(0, existing.func_77976_d() - existing.func_190916_E());
            }
        }
        if (room < stack.func_190916_E()) return false;
        int remaining = stack.func_190916_E();
        for (int slot = 0; slot < container.func_70302_i_() && remaining > 0; slot++) {
            net.minecraft.item.ItemStack existing = container.func_70301_a(slot);
            if (!existing.func_190926_b() && telretra.compat.stack.StackData.same(existing, stack)) {
                int moved = Math.min(remaining, existing.func_77976_d() - existing.func_190916_E());
                existing.func_190917_f(moved);
                remaining -= moved;
            }
        }
        for (int slot = 0; slot < container.func_70302_i_() && remaining > 0; slot++) {
            if (container.func_70301_a(slot).func_190926_b()) {
                int moved = Math.min(remaining, stack.func_77976_d());
                container.func_70299_a(slot, copyOf(stack, moved));
                remaining -= moved;
            }
        }
        container.func_70296_d();
        return true;
    }

    static boolean extract(IInventory container, net.minecraft.item.Item item, int count) {
        int available = 0;
        for (int slot = 0; slot < container.func_70302_i_(); slot++) {
            net.minecraft.item.ItemStack existing = container.func_70301_a(slot);
            if (plain(existing, item)) available += existing.func_190916_E();
        }
        if (available < count) return false;
        int remaining = count;
        for (int slot = 0; slot < container.func_70302_i_() && remaining > 0; slot++) {
            net.minecraft.item.ItemStack existing = container.func_70301_a(slot);
            if (plain(existing, item)) {
                int moved = Math.min(remaining, existing.func_190916_E());
                container.func_70298_a(slot, moved);
                remaining -= moved;
            }
        }
        container.func_70296_d();
        return true;
    }

    private static net.minecraft.item.ItemStack copyOf(net.minecraft.item.ItemStack stack, int count) {
        net.minecraft.item.ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(count);
        return copy;
    }

    /** Tag-free stacks of the item. */
    private static boolean plain(net.minecraft.item.ItemStack stack, net.minecraft.item.Item item) {
        return telretra.compat.stack.StackData.plain(stack, item);
    }

    @Override
    public boolean give(long entityId, ItemStack stack) {
        MinerEntity miner = miner(entityId);
        java.util.Optional<net.minecraft.item.ItemStack> levelStack = toLevel(stack);
        return miner != null && levelStack.isPresent() && insert(miner.inventory(), levelStack.get());
    }

    @Override
    public boolean take(long entityId, ItemStack stack) {
        MinerEntity miner = miner(entityId);
        java.util.Optional<net.minecraft.item.ItemStack> levelStack = toLevel(stack);
        return miner != null && levelStack.isPresent()
            && extract(miner.inventory(), levelStack.get().func_77973_b(), stack.count());
    }

    @Override
    public boolean store(telretra.content.world.BlockPos pos, ItemStack stack) {
        IInventory container = containerAtLevel(pos);
        java.util.Optional<net.minecraft.item.ItemStack> levelStack = toLevel(stack);
        return container != null && levelStack.isPresent() && insert(container, levelStack.get());
    }

    @Override
    public boolean withdraw(telretra.content.world.BlockPos pos, ItemStack stack) {
        IInventory container = containerAtLevel(pos);
        java.util.Optional<net.minecraft.item.ItemStack> levelStack = toLevel(stack);
        return container != null && levelStack.isPresent()
            && extract(container, levelStack.get().func_77973_b(), stack.count());
    }

    @Override
    public boolean store(long actor, telretra.content.world.BlockPos pos, ItemStack stack) {
        return this.botChest(pos) && this.allowed(actor, pos) && this.inZone(actor, pos) && this.store(pos, stack);
    }

    @Override
    public boolean withdraw(long actor, telretra.content.world.BlockPos pos, ItemStack stack) {
        return this.botChest(pos) && this.allowed(actor, pos) && this.inZone(actor, pos) && this.withdraw(pos, stack);
    }

    /** Transfers by an actor are limited to chests and barrels. */
    private boolean botChest(telretra.content.world.BlockPos pos) {
        TileEntity entity = this.level.func_175625_s(toLevel(pos));
        return entity instanceof net.minecraft.tileentity.ChestTileEntity
            || entity instanceof net.minecraft.tileentity.BarrelTileEntity;
    }

    private static String concatenate(String text) {
        Linkage linked = Linkage.cells.get(Linkage.StringConcat);
        if (linked == null) {
            try {
                linked = Linkage.keep(Linkage.StringConcat, Linkage.site(concatBootstrap(), MethodHandles.lookup(),
                    "makeConcatWithConstants", concatType(),
                    "Automaton entity type cannot be instantiated: \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(Linkage.StringConcat, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (String) site.getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(Linkage.ConcatBootstrap);
        if (linked == null) {
            try {
                linked = Linkage.keep(Linkage.ConcatBootstrap,
                    MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(Linkage.ConcatBootstrap, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(Linkage.ConcatBootstrap, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType concatType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

        static final int StringConcat = 0;

        static final int ConcatBootstrap = 1;

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
