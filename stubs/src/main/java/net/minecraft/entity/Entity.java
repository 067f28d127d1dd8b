// Stand-in for the host game (Minecraft 1.16.5): anything that moves in a level, written from the mod's calls alone.
package net.minecraft.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.DoubleNBT;
import net.minecraft.nbt.FloatNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid;
    public World field_70170_p;
    protected final EntityDataManager field_70180_af;
    protected final Random field_70146_Z = new Random();

    private double x;
    private double y;
    private double z;
    /** The position at the start of the tick. */
    public double field_70169_q;
    public double field_70167_r;
    public double field_70166_s;
    /** Yaw, in degrees. */
    public float field_70177_z;
    /** Pitch, in degrees. */
    public float field_70125_A;
    public boolean field_70128_L;
    public boolean field_70145_X;
    public int field_70173_aa;

    private boolean glowing;
    private boolean noGravity;
    private final Set<String> tags = new HashSet<>();

    public Entity(EntityType<?> type, World level) {
        this.type = type;
        this.field_70170_p = level;
        // A plain random UUID here, without the version-4 bits the game sets.
        this.uuid = new UUID(field_70146_Z.nextLong(), field_70146_Z.nextLong());
        this.field_70180_af = new EntityDataManager(this);
        func_70088_a();
    }

    /** Defines the synced values of the entity. */
    protected abstract void func_70088_a();

    /** Reads the entity's own saved data. */
    protected abstract void func_70037_a(CompoundNBT tag);

    /** Writes the entity's own saved data. */
    protected abstract void func_213281_b(CompoundNBT tag);

    /**
     * Writes the entity as its level saves it: its type's id, position, facing, UUID and tags, then
     * its own data. False, with nothing written, when its type has no id.
     */
    public boolean save(CompoundNBT tag) {
        ResourceLocation typeId = type.getRegistryName();
        if (typeId == null) {
            return false;
        }
        // Only these fields are written here, while the game also saves motion, fire, air, ground
        // contact and more.
        tag.func_218657_a("id", StringNBT.of(typeId.toString()));
        tag.func_218657_a("Pos", list(DoubleNBT.of(x), DoubleNBT.of(y), DoubleNBT.of(z)));
        tag.func_218657_a("Rotation", list(FloatNBT.of(field_70177_z), FloatNBT.of(field_70125_A)));
        // Written as a string here, while the game saves UUIDs as an int array.
        tag.func_218657_a("UUID", StringNBT.of(uuid.toString()));
        tag.func_218657_a("Tags", list(tags.stream().map(StringNBT::of).toArray(INBT[]::new)));
        func_213281_b(tag);
        return true;
    }

    /** Reads what {@link #save} wrote, its own data last. */
    public void load(CompoundNBT tag) {
        ListNBT pos = tag.func_150295_c("Pos", 6);
        ListNBT rotation = tag.func_150295_c("Rotation", 5);
        func_70012_b(((DoubleNBT) pos.get(0)).doubleValue(), ((DoubleNBT) pos.get(1)).doubleValue(),
                ((DoubleNBT) pos.get(2)).doubleValue(), rotation.func_150308_e(0), rotation.func_150308_e(1));
        this.uuid = UUID.fromString(tag.getString("UUID"));
        for (INBT name : tag.func_150295_c("Tags", 8)) {
            tags.add(((StringNBT) name).value());
        }
        func_70037_a(tag);
    }

    private static ListNBT list(INBT... values) {
        ListNBT list = new ListNBT();
        list.addAll(List.of(values));
        return list;
    }

    /** The packet that shows the entity to clients. */
    public abstract IPacket<?> func_213297_N();

    /** One game tick: remembers where the tick started. */
    public void func_70071_h_() {
        // Only the start position and tick count change here, while the game's tick also handles
        // fire, air, portals and more.
        field_70169_q = x;
        field_70167_r = y;
        field_70166_s = z;
        field_70173_aa++;
    }

    public EntityType<?> func_200600_R() {
        return type;
    }

    public int func_145782_y() {
        return id;
    }


    public UUID func_110124_au() {
        return uuid;
    }

    public void func_184221_a(UUID uuid) {
        this.uuid = uuid;
    }

    public double func_226277_ct_() {
        return x;
    }

    public double func_226278_cu_() {
        return y;
    }

    public double func_226281_cx_() {
        return z;
    }

    public Vector3d func_213303_ch() {
        return new Vector3d(x, y, z);
    }

    public BlockPos func_233580_cy_() {
        return new BlockPos(Math.floor(x), Math.floor(y), Math.floor(z));
    }

    public void func_70107_b(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves to the pose and makes it the start of the tick too. */
    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        func_70107_b(x, y, z);
        setPrevious(x, y, z);
        this.field_70177_z = yaw;
        this.field_70125_A = pitch;
    }

    private void setPrevious(double x, double y, double z) {
        this.field_70169_q = x;
        this.field_70167_r = y;
        this.field_70166_s = z;
    }

    /** Moves towards a pose pushed by the server; here at once. */
    public void func_180426_a(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        func_70107_b(x, y, z);
        this.field_70177_z = yaw;
        this.field_70125_A = pitch;
    }

    /** The box around the entity's feet position, sized by its type. */
    public AxisAlignedBB func_174813_aQ() {
        double half = type.width() / 2.0;
        return new AxisAlignedBB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public double func_213302_cg() {
        return type.height();
    }

    /** The eye position. */
    public Vector3d func_174824_e(float partialTicks) {
        return new Vector3d(x, y + eyeHeight(), z);
    }

    protected double eyeHeight() {
        return type.height() * 0.85;
    }

    public double func_226282_d_(double scale) {
        return x + type.width() * (2.0 * field_70146_Z.nextDouble() - 1.0) * scale;
    }

    public double func_226279_cv_() {
        return y + type.height() * field_70146_Z.nextDouble();
    }

    public double func_226287_g_(double scale) {
        return z + type.width() * (2.0 * field_70146_Z.nextDouble() - 1.0) * scale;
    }

    /** Squared distance from the entity's position to the point. */
    public double func_195048_a(Vector3d point) {
        return func_213303_ch().func_186679_c(point.field_72450_a, point.field_72448_b, point.field_72449_c);
    }

    public boolean func_70089_S() {
        return !field_70128_L;
    }

    /** Removes the entity from its level. */
    public void func_70106_y() {
        field_70128_L = true;
    }

    public void func_184195_f(boolean glowing) {
        this.glowing = glowing;
    }

    public void func_189654_d(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public Set<String> func_184216_O() {
        return tags;
    }

    public boolean func_184211_a(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    /** The name shown for the entity: its type's. */
    public ITextComponent func_145748_c_() {
        // Only the type's name here, while the game's uses a custom name and team colours when
        // set.
        return new TranslationTextComponent(type.descriptionId());
    }

    /** Whether the entity is drawn for a camera at that point. */
    public boolean func_145770_h(double x, double y, double z) {
        return func_70112_a(func_213303_ch().func_186679_c(x, y, z));
    }

    public boolean func_70112_a(double distanceSquared) {
        // A fixed 64 blocks here, while the game scales the distance by the box size and a view
        // setting.
        return distanceSquared < 64.0 * 64.0;
    }

    /** Whether a hit from the entity is skipped; not by default. */
    public boolean func_85031_j(Entity attacker) {
        return false;
    }

    public boolean func_70067_L() {
        return false;
    }

    public boolean func_70104_M() {
        return false;
    }

    /** Damage taken; none by default. */
    public boolean func_70097_a(DamageSource source, float amount) {
        return false;
    }

    /** A player's click; passes by default. */
    public ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
        return ActionResultType.PASS;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", " + x + ", " + y + ", " + z + "]";
    }
}
