// Stand-in for DataFixerUpper's codec API (DataResult), written from the mod's calls alone.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of an encode or a decode: a value, or an error message and no value.
 *
 * @param <R> Type of the value.
 */
public final class DataResult<R> {
    /**
     * Unlike DataFixerUpper's DataResult, an error here never carries a partial result, and no
     * lifecycle is kept.
     */
    private final @Nullable R value;
    private final @Nullable String message;

    private DataResult(@Nullable R value, @Nullable String message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /** A failed result; ops implementations use it to refuse a value of the wrong kind. */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    /** The value; empty on error. */
    public Optional<R> result() {
        return message == null ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The error; empty on success. */
    public Optional<Failure> error() {
        return message == null ? Optional.empty() : Optional.of(new Failure(message));
    }

    public <S> DataResult<S> map(Function<? super R, ? extends S> function) {
        return message == null ? success(function.apply(value)) : error(message);
    }

    public <S> DataResult<S> flatMap(Function<? super R, ? extends DataResult<? extends S>> function) {
        return message == null ? widen(function.apply(value)) : error(message);
    }

    /** The same result, its error message (if any) preceded by {@code context}. */
    DataResult<R> within(String context) {
        return message == null ? this : error(context + ": " + message);
    }

    @SuppressWarnings("unchecked")
    static <S> DataResult<S> widen(DataResult<? extends S> result) {
        // A result is immutable, so a result of a subtype stands as a result of the supertype.
        return (DataResult<S>) result;
    }

    /**
     * The error of a failed result.
     *
     * @param message What went wrong.
     */
    public record Failure(String message) {
    }
}
