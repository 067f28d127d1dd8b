// Stand-in for DataFixerUpper's codec API (MapLike), written from the mod's calls alone.
package com.mojang.serialization;

import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import com.mojang.datafixers.util.Pair;

/**
 * A map value of some {@link DynamicOps}, read by key.
 *
 * @param <T> Type of the ops' values.
 */
public interface MapLike<T> {
    /** The value under {@code key}, or null when there is none. */
    @Nullable T get(String key);

    /** Every key and value, keys as values of the ops. */
    Stream<Pair<T, T>> entries();
}
