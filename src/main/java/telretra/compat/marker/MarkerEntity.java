package telretra.compat.marker;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.FloatNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.world.World;

/**
 * An entity that shows a block state with an offset and a scale, synced to clients.
 */
public final class MarkerEntity extends Entity {

    /** The squared distance, 128 blocks, within which a marker is rendered. */
    private static final double VIEW_SQR = 128 * 128D;

    /**
     * Each parameter below also gets a default in func_70088_a. A new parameter needs one there as
     * well.
     */
    private static final DataParameter<Integer> STATE
        = EntityDataManager.func_187226_a(MarkerEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Float> OFFSET_X
        = EntityDataManager.func_187226_a(MarkerEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> OFFSET_Y
        = EntityDataManager.func_187226_a(MarkerEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> OFFSET_Z
        = EntityDataManager.func_187226_a(MarkerEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> SCALE_X
        = EntityDataManager.func_187226_a(MarkerEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> SCALE_Y
        = EntityDataManager.func_187226_a(MarkerEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> SCALE_Z
        = EntityDataManager.func_187226_a(MarkerEntity.class, DataSerializers.field_187193_c);

    private static final String STATE_KEY = "block_state";
    private static final String OFFSET_KEY = "offset";
    private static final String SCALE_KEY = "scale";

    /** The NBT {@linkplain net.minecraft.nbt.ListNBT tag id} that holds the offset and scale floats. */
    private static final int FLOAT_TAG = 5;

    public MarkerEntity(EntityType<?> type, World world) {
        super(type, world);

        this.field_70145_X = true;
    }

    /**
     * Set the block for this entity to show.
     *
     * @param state  the block that this entity seems to the player to be
     * @param offset where to draw the block as an offset of the entity
     * @param scale  how much larger than a block the shown block is
     */
    public void show(BlockState state, Vec3f offset, Vec3f scale) {
        // All seven values are written on every call, so showing a new state also resets the
        // offset and the scale.
        this.field_70180_af.func_187227_b(MarkerEntity.STATE, Block.func_196246_j(state));
        this.field_70180_af.func_187227_b(MarkerEntity.OFFSET_X, offset.x());
        this.field_70180_af.func_187227_b(MarkerEntity.OFFSET_Y, offset.y());
        this.field_70180_af.func_187227_b(MarkerEntity.OFFSET_Z, offset.z());
        this.field_70180_af.func_187227_b(MarkerEntity.SCALE_X, scale.x());
        this.field_70180_af.func_187227_b(MarkerEntity.SCALE_Y, scale.y());
        this.field_70180_af.func_187227_b(MarkerEntity.SCALE_Z, scale.z());
    }

    /**
     * The presented block.
     *
     * @return its block state
     */
    public BlockState state() {
        // The state is synced as an integer id and converted back to a state on each read.
        return Block.func_196257_b(this.field_70180_af.func_187225_a(MarkerEntity.STATE));
    }

    /**
     * The offset from the entity at which the block is drawn.
     *
     * @return the needed offset
     */
    public Vec3f offset() {
        return new Vec3f(
            this.field_70180_af.func_187225_a(MarkerEntity.OFFSET_X),
            this.field_70180_af.func_187225_a(MarkerEntity.OFFSET_Y),
            this.field_70180_af.func_187225_a(MarkerEntity.OFFSET_Z)
        );
    }

    /**
     * The factor by which to scale the model of the shown block.
     *
     * @return the scale needed
     */
    public Vec3f scale() {
        return new Vec3f(
            this.field_70180_af.func_187225_a(MarkerEntity.SCALE_X),
            this.field_70180_af.func_187225_a(MarkerEntity.SCALE_Y),
            this.field_70180_af.func_187225_a(MarkerEntity.SCALE_Z)
        );
    }

    @Override
    protected void func_70088_a() {
        // With these defaults, a marker never shown draws the default block with no offset at unit
        // scale.
        this.field_70180_af.func_187214_a(MarkerEntity.STATE, Block.func_196246_j(Blocks.field_150350_a.func_176223_P()));
        this.field_70180_af.func_187214_a(MarkerEntity.OFFSET_X, 0F);
        this.field_70180_af.func_187214_a(MarkerEntity.OFFSET_Y, 0F);
        this.field_70180_af.func_187214_a(MarkerEntity.OFFSET_Z, 0F);
        this.field_70180_af.func_187214_a(MarkerEntity.SCALE_X, 1F);
        this.field_70180_af.func_187214_a(MarkerEntity.SCALE_Y, 1F);
        this.field_70180_af.func_187214_a(MarkerEntity.SCALE_Z, 1F);
    }

    @Override
    protected void func_70037_a(CompoundNBT tag) {
        // Each part falls back on its own when its key is absent. A save holding only a state
        // still loads with zero offset and unit scale.
        BlockState state = tag.func_74764_b(MarkerEntity.STATE_KEY)
            ? NBTUtil.func_190008_d(tag.func_74775_l(MarkerEntity.STATE_KEY)) : Blocks.field_150350_a.func_176223_P();
        // new float[3] is all zeros, which matches the 0F passed to floats for missing components.
        float[] offset = tag.func_74764_b(MarkerEntity.OFFSET_KEY) ? MarkerEntity.floats(tag, MarkerEntity.OFFSET_KEY, 0F) : new float[3];
        float[] scale = tag.func_74764_b(MarkerEntity.SCALE_KEY) ?
            MarkerEntity.floats(tag, MarkerEntity.SCALE_KEY, 1F) : new float[]{1, 1, 1};

        // Loading goes through show, so the synced values match what was saved.
        this.show(state, new Vec3f(offset[0], offset[1], offset[2]), new Vec3f(scale[0], scale[1], scale[2]));
    }

    @Override
    protected void func_213281_b(CompoundNBT tag) {
        // These are the same keys that func_70037_a reads, and floatList writes the lists that
        // floats expects.
        tag.func_218657_a(MarkerEntity.STATE_KEY, NBTUtil.func_190009_a(this.state()));
        Vec3f offset = this.offset();
        Vec3f scale = this.scale();
        tag.func_218657_a(MarkerEntity.OFFSET_KEY, MarkerEntity.floatList(offset));
        tag.func_218657_a(MarkerEntity.SCALE_KEY, MarkerEntity.floatList(scale));
    }

    /**
     * A {@linkplain net.minecraft.nbt.ListNBT list of floats} from the {@code tag}, in an array with a fallback default.
     *
     * @param tag     the compound tag read while loading
     * @param key     the key under which the list was saved
     * @param missing the value for any component the list lacks
     * @return a three-element array of the floats in the NBT
     */
    private static float[] floats(CompoundNBT tag, String key, float missing) {
        // The element type is given as FLOAT_TAG to match floatList, which writes only float tags.
        ListNBT tags = tag.func_150295_c(key, MarkerEntity.FLOAT_TAG);
        float[] out = new float[]{missing, missing, missing};
        // Example: a saved list [2, 3] with missing 1F gives {2, 3, 1}. Entries past the third are
        // ignored.
        for (int i = 0; i < 3 && i < tags.size(); i++) {
            out[i] = tags.func_150308_e(i);
        }

        return out;
    }

    /**
     * A list of three {@link net.minecraft.nbt.FloatNBT} tags to store the coordinates of a vector in NBT.
     *
     * @param vector the three coordinates
     * @return the list of them for the NBT compound
     */
    private static ListNBT floatList(Vec3f vector) {
        ListNBT list = new ListNBT();
        list.add(FloatNBT.func_229689_a_(vector.x()));
        list.add(FloatNBT.func_229689_a_(vector.y()));
        list.add(FloatNBT.func_229689_a_(vector.z()));
        return list;
    }

    @Override
    public boolean func_70112_a(double distanceSquared) {
        // The comparison is strict, so at exactly 128 blocks (16384 squared) the marker is not
        // rendered.
        return distanceSquared < MarkerEntity.VIEW_SQR;
    }

    @Override
    public IPacket<?> func_213297_N() {
        return Markers.addPacket(this);
    }
}
