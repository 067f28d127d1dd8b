// Stand-in for DataFixerUpper's codec API (Codec), written from the mod's calls alone.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/**
 * Reads and writes values of type {@code A} through any {@link DynamicOps}.
 *
 * @param <A> Type of the values.
 */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<String> STRING = Builtin.STRING;

    Codec<Integer> INT = Builtin.INT;

    Codec<Long> LONG = Builtin.LONG;

    Codec<Byte> BYTE = Builtin.BYTE;

    Codec<Boolean> BOOL = Builtin.BOOL;

    /** Bytes, from the buffer's position to its limit. */
    Codec<ByteBuffer> BYTE_BUFFER = Builtin.BYTE_BUFFER;

    Codec<IntStream> INT_STREAM = Builtin.INT_STREAM;

    /** Any value, kept as it is read with the ops that read it. */
    Codec<Dynamic<?>> PASSTHROUGH = Builtin.PASSTHROUGH;

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    /** Integers from {@code min} to {@code max}, both included, read and written. */
    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = checkRange(min, max);
        return INT.flatXmap(check, check);
    }

    /** A check that accepts values from {@code min} to {@code max}, both included. */
    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        // An out-of-range value fails here with no partial result, whereas DataFixerUpper's range
        // check keeps the value as a partial result of its error.
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error("Value " + value + " outside of range [" + min + ":" + max + "]");
    }

    /** A map value of any keys, each key through {@code keys} and each value through {@code values}. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return Builtin.map(keys, values);
    }

    /** A list value of elements of this codec. */
    default Codec<List<A>> listOf() {
        return Builtin.list(this);
    }

    /** The value under the key {@code name} of a map; a missing key fails, naming it. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                // A missing key fails here with the key's name and "missing", whereas
                // DataFixerUpper's field decoder reports that the key is not in the map.
                return value == null ? DataResult.error(name + ": missing") : codec.parse(ops, value).within(name);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, codec.encodeStart(ops, input));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** Checked on reading: {@code to} may fail. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    /** Checked both ways: {@code to} runs on every value read, {@code from} on every value written. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return DataResult.<A>widen(from.apply(input)).flatMap(a -> codec.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return codec.decode(ops, input)
                        .flatMap(pair -> DataResult.<S>widen(to.apply(pair.getFirst())).map(s -> Pair.of(s, pair.getSecond())));
            }
        };
    }
}
