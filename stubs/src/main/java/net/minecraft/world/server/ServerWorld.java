// Stand-in for the host game (Minecraft 1.16.5): a level on the server, written from the mod's calls alone.
package net.minecraft.world.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.particles.IParticleData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.world.DimensionType;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.gen.feature.template.TemplateManager;
import net.minecraft.world.storage.DimensionSavedDataManager;
import net.minecraft.world.storage.FolderName;

import org.jspecify.annotations.Nullable;

/**
 * A level of a server: its blocks, tile entities and entities, game time, forced chunks, saved
 * data and structure templates. {@link #func_72835_b} runs one tick of it.
 */
public class ServerWorld extends World implements IServerWorld {
    private final MinecraftServer server;
    private final DimensionType dimensionType;
    private final long seed;
    private final ServerChunkProvider chunks = new ServerChunkProvider(this);
    private final DimensionSavedDataManager dataStorage;
    private final @Nullable Path contentsFile;
    private final TemplateManager structures;
    private final Set<Long> forcedChunks = new LinkedHashSet<>();
    private BlockPos spawn = new BlockPos(0, 64, 0);
    private float spawnAngle;

    /**
     * A level of the server; its saved data, and its blocks, tile entities and entities in
     * {@code level.dat}, live in {@code dataFolder}, or in memory when that is null. What a former
     * run saved there is read back.
     */
    public ServerWorld(MinecraftServer server, RegistryKey<World> dimension, DimensionType dimensionType, long seed, @Nullable Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dimensionType = dimensionType;
        this.seed = seed;
        this.dataStorage = new DimensionSavedDataManager(dataFolder);
        this.structures = new TemplateManager(server.func_240776_a_(FolderName.field_237251_g_));
        this.contentsFile = dataFolder == null ? null : dataFolder.resolve("level.dat");
        // Blocks, tile entities and entities all go into one compressed level.dat in the data
        // folder here; the game keeps them in region files, and its level.dat holds the world's
        // settings.
        if (contentsFile != null && Files.exists(contentsFile)) {
            try (InputStream in = Files.newInputStream(contentsFile)) {
                readContents(CompressedStreamTools.readCompressed(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public MinecraftServer func_73046_m() {
        return server;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public long func_72905_C() {
        return seed;
    }

    /** One tick: the game time moves on and every entity ticks. */
    public void func_72835_b(BooleanSupplier hasTimeLeft) {
        // Only the game time and the entities move here; the game's tick also runs weather, the
        // time of day, block and fluid ticks and chunk loading.
        gameTime++;
        for (Entity entity : allEntities()) {
            if (!entity.field_70128_L) {
                entity.func_70071_h_();
            }
        }
        purge();
    }

    /** Writes the level's changed saved data, and its blocks, tile entities and entities. */
    public void save() throws IOException {
        dataStorage.save();
        if (contentsFile != null) {
            Files.createDirectories(contentsFile.getParent());
            try (OutputStream out = Files.newOutputStream(contentsFile)) {
                CompressedStreamTools.writeCompressed(writeContents(), out);
            }
        }
    }

    public DimensionSavedDataManager func_217481_x() {
        return dataStorage;
    }

    public TemplateManager func_184163_y() {
        return structures;
    }

    public ServerChunkProvider func_72863_F() {
        return chunks;
    }

    @Override
    protected Map<BlockPos, net.minecraft.tileentity.TileEntity> tileEntitiesInChunk(int chunkX, int chunkZ) {
        return super.tileEntitiesInChunk(chunkX, chunkZ);
    }

    /** Keeps the chunk loaded, or lets it go; returns whether that changed anything. */
    public boolean func_217458_b(int chunkX, int chunkZ, boolean forced) {
        long packed = ChunkPos.func_77272_a(chunkX, chunkZ);
        return forced ? forcedChunks.add(packed) : forcedChunks.remove(packed);
    }

    /** The chunks kept loaded, packed as in {@link ChunkPos}. */
    public ForcedChunks func_217469_z() {
        return new ForcedChunks(forcedChunks.stream().mapToLong(Long::longValue).toArray());
    }

    /** The packed positions of the forced chunks. */
    public record ForcedChunks(long[] chunks) {
        public long[] toLongArray() {
            return chunks.clone();
        }
    }

    /** The entity with the UUID, or null. */
    public @Nullable Entity func_217461_a(UUID id) {
        return byUuid(id);
    }

    public Iterable<Entity> func_241136_z_() {
        return allEntities();
    }

    /** The players in this level that pass the filter. */
    public List<ServerPlayerEntity> func_217490_a(Predicate<? super ServerPlayerEntity> filter) {
        List<ServerPlayerEntity> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof ServerPlayerEntity player && filter.test(player)) {
                found.add(player);
            }
        }
        return found;
    }

    /** Whether no solid block stands in the entity's box. */
    public boolean func_226669_j_(Entity entity) {
        AxisAlignedBB box = entity.func_174813_aQ();
        for (BlockPos pos : BlockPos.func_191531_b((int) Math.floor(box.field_72340_a), (int) Math.floor(box.field_72338_b), (int) Math.floor(box.field_72339_c),
                (int) Math.ceil(box.field_72336_d) - 1, (int) Math.ceil(box.field_72337_e) - 1, (int) Math.ceil(box.field_72334_f) - 1)) {
            BlockState state = func_180495_p(pos);
            // Every block that is neither air nor replaceable counts as a full cube here; the game
            // tests the blocks' collision shapes and also entities that collide.
            if (!state.func_196958_f() && !state.func_185904_a().func_76222_j() && new AxisAlignedBB(pos).intersects(box)) {
                return false;
            }
        }
        return true;
    }

    /** Whether no entity that blocks building (not the given one) stands in the shape. */
    public boolean func_195585_a(@Nullable Entity except, VoxelShape shape) {
        // The shape is cut down to its bounding box here; the game tests each entity's box against
        // the shape itself.
        AxisAlignedBB box = shape.box();
        for (Entity entity : allEntities()) {
            if (entity != except && !entity.field_70128_L && !entity.field_70145_X && !(entity instanceof ItemEntity)
                    && entity.func_174813_aQ().intersects(box)) {
                return false;
            }
        }
        return true;
    }

    /** The level's spawn position. */
    public BlockPos func_241135_u_() {
        return spawn;
    }

    public float func_242107_v() {
        return spawnAngle;
    }

    /** Sets the spawn position and angle. */
    public void setSpawn(BlockPos pos, float angle) {
        this.spawn = pos;
        this.spawnAngle = angle;
    }

    /** The position just above the highest block of the column that is not air. */
    public BlockPos func_205770_a(Heightmap.Type type, BlockPos pos) {
        // The heightmap type is ignored here and any block but air counts; the game's types each
        // skip different blocks, such as leaves or non-solid blocks.
        for (int y = 255; y >= 0; y--) {
            BlockPos at = new BlockPos(pos.func_177958_n(), y, pos.func_177952_p());
            if (!func_180495_p(at).func_196958_f()) {
                return at.func_177982_a(0, 1, 0);
            }
        }
        return new BlockPos(pos.func_177958_n(), 0, pos.func_177952_p());
    }

    /** Sends particles to the players near them; none can see them here. Returns how many were sent. */
    public <T extends IParticleData> int func_195598_a(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** Shows the crack stage of a block being broken; nothing to show here. */
    public void func_175715_c(int breakerId, BlockPos pos, int stage) {
    }
}
