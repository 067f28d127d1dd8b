// Stand-in for DataFixerUpper's codec API (Decoder), written from the mod's calls alone.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/**
 * Reads values of type {@code A} through any {@link DynamicOps}.
 *
 * @param <A> Type of the values read.
 */
public interface Decoder<A> {
    /** Reads a value from {@code input}, paired with what of the input it left unread. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** A decoder that fails on every input with {@code message}. */
    static <A> Decoder<A> error(String message) {
        return new Decoder<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.error(message);
            }
        };
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.ops, input.getValue());
    }
}
