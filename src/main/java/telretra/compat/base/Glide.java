package telretra.compat.base;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.MathHelper;

/** The server-pushed, client-glided position of a {@link TelretraEntity}. */
public final class Glide implements Glider {
    private final Entity entity;
    private int length;

    private int steps;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Glide(Entity entity, int steps) {
        this.entity = entity;
        // Clamped to at least one step, so moveTo always arms a glide that gets applied. With
        // zero, interpolate would return at once and the pushed pose would never be reached.
        this.length = Math.max(1, steps);
    }

    @Override
    public void setLength(int ticks) {
        this.length = Math.max(1, ticks);
    }

    /** Arm one glide toward the pushed pose, to run over the next client ticks. */
    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.steps = length;
    }

    /** Step toward the pushed pose, spreading the remaining distance evenly. */
    @Override
    public void interpolate() {
        if (steps <= 0) return;
        // Each tick covers 1/steps of the remaining gap. With 3 steps: 1/3, then 1/2 of the rest,
        // then all of it, so the last tick lands exactly on the pose.
        double t = 1.0 / steps;
        entity.func_70107_b(MathHelper.func_219803_d(t, entity.func_226277_ct_(), x),
                MathHelper.func_219803_d(t, entity.func_226278_cu_(), y),
                MathHelper.func_219803_d(t, entity.func_226281_cx_(), z));
        float nowYaw = entity.field_70177_z;
        float nowPitch = entity.field_70125_A;
        entity.field_70177_z = nowYaw + (float) (MathHelper.func_76142_g(yaw - nowYaw) * t);
        entity.field_70125_A = nowPitch + (float) (MathHelper.func_76142_g(pitch - nowPitch) * t);
        steps--;
    }
}
