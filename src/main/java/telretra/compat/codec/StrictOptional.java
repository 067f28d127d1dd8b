package telretra.compat.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Strict optional field, fails to parse with an unexpected value.
 *
 * @param <A> Type of field's value.
 */
public final class StrictOptional<A> extends MapCodec<Optional<A>>
{
    private final String name;

    private final Codec<A> element;

    private StrictOptional(String name,
            Codec<A> element)
    {
        this.name = name;
        this.element = element;
    }

    /**
     * Strict optional field, fails to parse with an unexpected value.
     *
     * @param element Field's codec.
     * @param name    Field's name.
     * @return Strict optional codec.
     */
    public static <A> MapCodec<Optional<A>> of(Codec<A> element,
            String name)
    {
        return new StrictOptional<>(name, element);
    }

    /**
     * Strict optional field with an associated default value; an absent field
     * decodes to the default, and the default itself is not encoded.
     *
     * @param element  Field's codec.
     * @param name     Field's name.
     * @param fallback Associated fallback value.
     * @return Strict optional field with an associated default value.
     */
    public static <A> MapCodec<A> of(Codec<A> element,
            String name,
            A fallback)
    {
        return of(element, name).xmap(value -> value.orElse(fallback),
                value -> Objects.equals(value, fallback) ? Optional.empty() : Optional.of(value));
    }

    /**
     * Returns the field's value present in the map.
     *
     * <p>If no value is present the method will return a successful &
     * completed result with {@link Optional#empty()}.</p>
     */
    @Override
    public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops,
            MapLike<T> input)
    {
        T value = input.get(name);

        if (value == null)
        {
            return DataResult.success(Optional.empty());
        }

        return element.parse(ops, value).map(Optional::of);
    }

    /** Encodes the field if a value is present. */
    @Override
    public <T> RecordBuilder<T> encode(Optional<A> input,
            DynamicOps<T> ops,
            RecordBuilder<T> prefix)
    {
        return input.isPresent() ? prefix.add(name, element.encodeStart(ops, input.get())) : prefix;
    }

    /** Returns the field's name. */
    @Override
    public <T> Stream<T> keys(DynamicOps<T> ops)
    {
        return Stream.of(ops.createString(name));
    }

    /** Returns a representation of the codec. */
    @Override
    public String toString()
    {
        return name + element;
    }
}
