package telretra.common.arena;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import telretra.common.TelretraMod;

/**
 * The arena dimension, divided into a 16 by 16 grid of lots spaced 256 blocks apart on the Y=64
 * plane.<p>
 *
 * Slot {@code n} sits at {@code (256·(n mod 16), 64, 256·(n div 16))}; {@link #slotIndex} inverts
 * that origin exactly.
 */
public final class TelretraArena {
    /** Lot spacing in blocks, the Y every lot origin stands on, and the number of lots. */
    public static final int SLOT_PITCH = 256, SLOT_Y = 64, MAX_SLOTS = 256;
    /**
     * 16 per row times 16 rows gives MAX_SLOTS.
     */
    private static final int SLOTS_PER_ROW = 16;

    /** Holder so the registry key is created once, on first use. */
    private static final class Key {
        static final net.minecraft.util.RegistryKey<World> VALUE =
                net.minecraft.util.RegistryKey.func_240903_a_(Registry.field_239699_ae_, TelretraMod.id("arena"));
    }

    private TelretraArena() {}

    public static net.minecraft.util.RegistryKey<World> key() { return Key.VALUE; }

    /** The north-west corner of lot {@code slot}. */
    public static BlockPos slotOrigin(int slot) {
        if (slot < 0 || slot >= MAX_SLOTS) {
            throw new IllegalArgumentException("Slot out of range: " + slot);
        }
        // For example, slot 37 gives column 5 and row 2, so its origin is (1280, 64, 512).
        int x = slot % SLOTS_PER_ROW, z = slot / SLOTS_PER_ROW;
        return new BlockPos(x * SLOT_PITCH, SLOT_Y, z * SLOT_PITCH);
    }

    /** The lot whose origin is exactly this coordinate, if there is one. */
    public static OptionalInt slotIndex(BlockPos origin) {
        // floorDiv sends negative coordinates to negative cells, which fail the range test. Plain
        // division would round -10 to cell 0.
        int x = Math.floorDiv(origin.func_177958_n(), SLOT_PITCH);
        int z = Math.floorDiv(origin.func_177952_p(), SLOT_PITCH);
        // The range test comes first, so slotOrigin is never given an index it would reject. The Y
        // is checked only by the equality.
        if (x < 0 || x >= SLOTS_PER_ROW || z < 0 || z >= SLOTS_PER_ROW
                || !slotOrigin(z * SLOTS_PER_ROW + x).equals(origin)) {
            // The equality test rejects the in-between blocks of a lot: not every world coordinate
            // is a slot origin.
            return OptionalInt.empty();
        }
        return OptionalInt.of(z * SLOTS_PER_ROW + x);
    }

    /** The arena dimension of this server, or empty if the server has none. */
    public static Optional<ServerWorld> level(MinecraftServer server) {
        // A null lookup becomes empty.
        return Optional.ofNullable(server.func_71218_a(key()));
    }
}
