package telretra.compat.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Helpers on top of Mojang's Codec library.
 */
public class PortableCodecs
{
    protected PortableCodecs()
    {
    }

    /** Fails with a {@code message}, carrying no partial result. */
    public static <T> DataResult<T> fail(String message)
    {
        return Decoder.<T>error(message).parse(JsonOps.INSTANCE, JsonOps.INSTANCE.empty());
    }

    /** Whatever explanation a result already carries, empty on success. */
    public static Optional<String> message(DataResult<?> result)
    {
        return result.error().map(error -> error.message());
    }

    /**
     * Unwraps a known-good result, throwing an {@link IllegalStateException}
     * with the result's error message when it holds no value.
     */
    public static <T> T orThrow(
            DataResult<T> result)
    {
        return result.result().orElseThrow(
            () -> new IllegalStateException(message(result).orElseGet(() -> String.valueOf(result))));
    }

    /**
     * Applies {@code check} to every decoded value and to every value that is
     * about to be encoded.
     */
    public static <T> Codec<T> validate(Codec<T> codec,
            Function<T, DataResult<T>> check)
    {
        return codec.flatXmap(check, check);
    }

    /**
     * List codec that only accepts lists of {@code min} to {@code max}
     * elements, both when decoding and when encoding.
     */
    public static <T> Codec<List<T>> listOf(Codec<T> codec, int min, int max)
    {
        Function<List<T>, DataResult<List<T>>> bounded = list -> list.size() >= min && list.size() <= max
                ? DataResult.success(list)
                : fail("List of " + list.size() + " elements, expected " + min + " to " + max);

        return codec.listOf().flatXmap(bounded, bounded);
    }

    /**
     * Strict optional field, fails to parse with an unexpected value.
     */
    public static <T> MapCodec<Optional<T>> optionalField(Codec<T> codec, String name)
    {
        return StrictOptional.of(codec, name);
    }

    /**
     * Strict optional field with an associated default value; an absent field
     * decodes to the default, and the default itself is not encoded.
     */
    public static <T> MapCodec<T> optionalField(Codec<T> codec, String name, T fallback)
    {
        return StrictOptional.of(codec, name, fallback);
    }
}
