// Stand-in for the host game (Minecraft 1.16.5): a level holding block states, tile entities and entities, written from the mod's calls alone.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.block.ITileEntityProvider;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.IntNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.particles.IParticleData;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.Registry;

import org.jspecify.annotations.Nullable;

/**
 * Blocks are kept per position (air where none was set), tile entities per position, entities by
 * id and by UUID. Every position in the height range 0 to 255 within 30 million blocks is loaded;
 * nothing is generated.
 */
public abstract class World implements IBlockReader {
    public static final RegistryKey<World> field_234918_g_ = RegistryKey.func_240903_a_(Registry.field_239699_ae_, new ResourceLocation("overworld"));

    private final RegistryKey<World> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, TileEntity> tileEntities = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    protected long gameTime;

    protected World(RegistryKey<World> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public RegistryKey<World> func_234923_W_() {
        return dimension;
    }

    public boolean func_201670_d() {
        return clientSide;
    }

    /** Ticks since the level began. */
    public long func_82737_E() {
        return gameTime;
    }

    /** Whether the position lies in the level's build range. */
    public static boolean func_175701_a(BlockPos pos) {
        // Both horizontal limits are symmetric here, so -30000000 counts as outside; the game's
        // check admits coordinates from -30000000 up to 29999999.
        return pos.func_177956_o() >= 0 && pos.func_177956_o() < 256
                && Math.abs(pos.func_177958_n()) < 30_000_000 && Math.abs(pos.func_177952_p()) < 30_000_000;
    }

    /** Whether the block is loaded: every position in the build range is. */
    public boolean func_195588_v(BlockPos pos) {
        return func_175701_a(pos);
    }

    @Override
    public BlockState func_180495_p(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.field_150350_a.func_176223_P() : state;
    }

    /**
     * Sets the block. A block of another type drops the old tile entity; a block that owns one gets a
     * new tile entity. Returns whether anything changed.
     */
    public boolean func_180501_a(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: unlike the game, nothing is sent to clients, no neighbour is
        // updated and no placement or removal hooks of the blocks run.
        if (!func_175701_a(pos)) {
            return false;
        }
        BlockPos at = pos.func_185334_h();
        BlockState old = func_180495_p(at);
        if (old == state) {
            return false;
        }
        if (state.func_196958_f()) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
        }
        Block block = state.func_177230_c();
        if (old.func_177230_c() != block) {
            TileEntity gone = tileEntities.remove(at);
            if (gone != null) {
                gone.setRemoved();
            }
        }
        if (block instanceof ITileEntityProvider provider && !tileEntities.containsKey(at)) {
            TileEntity made = provider.func_196283_a_(this);
            if (made != null) {
                setBlockEntity(at, made);
            }
        }
        return true;
    }

    @Override
    public @Nullable TileEntity func_175625_s(BlockPos pos) {
        return tileEntities.get(pos);
    }

    /** Puts the tile entity at the position, in place of any other there. */
    public void setBlockEntity(BlockPos pos, @Nullable TileEntity tileEntity) {
        BlockPos at = pos.func_185334_h();
        // A null tile entity removes the one there and no range check is made; the game's method
        // does nothing for null, for a removed tile entity or outside the height range.
        TileEntity old = tileEntity == null ? tileEntities.remove(at) : tileEntities.put(at, tileEntity);
        if (old != null && old != tileEntity) {
            old.setRemoved();
        }
        if (tileEntity != null) {
            tileEntity.setLevelAndPosition(this, at);
            tileEntity.func_145829_t();
        }
    }

    /** The tile entities whose positions lie in the chunk column. */
    protected Map<BlockPos, TileEntity> tileEntitiesInChunk(int chunkX, int chunkZ) {
        Map<BlockPos, TileEntity> found = new LinkedHashMap<>();
        tileEntities.forEach((pos, tileEntity) -> {
            if (pos.func_177958_n() >> 4 == chunkX && pos.func_177952_p() >> 4 == chunkZ) {
                found.put(pos, tileEntity);
            }
        });
        return found;
    }

