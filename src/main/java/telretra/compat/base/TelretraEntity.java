package telretra.compat.base;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

import telretra.compat.data.Data;
import telretra.compat.events.SpawnPackets;
import telretra.compat.world.Levels;

/**
 * Every standard entity derives from this. It carries the vanilla save and sync
 * surface, the client glide, and the Telretra vocabulary (the {@link Glider},
 * {@link #uuid}, {@link #blockPos}, {@link #discard}, float-angle
 * {@link #snapTo}), over {@link EntityHooks} overrides for data, damage, and
 * interaction.
 */
public abstract class TelretraEntity extends Entity implements EntityHooks {
    private final Glide glide;

    protected TelretraEntity(EntityType<?> type, World level, int glideSteps) {
        super(type, level);
        // The parent constructor already ran func_70088_a, so defineData runs before this field or
        // any subclass field is set.
        this.glide = new Glide(this, glideSteps);
    }

    /** The entity's client-side glide. */
    protected final Glider glider() {
        return glide;
    }

    /** Whether the player's eye lies within {@code 3 + buffer} of the bounding box. */
    public final boolean reaches(PlayerEntity player, double buffer) {
        // A removed entity is never in reach.
        if (isRemoved()) return false;
        AxisAlignedBB box = func_174813_aQ();
        Vector3d eye = player.func_174824_e(1.0F);
        // Per axis, the gap is 0 when the eye lies within the box's span, else the distance to the
        // nearer face. For a box spanning x 0..1 and the eye at x 3, dx is 2.
        double dx = Math.max(Math.max(box.field_72340_a - eye.field_72450_a, 0),
                eye.field_72450_a - box.field_72336_d);
        double dy = Math.max(Math.max(box.field_72338_b - eye.field_72448_b, 0),
                eye.field_72448_b - box.field_72337_e);
        double dz = Math.max(Math.max(box.field_72339_c - eye.field_72449_c, 0),
                eye.field_72449_c - box.field_72334_f);
        double range = 3.0 + buffer;
        // Squares are compared, so no root is taken. The bound is strict. With buffer 1 the range
        // is 4: a gap of (2,0,0) gives 4 < 16, which reaches, while a gap of exactly 4 does not.
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /**
     * Move to the pose without interpolation. Clients glide instead through the
     * {@link #glider}.
     */
    public final void snapTo(double x, double y, double z, float bodyYaw, float pitch) {
        this.func_70012_b(x, y, z, bodyYaw, pitch);
    }

    /** Whether the entity was discarded. */
    public final boolean isRemoved() {
        return this.field_70128_L;
    }

    /** Discard the entity. */
    public final void discard() {
        Levels.discard(this);
    }

    /** Register the type's synced fields through {@link #defineData}. */
    @Override
    protected final void func_70088_a() {
        defineData(new SyncedData() {
            @Override
            public <T> void define(DataParameter<T> accessor, T initial) {
                // Each definition goes straight into this entity's own data manager.
                TelretraEntity.this.field_70180_af.func_187214_a(accessor, initial);
            }
        });
    }

    @Override
    protected final void func_70037_a(CompoundNBT tag) {
        // Only the hook's fields are read. The default loadData leaves the entity unchanged.
        loadData(Data.in(tag));
    }

    @Override
    protected final void func_213281_b(CompoundNBT tag) {
        saveData(Data.out(tag));
    }

    /** Damage is decided by {@link #damaged}. */
    @Override
    public final boolean func_70097_a(DamageSource source, float amount) {
        // The default damaged returns false, so entities take no damage unless a subclass
        // overrides it.
        return damaged(source, amount);
    }

    /**
     * A click on the hitbox interacts: returns the hook's result when it claimed
     * the interaction, otherwise falls through to the parent behavior.
     */
    @Override
    public final ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
        ActionResultType result = interacted(player, hand);
        // Only PASS defers to the parent. Any claimed result, FAIL included, is returned
        // unchanged.
        return result.equals(ActionResultType.PASS)
                ? super.func_184230_a(player, hand)
                : result;
    }

    /** Arm the glide toward the pushed pose, running over the glide's length. */
    @Override
    public final void func_180426_a(double x, double y, double z, float yaw, float pitch,
                              int posRotationIncrements, boolean teleport) {
        // The glide runs over its own length, not posRotationIncrements, and a teleport glides the
        // same way.
        glide.moveTo(x, y, z, yaw, pitch);
    }

    /** The spawn packet, built by {@link SpawnPackets}. */
    @Override
    public final IPacket<?> func_213297_N() {
        return SpawnPackets.of(this);
    }

    /** {@link Entity#func_110124_au}. */
    public final UUID uuid() {
        return this.func_110124_au();
    }

    /** {@link Entity#func_145782_y}. */
    public final int entityId() {
        return this.func_145782_y();
    }

    /** {@link Entity#func_233580_cy_}. */
    public final BlockPos blockPos() {
        return this.func_233580_cy_();
    }
}
