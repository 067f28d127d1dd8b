package telretra.common.arena;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.block.Block;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.gen.feature.template.BlockIgnoreStructureProcessor;
import net.minecraft.world.gen.feature.template.PlacementSettings;
import net.minecraft.world.gen.feature.template.Template;
import net.minecraft.world.server.ServerWorld;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.world.Region;

/** Builds an {@link Arena} in a {@link ServerWorld}. */
public final class ArenaBuilder
{
    public static final String RESET_KEY = "ui.telretra.arena.reset";

    /** Half-width of the stone pad around the terminal. */
    static final int PAD_RADIUS = 2;

    private static final String START_SPAWN = "start";

    private static final int BUILD_FLAGS = 18;

    private ArenaBuilder()
    {
    }

    /** The level-space box covering {@code region}, its max corner included. */
    public static AxisAlignedBB box(BlockPos origin, Region region)
    {
        BlockPos low = toLevel(origin, region.min());
        BlockPos high = toLevel(origin, region.max());
        return new AxisAlignedBB(Math.min(low.func_177958_n(), high.func_177958_n()), Math.min(low.func_177956_o(), high.func_177956_o()), Math.min(low.func_177952_p(), high.func_177952_p()),
            Math.max(low.func_177958_n(), high.func_177958_n()) + 1, Math.max(low.func_177956_o(), high.func_177956_o()) + 1, Math.max(low.func_177952_p(), high.func_177952_p()) + 1);
    }

    /** Removes every entity in {@code box} except players, stopping miners first. */
    static void clearEntities(ServerWorld level, AxisAlignedBB box)
    {
        for (Entity entity : level.func_175647_a(Entity.class, box, entity -> !(entity instanceof PlayerEntity)))
        {
            if (entity instanceof MinerEntity)
            {
                ((MinerEntity) entity).stop();
            }

            Levels.discard(entity);
        }
    }

    /**
     * The first position outside the arena bounds, walking from the start spawn
     * against its facing.
     */
    public static telretra.content.world.BlockPos terminalPosition(Arena arena)
    {
        Arena.SpawnPoint start = arena.spawn(START_SPAWN).orElseThrow(() -> new IllegalArgumentException(missingStartMessage(String.valueOf(arena.id()))));
        Region bounds = arena.bounds();
        telretra.content.world.BlockPos position;

        for (position = start.position(); bounds.contains(position); position = position.towards(start.facing().opposite()))
        {
        }

        return position;
    }

    /** The arena bounds and the terminal pad, with one more floor layer below. */
    public static Region footprint(Arena arena)
    {
        Region bounds = arena.bounds();
        Region pad = pad(arena);
        return new Region(new telretra.content.world.BlockPos(Math.min(bounds.min().x(), pad.min().x()), Math.min(bounds.min().y(), pad.min().y()) - 1, Math.min(bounds.min().z(), pad.min().z())),
            new telretra.content.world.BlockPos(Math.max(bounds.max().x(), pad.max().x()), Math.max(bounds.max().y(), pad.max().y()), Math.max(bounds.max().z(), pad.max().z())));
    }

    private static Region pad(Arena arena)
    {
        telretra.content.world.BlockPos terminal = terminalPosition(arena);
        return new Region(terminal.offset(-PAD_RADIUS, -1, -PAD_RADIUS), terminal.offset(PAD_RADIUS, 0, PAD_RADIUS));
    }

    /** Clears the footprint, lays a stone floor, places the template and the terminal pad. */
    public static void build(ServerWorld level, BlockPos origin, Arena arena)
    {
        build(level, origin, arena, false);
    }

    private static void build(ServerWorld level, BlockPos origin, Arena arena, boolean keepTerminal)
    {
        Region footprint = footprint(arena);
        telretra.content.world.BlockPos terminal = terminalPosition(arena);
        BlockPos terminalAt = toLevel(origin, terminal);
        boolean kept = keepTerminal && level.func_180495_p(terminalAt).func_203425_a(TelretraContent.TERMINAL);
        clearEntities(level, box(origin, footprint));

        for (telretra.content.world.BlockPos position : footprint.positions())
        {
            if (kept && position.equals(terminal))
            {
                continue;
            }

            Block block = position.y() == footprint.min().y() ? Blocks.field_150348_b : Blocks.field_150350_a;
            level.func_180501_a(toLevel(origin, position), block.func_176223_P(), BUILD_FLAGS);
        }

        placeTemplate(level, origin, arena, RuntimeCompat.listOf(), BUILD_FLAGS);
        Region bounds = arena.bounds();

        for (telretra.content.world.BlockPos position : pad(arena).positions())
        {
            if (bounds.contains(position))
            {
                continue;
            }

            if (position.y() < terminal.y())
            {
                level.func_180501_a(toLevel(origin, position), Blocks.field_150348_b.func_176223_P(), BUILD_FLAGS);
            }
            else if (position.equals(terminal) && !kept)
            {
                level.func_180501_a(terminalAt, TelretraContent.TERMINAL.func_176223_P(), 2);
            }
        }
    }

