package telretra.compat.marker;

import java.util.List;

import net.minecraft.block.BlockState;

import telretra.compat.RuntimeCompat;

/**
 * A description of a block to be shown by a {@linkplain MarkerEntity marker entity}.
 *
 * @param state       the block state of the block to show
 * @param x           the x coordinate of the marker
 * @param y           the y coordinate of the marker
 * @param z           the z coordinate of the marker
 * @param translation the (0,1) translation in the model of the block from (x, y, z)
 * @param scale       the scale of the shown block; positive on every axis
 * @param glowing     whether the marker will glow
 * @param tags        the tags of the corresponding entity, to be read with {@link Markers#tagged}
 */
public record BlockMarker(
    BlockState state,
    double x, double y, double z,
    Vec3f translation, Vec3f scale,
    boolean glowing,
    List<String> tags
) {

    /**
     * The translation made relative to the centre of the block.
     *
     * @return the (0,1) offset converted to a (-0.5,+0.5) one
     */
    public Vec3f fromCentre() {
        // Example: a translation of (0.5, 1, 0) gives (0, 0.5, -0.5), and (0.5, 0.5, 0.5) gives
        // zero, centring the block on (x, y, z).
        return this.translation.minus(0.5F);
    }

    /**
     * Checks that the sizes of a marker are positive and copies its tags.
     *
     * @param state       as to {@link #state}
     * @param x           as to {@link #x}
     * @param y           as to {@link #y}
     * @param z           as to {@link #z}
     * @param translation as to {@link #translation}
     * @param scale       as to {@link #scale}; must be positive for every component
     * @param glowing     as to {@link #glowing}
     * @param tags        as to {@link #tags}
     */
    public BlockMarker {
        // Written as a negated conjunction so that a NaN component fails too, as every comparison
        // with NaN is false. Zero and negative sizes are also rejected.
        if (!(scale.x() > 0 && scale.y() > 0 && scale.z() > 0)) {
            throw new IllegalArgumentException("a marker has a positive size on every axis: " + scale);
        }
        // Reassigning the parameter means the record stores whatever listCopyOf returns, not the
        // argument itself.
        tags = RuntimeCompat.listCopyOf(tags);
    }
}