    /**
     * The level's blocks (state and position), tile entities (through their own write) and
     * entities (through their own save, those whose type has an id) as a tag.
     */
    protected CompoundNBT writeContents() {
        ListNBT blockTags = new ListNBT();
        blocks.forEach((pos, state) -> {
            CompoundNBT block = NBTUtil.func_190009_a(state);
            block.func_218657_a("x", IntNBT.of(pos.func_177958_n()));
            block.func_218657_a("y", IntNBT.of(pos.func_177956_o()));
            block.func_218657_a("z", IntNBT.of(pos.func_177952_p()));
            blockTags.add(block);
        });
        ListNBT tileTags = new ListNBT();
        tileEntities.values().forEach(tileEntity -> tileTags.add(tileEntity.func_189515_b(new CompoundNBT())));
        ListNBT entityTags = new ListNBT();
        for (Entity entity : allEntities()) {
            CompoundNBT tag = new CompoundNBT();
            if (entity.save(tag)) {
                entityTags.add(tag);
            }
        }
        CompoundNBT contents = new CompoundNBT();
        contents.func_218657_a("Blocks", blockTags);
        contents.func_218657_a("TileEntities", tileTags);
        contents.func_218657_a("Entities", entityTags);
        return contents;
    }

    /**
     * Puts back what {@link #writeContents} wrote: the blocks (which make their tile entities), the
     * tile entities' data through their own read, then the entities, made by their type and read
     * through their own load. An entity whose type is unknown is skipped.
     */
    protected void readContents(CompoundNBT contents) {
        for (INBT block : contents.func_150295_c("Blocks", 10)) {
            func_180501_a(at((CompoundNBT) block), NBTUtil.func_190008_d((CompoundNBT) block), 2);
        }
        for (INBT element : contents.func_150295_c("TileEntities", 10)) {
            BlockPos pos = at((CompoundNBT) element);
            TileEntity tileEntity = func_175625_s(pos);
            if (tileEntity != null) {
                tileEntity.func_230337_a_(func_180495_p(pos), (CompoundNBT) element);
            }
        }
        for (INBT element : contents.func_150295_c("Entities", 10)) {
            CompoundNBT tag = (CompoundNBT) element;
            EntityType<?> type = Registry.field_212629_r.func_241873_b(new ResourceLocation(tag.getString("id"))).orElse(null);
            Entity entity = type == null ? null : type.func_200721_a(this);
            if (entity != null) {
                entity.load(tag);
                func_217376_c(entity);
            }
        }
    }

    private static BlockPos at(CompoundNBT tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    /** Tells clients a block changed; there are none here. */
    public void func_184138_a(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Adds the entity to this level; false when it was removed or its UUID is taken. */
    public synchronized boolean func_217376_c(Entity entity) {
        purge();
        if (entity.field_70128_L || entitiesByUuid.containsKey(entity.func_110124_au())) {
            return false;
        }
        entity.field_70170_p = this;
        entities.put(entity.func_145782_y(), entity);
        entitiesByUuid.put(entity.func_110124_au(), entity);
        return true;
    }

    /** Takes the entity out of this level without removing it from play (a player changing level). */
    public synchronized void removeEntity(Entity entity) {
        entities.remove(entity.func_145782_y(), entity);
        entitiesByUuid.remove(entity.func_110124_au(), entity);
    }

    /** Drops entities that were removed. */
    protected synchronized void purge() {
        Iterator<Entity> all = entities.values().iterator();
        while (all.hasNext()) {
            Entity entity = all.next();
            if (entity.field_70128_L || entity.field_70170_p != this) {
                all.remove();
                entitiesByUuid.remove(entity.func_110124_au(), entity);
            }
        }
    }

    /** The entity with the id, or null. */
    public synchronized @Nullable Entity func_73045_a(int id) {
        purge();
        return entities.get(id);
    }

    /** The entity with the UUID, or null. */
    protected synchronized @Nullable Entity byUuid(UUID id) {
        purge();
        return entitiesByUuid.get(id);
    }

    /** Every entity in the level, in the order they were added. */
    protected synchronized List<Entity> allEntities() {
        purge();
        return new ArrayList<>(entities.values());
    }

    /** The entities of the class whose boxes meet the box and that pass the filter. */
    public <T extends Entity> List<T> func_175647_a(Class<? extends T> type, AxisAlignedBB box, @Nullable Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && entity.func_174813_aQ().intersects(box)) {
                T typed = type.cast(entity);
                if (filter == null || filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /** The entities of the class whose boxes meet the box. */
    public <T extends Entity> List<T> func_217357_a(Class<? extends T> type, AxisAlignedBB box) {
        return func_175647_a(type, box, null);
    }

    /** Plays a sound; there is no one to hear it here. */
    public void func_184133_a(@Nullable PlayerEntity except, BlockPos pos, SoundEvent sound, SoundCategory category, float volume, float pitch) {
    }

    public void func_184148_a(@Nullable PlayerEntity except, double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch) {
    }

    /** Shows a particle; there is no one to see it here. */
    public void func_195594_a(IParticleData particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** A level event (sound and particles) at the position; nothing to show here. */
    public void func_217379_c(int event, BlockPos pos, int data) {
    }
}