    /** Places the structure template of {@code arena} at {@code origin}. */
    public static void placeTemplate(ServerWorld level, BlockPos origin, Arena arena)
    {
        placeTemplate(level, origin, arena, RuntimeCompat.listOf());
    }

    /** Blocks in {@code ignored} are left out when the template is placed. */
    public static void placeTemplate(ServerWorld level, BlockPos origin, Arena arena, List<Block> ignored)
    {
        placeTemplate(level, origin, arena, ignored, 2);
    }

    private static void placeTemplate(ServerWorld level, BlockPos origin, Arena arena, List<Block> ignored, int flags)
    {
        Template structure = template(level, arena).orElseThrow(() -> new IllegalStateException(missingTemplateMessage(String.valueOf(arena.template()), String.valueOf(arena.id()))));
        PlacementSettings settings = new PlacementSettings().func_186222_a(true).func_215223_c(true);

        if (!ignored.isEmpty())
        {
            settings.func_215222_a(new BlockIgnoreStructureProcessor(ignored));
        }

        Compat.place(structure, level, origin, settings, 0L, flags);
    }

    public static Optional<Template> template(ServerWorld level, Arena arena)
    {
        return Optional.ofNullable(level.func_184163_y().func_200219_b(new ResourceLocation(arena.template().toString())));
    }

    /** Summons the miner of {@code bot} at its spawn and fills its inventory. */
    public static MinerEntity spawnMiner(ServerWorld level, BlockPos origin, Arena arena, Mission.Bot bot)
    {
        Arena.SpawnPoint spawn = arena.spawn(bot.spawn()).orElseThrow(() -> new IllegalArgumentException(missingSpawnMessage(String.valueOf(arena.id()), bot.spawn())));
        MinerEntity entity = Compat.summon(TelretraContent.automatonType(bot.type()), level);

        if (entity == null)
        {
            throw new IllegalStateException(summonFailedMessage(String.valueOf(bot.type())));
        }

        entity.placeAt(toLevel(origin, spawn.position()), spawn.facing());

        for (Map.Entry<ContentId, Integer> stack : bot.inventory().entrySet())
        {
            Optional<Item> item = Registry.field_212630_s.func_241873_b(new ResourceLocation(stack.getKey().namespace(), stack.getKey().path()));

            if (RuntimeCompat.optionalIsEmpty(item))
            {
                TelretraMod.LOGGER.warn("Unknown item {} in the inventory of {}", stack.getKey(), bot.type());
                continue;
            }

            if (!LevelWorldAccess.insert(entity.inventory(), new ItemStack(item.get(), stack.getValue())))
            {
                TelretraMod.LOGGER.warn("The inventory of {} cannot hold {} x {}", bot.type(), stack.getValue(), stack.getKey());
            }
        }

        level.func_217376_c(entity);
        return entity;
    }

    /** Rebuilds {@code arena} keeping a standing terminal, spawns a fresh miner and tells {@code owner}. */
    public static MinerEntity reset(ServerWorld level, BlockPos origin, Arena arena, Mission.Bot bot, ServerPlayerEntity owner)
    {
        build(level, origin, arena, true);
        MinerEntity miner = spawnMiner(level, origin, arena, bot);
        Compat.tell(owner, Texts.translatable(RESET_KEY));
        return miner;
    }

    public static BlockPos toLevel(BlockPos origin, telretra.content.world.BlockPos position)
    {
        return origin.func_177982_a(position.x(), position.y(), position.z());
    }

    private static String missingStartMessage(String first)
    {
        Linkage linked = Linkage.cells.get(0);

        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", oneStringType(), "Arena \u0001 has no start spawn"), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(0, null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap()
    {
        Linkage linked = Linkage.cells.get(1);

        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType oneStringType()
    {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String missingTemplateMessage(String first, String second)
    {
        Linkage linked = Linkage.cells.get(2);

        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", twoStringType(), "Missing structure \u0001 of arena \u0001"), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoStringType()
    {
        Class<?>[] parameters = {String.class, String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String missingSpawnMessage(String first, String second)
    {
        Linkage linked = Linkage.cells.get(3);

        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", twoStringType(), "Arena \u0001 has no spawn \u0001"), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String summonFailedMessage(String first)
    {
        Linkage linked = Linkage.cells.get(4);

        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", oneStringType(), "Cannot summon \u0001"), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /** Lazily links the string concatenation call sites and caches them, or their linkage error, per cell. */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null)
            {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

            if (thrown instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
