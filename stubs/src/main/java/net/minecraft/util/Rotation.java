// Stand-in for the Minecraft host (1.16.5): a turn about the vertical axis.
package net.minecraft.util;

/** A quarter-turn count, clockwise seen from above. */
public enum Rotation {
    NONE(0), CLOCKWISE_90(1), CLOCKWISE_180(2), COUNTERCLOCKWISE_90(3);

    private final int quarters;

    Rotation(int quarters) {
        this.quarters = quarters;
    }

    /** {@code direction} turned by this rotation. */
    public Direction func_185831_a(Direction direction) {
        Direction turned = direction;
        for (int i = 0; i < quarters; i++) {
            turned = turned.clockwise();
        }
        return turned;
    }
}
