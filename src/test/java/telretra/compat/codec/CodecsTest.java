package telretra.compat.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.NBTDynamicOps;

class CodecsTest {

    private static final Codec<List<Integer>> TRIPLE = Codecs.listOf(Codec.INT, 3, 3);

    @Test
    void boundedListsRoundTripOverNbtAndRefuseOtherSizesByName() {
        var written = Codecs.orThrow(TRIPLE.encodeStart(NBTDynamicOps.field_210820_a, List.of(1, -2, 3)));
        assertEquals(List.of(1, -2, 3), Codecs.orThrow(TRIPLE.parse(NBTDynamicOps.field_210820_a, written)));

        // The refusal names the size found and the bounds, apart.
        var shortList = Codecs.orThrow(Codec.INT.listOf().encodeStart(NBTDynamicOps.field_210820_a, List.of(1, 2)));
        assertEquals(Optional.of("List of 2 elements, expected 3 to 3"),
                Codecs.message(TRIPLE.parse(NBTDynamicOps.field_210820_a, shortList)));
        assertEquals(Optional.of("List of 4 elements, expected 3 to 3"),
                Codecs.message(TRIPLE.encodeStart(NBTDynamicOps.field_210820_a, List.of(1, 2, 3, 4))));
    }
}
