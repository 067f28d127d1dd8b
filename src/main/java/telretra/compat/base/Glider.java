package telretra.compat.base;

/** The client-side glide of an entity toward the pose the server pushed. */
public interface Glider {
    /** Set how many client ticks each glide runs over. */
    void setLength(int ticks);

    /** Step one client tick toward the pushed pose. */
    void interpolate();
}
