package telretra.lang.api;

import org.jspecify.annotations.Nullable;

/**
 * One block constant of the robots' API.
 *
 * @param name     the constant's name in the headers, such as {@code BLOCK_STONE}
 * @param value    its value, also the block's id in the robot's answers
 * @param block    the block it stands for; {@code null} for the unknown block
 * @param item     the item digging it drops; {@code null} when it drops nothing
 * @param digTicks the game ticks digging it takes; -1 when it cannot be dug
 */
public record ApiConstantInfo(String name, int value, @Nullable String block, @Nullable String item, int digTicks) {

    /** Whether a robot can dig the block. */
    public boolean diggable() {
        return digTicks >= 0;
    }
}
