// Stand-in for DataFixerUpper's codec API (DynamicOps), written from the mod's calls alone.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/**
 * Builds and reads the values of one data format (JSON, NBT, ...), so that a codec can work on
 * any of them.
 *
 * <p>An implementation supplies the abstract methods: an empty value, numbers, strings, lists
 * and maps with string keys. {@link #createNumeric} keeps the kind of the number it is given
 * (a {@code Byte} stays a byte, a {@code Long} a long) and {@link #getNumberValue} gives it back
 * as that kind. The default methods build booleans, byte lists and int lists from those, and an
 * implementation with a dedicated form for them overrides the pair.</p>
 *
 * @param <T> Type of the format's values.
 */
public interface DynamicOps<T> {
    /** The value that stands for nothing. */
    T empty();

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<MapLike<T>> getMap(T input);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createByteList(ByteBuffer bytes) {
        return createList(IntStream.range(bytes.position(), bytes.limit()).mapToObj(i -> createNumeric(bytes.get(i))));
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return numbers(input).map(numbers -> {
            byte[] bytes = new byte[numbers.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = numbers.get(i).byteValue();
            }
            return ByteBuffer.wrap(bytes);
        });
    }

    default T createIntList(IntStream ints) {
        return createList(ints.mapToObj(this::createInt));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return numbers(input).map(numbers -> numbers.stream().mapToInt(Number::intValue));
    }

    /**
     * Rebuilds {@code input} as a value of {@code outOps}: maps, lists, strings, numbers and
     * booleans by their kind, the empty value as the other's empty value.
     */
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        // DataFixerUpper leaves convertTo abstract for each ops implementation to write, whereas
        // this stub has one shared default that tries map, list, string, number and boolean in
        // that order.
        if (outOps == this) {
            return (U) input;
        }
        if (input.equals(empty())) {
            return outOps.empty();
        }
        Optional<MapLike<T>> map = getMap(input).result();
        if (map.isPresent()) {
            return outOps.createMap(map.get().entries()
                    .map(entry -> Pair.of(convertTo(outOps, entry.getFirst()), convertTo(outOps, entry.getSecond()))));
        }
        Optional<Stream<T>> list = getStream(input).result();
        if (list.isPresent()) {
            return outOps.createList(list.get().map(value -> convertTo(outOps, value)));
        }
        Optional<String> string = getStringValue(input).result();
        if (string.isPresent()) {
            return outOps.createString(string.get());
        }
        Optional<Number> number = getNumberValue(input).result();
        if (number.isPresent()) {
            return outOps.createNumeric(number.get());
        }
        Optional<Boolean> bool = getBooleanValue(input).result();
        if (bool.isPresent()) {
            return outOps.createBoolean(bool.get());
        }
        throw new IllegalArgumentException("Cannot convert " + input);
    }

    /** The elements of a list value, each a number. */
    private DataResult<List<Number>> numbers(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> values = stream.toList();
            Number[] numbers = new Number[values.size()];
            for (int i = 0; i < numbers.length; i++) {
                Optional<Number> number = getNumberValue(values.get(i)).result();
                if (number.isEmpty()) {
                    return DataResult.error("Not a number at index " + i + ": " + values.get(i));
                }
                numbers[i] = number.get();
            }
            return DataResult.success(List.of(numbers));
        });
    }
}
