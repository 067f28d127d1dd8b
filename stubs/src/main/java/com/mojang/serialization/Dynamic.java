// Stand-in for DataFixerUpper's codec API (Dynamic), written from the mod's calls alone.
package com.mojang.serialization;

/**
 * A value together with the ops that read it.
 *
 * @param <T> Type of the ops' values.
 */
public final class Dynamic<T> {
    final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** The same data rebuilt as a value of {@code outOps}. */
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }
}
