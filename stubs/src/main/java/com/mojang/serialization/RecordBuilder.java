// Stand-in for DataFixerUpper's codec API (RecordBuilder), written from the mod's calls alone.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.mojang.datafixers.util.Pair;

/**
 * Collects the named fields a {@link MapCodec} writes, then makes one map value of them.
 *
 * @param <T> Type of the ops' values.
 */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final List<Pair<T, T>> entries = new ArrayList<>();
    private @Nullable DataResult<T> failure;

    RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        entries.add(Pair.of(ops.createString(key), value));
        return this;
    }

    /** Adds the value of {@code value}; a failed one fails the whole record, naming {@code key}. */
    public RecordBuilder<T> add(String key, DataResult<T> value) {
        // Only the first failure is kept here, whereas DataFixerUpper's builder goes on and joins
        // the messages of every failed field.
        value.result().ifPresentOrElse(v -> add(key, v), () -> {
            if (failure == null) {
                failure = value.within(key);
            }
        });
        return this;
    }

    /** Fails the whole record with the error of {@code failed}. */
    RecordBuilder<T> fail(DataResult<?> failed) {
        if (failure == null) {
            failure = DataResult.error(failed.error().orElseThrow().message());
        }
        return this;
    }

    /** The record as a map, merged onto {@code prefix}; the first failed field if any. */
    DataResult<T> build(T prefix) {
        return failure != null ? failure : Builtin.onto(ops, prefix, ops.createMap(entries.stream()));
    }
}
