package telretra.compat.marker;

/**
 * A three-dimensional vector in float precision.
 *
 * @param x the x coordinate of the vector
 * @param y the y coordinate of the vector
 * @param z the z coordinate of the vector
 */
public record Vec3f(float x, float y, float z) {

    public static final Vec3f ZERO = new Vec3f(0.0F, 0.0F, 0.0F);

    /**
     * Subtract the same amount from every component.
     *
     * @param size how much is taken from each component
     * @return the resulting vector
     */
    public Vec3f minus(float size) {
        // Example: (1, 0.5, 0).minus(0.5F) gives (0.5, 0, -0.5). The receiver itself is unchanged.
        return new Vec3f(this.x - size, this.y - size, this.z - size);
    }
}
