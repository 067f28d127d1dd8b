// Stand-in for the host game (Minecraft 1.16.5): a fixed number of rolls; inert, written from the mod's calls alone.
package net.minecraft.loot;

/**
 * Has no roll method, unlike the game's range, which gives this value on every roll.
 */
public final class ConstantRange {
    private final int value;

    private ConstantRange(int value) {
        this.value = value;
    }

    public static ConstantRange func_215835_a(int value) {
        return new ConstantRange(value);
    }

    @Override
    public String toString() {
        return "ConstantRange{" + value + "}";
    }
}
