package telretra.content.world;

/**
 * The blocks of a world as automata see them: a bounded grid that can be read and edited.
 *
 * <p>{@link #setBlock(BlockPos, BlockState)} is a plain write (arena setup, resets);
 * {@link #setBlock(long, BlockPos, BlockState)} is an edit made by an automaton, which the
 * implementation may refuse by its own rules (area, zone, what may be broken or replaced).
 */
public interface WorldAccess {

    /** The inclusive region this world covers. */
    Region bounds();

    /** The state at {@code pos}; {@link BlockState#AIR} where nothing is. */
    BlockState blockAt(BlockPos pos);

    /** Writes {@code state} at {@code pos}; {@code false} when the write was refused. */
    boolean setBlock(BlockPos pos, BlockState state);

    /** Writes {@code state} at {@code pos} on behalf of the automaton {@code actor}; {@code false} when refused. */
    boolean setBlock(long actor, BlockPos pos, BlockState state);
}
