// Stand-in for the Minecraft host (1.16.5): block states as tags.
package net.minecraft.nbt;

import java.util.Optional;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.state.Property;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;

/** Reads and writes block states as {@code {Name: "ns:block", Properties: {name: "value", ...}}}. */
public final class NBTUtil {
    private NBTUtil() {
    }

    /**
     * The block state {@code tag} names, its block as {@link Blocks#named} finds it (an unknown
     * vanilla id gets a plain block, any other unknown id air); unknown properties are skipped.
     */
    public static BlockState func_190008_d(CompoundNBT tag) {
        // Only checks that Name exists, where the game's method also requires it to be a string
        // tag and otherwise returns air.
        if (!tag.func_74764_b("Name")) {
            return Blocks.field_150350_a.func_176223_P();
        }
        Block block = Blocks.named(new ResourceLocation(tag.getString("Name")));
        BlockState state = block.func_176223_P();
        CompoundNBT properties = tag.func_74775_l("Properties");
        for (String name : properties.func_150296_c()) {
            Property<?> property = block.func_176194_O().func_185920_a(name);
            if (property != null) {
                state = with(state, property, properties.getString(name));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // A value that does not parse is skipped silently, where the game's method also logs a
        // warning naming the property and value.
        Optional<T> parsed = property.func_185929_b(value);
        return parsed.isPresent() ? state.func_206870_a(property, parsed.get()) : state;
    }

    /** The tag naming {@code state}. */
    public static CompoundNBT func_190009_a(BlockState state) {
        CompoundNBT tag = new CompoundNBT();
        ResourceLocation id = Registry.field_212618_g.func_177774_c(state.func_177230_c());
        tag.func_218657_a("Name", new StringNBT(String.valueOf(id)));
        if (!state.func_235904_r_().isEmpty()) {
            CompoundNBT properties = new CompoundNBT();
            for (Property<?> property : state.func_235904_r_()) {
                properties.func_218657_a(property.func_177701_a(), new StringNBT(name(state, property)));
            }
            tag.func_218657_a("Properties", properties);
        }
        return tag;
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        return property.func_177702_a(state.func_177229_b(property));
    }
}
