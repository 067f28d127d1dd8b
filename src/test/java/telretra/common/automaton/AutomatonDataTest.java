/*
 * Checks the automaton data codec in two ways. A sample value must survive encoding to NBT,
 * compressed writing and reading, and decoding, and come back equal. A tag that claims a later
 * schema version must fail to decode, with a message that names that field.
 */
package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.IntNBT;
import net.minecraft.nbt.NBTDynamicOps;

import org.junit.jupiter.api.Test;

import com.mojang.serialization.DataResult;

import telretra.common.persistence.ProjectData;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.Direction;

class AutomatonDataTest {

    /**
     * A fixed owner id, so that every call to sample() builds an equal value.
     */
    private static final UUID OWNER = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

    /**
     * Sets an owner, a two-file project, a halted state, a sequence number and a facing, so the
     * round trip covers each of those fields.
     */
    private static AutomatonData sample() {
        return AutomatonData.empty()
                .withProgram(Optional.of(OWNER), ProjectData.of(Map.of("main.c", "int main(void) { return 0; }\n",
                        "util.h", "int twice(int);\n")), AutomatonState.HALTED)
                .withSequence(7)
                .withFacing(Direction.EAST);
    }

    @Test
    void automatonDataRoundTripsThroughItsCodecOverNbtWrittenToBytes() throws IOException {
        INBT tag = AutomatonData.CODEC.encodeStart(NBTDynamicOps.field_210820_a, sample()).result().orElseThrow();
        CompoundNBT hardware = ((CompoundNBT) tag).func_74775_l("hardware");
        // Fails early, printing the tag, when the encoding has no ram_kib entry under hardware.
        assertTrue(hardware.func_74764_b("ram_kib"), hardware::toString);

        // Writing to bytes and reading back tests the compressed serialized form, not just the
        // in-memory tag.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CompressedStreamTools.writeCompressed((CompoundNBT) tag, bytes);
        CompoundNBT read = CompressedStreamTools.readCompressed(new ByteArrayInputStream(bytes.toByteArray()));

        // sample() is called again, so the check relies on AutomatonData's equals rather than on
        // identity.
        assertEquals(sample(), AutomatonData.CODEC.parse(NBTDynamicOps.field_210820_a, read).result().orElseThrow());
    }

    @Test
    void dataOfANewerSchemaIsRefusedWithAReason() {
        CompoundNBT tag = (CompoundNBT) AutomatonData.CODEC.encodeStart(NBTDynamicOps.field_210820_a, sample())
                .result().orElseThrow();
        // Sets the version to one above the codec's own and leaves everything else valid, so the
        // version is the only reason for the failure.
        tag.func_218657_a("schema_version", IntNBT.of(AutomatonData.SCHEMA_VERSION + 1));

        DataResult<AutomatonData> decoded = AutomatonData.CODEC.parse(NBTDynamicOps.field_210820_a, tag);

        assertTrue(decoded.error().isPresent());
        // The message supplier shows the actual error when the field name is missing from it.
        assertTrue(decoded.error().get().message().contains("schema_version"), decoded.error().get()::message);
    }
}
