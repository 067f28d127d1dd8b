/*
 * Wraps a fixed roll count, which LootPool.Builder.setRolls reads through the package-private
 * accessor.
 */
package telretra.compat.events;

public final class ConstantValue {
    private final int value;

    private ConstantValue(int value) {
        this.value = value;
    }

    public static ConstantValue exactly(int value) {
        return new ConstantValue(value);
    }

    int value() {
        return value;
    }
}
