package telretra.compat.world;

/** What an actor did to a block, as {@link Compat#blockEvent} reports it to the level. */
public enum BlockEvent {
    /** The block was broken. */
    DESTROY,
    /** The block was placed. */
    PLACE
}
