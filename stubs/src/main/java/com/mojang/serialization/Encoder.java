// Stand-in for DataFixerUpper's codec API (Encoder), written from the mod's calls alone.
package com.mojang.serialization;

/**
 * Writes values of type {@code A} through any {@link DynamicOps}.
 *
 * @param <A> Type of the values written.
 */
public interface Encoder<A> {
    /** Writes {@code input} onto {@code prefix}, which is {@link DynamicOps#empty()} for a value of its own. */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** Writes {@code input} as a value of its own. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
