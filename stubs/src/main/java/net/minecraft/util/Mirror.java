// Stand-in for the Minecraft host (1.16.5): a reflection of a placed structure.
package net.minecraft.util;

/** No reflection, north and south swapped (LEFT_RIGHT), or east and west swapped (FRONT_BACK). */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that has the effect of this mirror on something facing {@code direction}. */
    public Rotation func_185800_a(Direction direction) {
        boolean flipped = switch (this) {
            case NONE -> false;
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH;
            case FRONT_BACK -> direction == Direction.EAST || direction == Direction.WEST;
        };
        return flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
