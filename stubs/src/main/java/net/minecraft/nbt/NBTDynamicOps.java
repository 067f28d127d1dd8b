// Stand-in for the Minecraft host (1.16.5): the codec operations over tags.
package net.minecraft.nbt;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import org.jspecify.annotations.Nullable;

/**
 * Tags as codec values: numbers keep their kind, maps are compounds, lists are list tags (byte
 * and int lists are arrays), and nothing is the end tag.
 */
public final class NBTDynamicOps implements DynamicOps<INBT> {
    public static final NBTDynamicOps field_210820_a = new NBTDynamicOps();

    private NBTDynamicOps() {
    }

    @Override
    public INBT empty() {
        return EndNBT.INSTANCE;
    }

    @Override
    public INBT createNumeric(Number value) {
        // Keeps the boxed number's kind, where the game's createNumeric always makes a double tag;
        // createInt and the like, left to their DynamicOps defaults here, come through this switch
        // and so still get their own kind.
        return switch (value) {
            case Byte b -> new ByteNBT(b);
            case Short s -> new ShortNBT(s);
            case Integer i -> new IntNBT(i);
            case Long l -> new LongNBT(l);
            case Float f -> new FloatNBT(f);
            default -> new DoubleNBT(value.doubleValue());
        };
    }

    @Override
    public DataResult<Number> getNumberValue(INBT input) {
        return input instanceof NumberNBT n ? DataResult.success(n.number()) : DataResult.error("Not a number: " + input);
    }

    @Override
    public INBT createString(String value) {
        return new StringNBT(value);
    }

    @Override
    public DataResult<String> getStringValue(INBT input) {
        return input instanceof StringNBT s ? DataResult.success(s.value()) : DataResult.error("Not a string: " + input);
    }

    @Override
    public INBT createList(Stream<INBT> values) {
        // Always makes a list tag, which throws on mixed element types, where the game's ops turn
        // a stream of byte, int or long tags into the matching array tag.
        ListNBT list = new ListNBT();
        values.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<INBT>> getStream(INBT input) {
        return switch (input) {
            case ListNBT list -> DataResult.success(List.copyOf(list).stream());
            case ByteArrayNBT a -> DataResult.success(IntStream.range(0, a.values().length).mapToObj(i -> new ByteNBT(a.values()[i])));
            case IntArrayNBT a -> DataResult.success(Arrays.stream(a.values()).mapToObj(IntNBT::new));
            case LongArrayNBT a -> DataResult.success(Arrays.stream(a.values()).mapToObj(LongNBT::new));
            default -> DataResult.error("Not a list: " + input);
        };
    }

    @Override
    public INBT createMap(Stream<Pair<INBT, INBT>> entries) {
        CompoundNBT compound = new CompoundNBT();
        entries.forEach(entry -> {
            if (!(entry.getFirst() instanceof StringNBT key)) {
                throw new IllegalArgumentException("Not a string key: " + entry.getFirst());
            }
            compound.func_218657_a(key.value(), entry.getSecond());
        });
        return compound;
    }

    @Override
    public DataResult<MapLike<INBT>> getMap(INBT input) {
        if (!(input instanceof CompoundNBT compound)) {
            return DataResult.error("Not a compound: " + input);
        }
        return DataResult.success(new MapLike<>() {
            @Override
            public @Nullable INBT get(String key) {
                return compound.func_74781_a(key);
            }

            @Override
            public Stream<Pair<INBT, INBT>> entries() {
                return List.copyOf(compound.func_150296_c()).stream()
                        .map(key -> Pair.of(new StringNBT(key), compound.func_74781_a(key)));
            }
        });
    }

    @Override
    public INBT createByteList(ByteBuffer bytes) {
        byte[] copy = new byte[bytes.remaining()];
        bytes.duplicate().get(copy);
        return new ByteArrayNBT(copy);
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(INBT input) {
        return input instanceof ByteArrayNBT a ? DataResult.success(ByteBuffer.wrap(a.values().clone())) : DynamicOps.super.getByteBuffer(input);
    }

    /**
     * createLongList and getLongStream are left to the DynamicOps defaults, so longs come out as a
     * list tag of long tags, where the game's ops make a long array tag.
     */
    @Override
    public INBT createIntList(IntStream ints) {
        return new IntArrayNBT(ints.toArray());
    }

    @Override
    public DataResult<IntStream> getIntStream(INBT input) {
        return input instanceof IntArrayNBT a ? DataResult.success(Arrays.stream(a.values())) : DynamicOps.super.getIntStream(input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
