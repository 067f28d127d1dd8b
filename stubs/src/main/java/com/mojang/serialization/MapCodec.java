// Stand-in for DataFixerUpper's codec API (MapCodec), written from the mod's calls alone.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Reads and writes values of type {@code A} as some of the keys of a map.
 *
 * @param <A> Type of the values.
 */
public abstract class MapCodec<A> {
    /** The keys this codec reads and writes. */
    public abstract <T> Stream<T> keys(DynamicOps<T> ops);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** Adds the value's keys to {@code prefix}. */
    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /** Reads and writes nothing, always reading {@code value}. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }
        };
    }

    /** A codec of a whole map value: reading fails on anything but a map. */
    public final Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return fields.encode(input, ops, new RecordBuilder<>(ops)).build(prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> fields.decode(ops, map)).map(value -> Pair.of(value, input));
            }
        };
    }

    /** A field of a record, read from an {@code O} by {@code getter}. */
    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    public final <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), b -> DataResult.success(from.apply(b)));
    }

    /** Checked both ways: {@code to} runs on every value read, {@code from} on every value written. */
    public final <B> MapCodec<B> flatXmap(Function<? super A, ? extends DataResult<? extends B>> to,
            Function<? super B, ? extends DataResult<? extends A>> from) {
        MapCodec<A> fields = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return fields.keys(ops);
            }

            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, MapLike<T> input) {
                return fields.decode(ops, input).flatMap(to);
            }

            @Override
            public <T> RecordBuilder<T> encode(B input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> value = from.apply(input);
                return value.result().<RecordBuilder<T>>map(a -> fields.encode(a, ops, prefix))
                        .orElseGet(() -> prefix.fail(value));
            }
        };
    }
}
