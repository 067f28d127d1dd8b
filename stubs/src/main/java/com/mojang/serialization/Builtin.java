// Stand-in for DataFixerUpper's codec API (the codecs behind Codec's constants and combinators),
// written from the mod's calls alone.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import com.mojang.datafixers.util.Pair;

/** The codecs {@link Codec} hands out. */
final class Builtin {
    private Builtin() {
    }

    /**
     * A codec of one whole value: it reads all of its input and writes onto an empty prefix (or
     * merges a map onto a map prefix).
     */
    abstract static class Whole<A> implements Codec<A> {
        abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

        abstract <T> DataResult<T> write(DynamicOps<T> ops, A value);

        @Override
        public final <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(value -> Pair.of(value, ops.empty()));
        }

        @Override
        public final <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return write(ops, input).flatMap(value -> onto(ops, prefix, value));
        }
    }

    static final Codec<String> STRING = new Whole<>() {
        @Override
        <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        <T> DataResult<T> write(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };

    static final Codec<Integer> INT = new Whole<>() {
        @Override
        <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        <T> DataResult<T> write(DynamicOps<T> ops, Integer value) {
            return DataResult.success(ops.createInt(value));
        }
    };

    static final Codec<Long> LONG = new Whole<>() {
        @Override
        <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        <T> DataResult<T> write(DynamicOps<T> ops, Long value) {
            return DataResult.success(ops.createNumeric(value));
        }
    };

    static final Codec<Byte> BYTE = new Whole<>() {
        @Override
        <T> DataResult<Byte> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }

        @Override
        <T> DataResult<T> write(DynamicOps<T> ops, Byte value) {
            return DataResult.success(ops.createNumeric(value));
        }
    };

    static final Codec<Boolean> BOOL = new Whole<>() {
        @Override
        <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        <T> DataResult<T> write(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };

    static final Codec<ByteBuffer> BYTE_BUFFER = new Whole<>() {
        @Override
        <T> DataResult<ByteBuffer> read(DynamicOps<T> ops, T input) {
            return ops.getByteBuffer(input);
        }

        @Override
        <T> DataResult<T> write(DynamicOps<T> ops, ByteBuffer value) {
            return DataResult.success(ops.createByteList(value));
        }
    };

    static final Codec<IntStream> INT_STREAM = new Whole<>() {
        @Override
        <T> DataResult<IntStream> read(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input);
        }

        @Override
        <T> DataResult<T> write(DynamicOps<T> ops, IntStream value) {
            return DataResult.success(ops.createIntList(value));
        }
    };

    static final Codec<Dynamic<?>> PASSTHROUGH = new Whole<>() {
        @Override
        <T> DataResult<Dynamic<?>> read(DynamicOps<T> ops, T input) {
            return DataResult.success(new Dynamic<>(ops, input));
        }

        @Override
        <T> DataResult<T> write(DynamicOps<T> ops, Dynamic<?> value) {
            return DataResult.success(value.convert(ops).getValue());
        }
    };

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Whole<>() {
            @Override
            <T> DataResult<List<A>> read(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<A> value = element.parse(ops, item);
                        // Stops at the first bad element, while DataFixerUpper's list codec goes
                        // on and keeps the good elements as a partial result.
                        if (value.error().isPresent()) {
                            return fail("Element " + values.size(), value);
                        }
                        values.add(value.result().orElseThrow());
                    }
                    return DataResult.success(Collections.unmodifiableList(values));
                });
            }

            @Override
            <T> DataResult<T> write(DynamicOps<T> ops, List<A> value) {
                List<T> items = new ArrayList<>();
                for (A item : value) {
                    DataResult<T> encoded = element.encodeStart(ops, item);
                    if (encoded.error().isPresent()) {
                        return fail("Element " + items.size(), encoded);
                    }
                    items.add(encoded.result().orElseThrow());
                }
                return DataResult.success(ops.createList(items.stream()));
            }
        };
    }

    static <K, V> Codec<Map<K, V>> map(Codec<K> keys, Codec<V> values) {
        return new Whole<>() {
            @Override
            <T> DataResult<Map<K, V>> read(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> read = new LinkedHashMap<>();
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) map.entries()::iterator) {
                        DataResult<K> key = keys.parse(ops, entry.getFirst());
                        // Stops at the first bad key or value, while DataFixerUpper's map codec
                        // skips failed entries and keeps the rest as a partial result.
                        if (key.error().isPresent()) {
                            return fail("Key " + entry.getFirst(), key);
                        }
                        DataResult<V> value = values.parse(ops, entry.getSecond());
                        if (value.error().isPresent()) {
                            return fail(String.valueOf(entry.getFirst()), value);
                        }
                        read.put(key.result().orElseThrow(), value.result().orElseThrow());
                    }
                    return DataResult.success(Collections.unmodifiableMap(read));
                });
            }

            @Override
            <T> DataResult<T> write(DynamicOps<T> ops, Map<K, V> value) {
                List<Pair<T, T>> entries = new ArrayList<>();
                for (Map.Entry<K, V> entry : value.entrySet()) {
                    DataResult<T> key = keys.encodeStart(ops, entry.getKey());
                    DataResult<T> item = values.encodeStart(ops, entry.getValue());
                    if (key.error().isPresent()) {
                        return fail("Key " + entry.getKey(), key);
                    }
                    if (item.error().isPresent()) {
                        return fail(String.valueOf(entry.getKey()), item);
                    }
                    entries.add(Pair.of(key.result().orElseThrow(), item.result().orElseThrow()));
                }
                return DataResult.success(ops.createMap(entries.stream()));
            }
        };
    }

    /** A failure with the message of {@code failed}, preceded by {@code context}. */
    static <R> DataResult<R> fail(String context, DataResult<?> failed) {
        return DataResult.error(context + ": " + failed.error().orElseThrow().message());
    }

    /**
     * {@code value} written onto {@code prefix}: the value itself on an empty prefix, the two
     * maps' entries on a map prefix (the value's winning on a shared key), an error otherwise.
     */
    static <T> DataResult<T> onto(DynamicOps<T> ops, T prefix, T value) {
        if (prefix.equals(ops.empty())) {
            return DataResult.success(value);
        }
        Optional<MapLike<T>> before = ops.getMap(prefix).result();
        Optional<MapLike<T>> added = ops.getMap(value).result();
        // A list written onto a non-empty list prefix fails here, while DataFixerUpper's list
        // codec appends its elements to the prefix list.
        if (before.isEmpty() || added.isEmpty()) {
            return DataResult.error("Cannot write " + value + " onto " + prefix);
        }
        Map<T, T> merged = new LinkedHashMap<>();
        before.get().entries().forEach(entry -> merged.put(entry.getFirst(), entry.getSecond()));
        added.get().entries().forEach(entry -> merged.put(entry.getFirst(), entry.getSecond()));
        return DataResult.success(ops.createMap(merged.entrySet().stream().map(entry -> Pair.of(entry.getKey(), entry.getValue()))));
    }
}
