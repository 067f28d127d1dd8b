// Stand-in for the host game (Minecraft 1.16.5): the kinds of synced entity values, written from the mod's calls alone.
package net.minecraft.network.datasync;

public final class DataSerializers {
    /**
     * Each only copies; the game's also write and read values.
     */
    public static final IDataSerializer<Byte> field_187191_a = value -> value;
    public static final IDataSerializer<Integer> field_187192_b = value -> value;
    public static final IDataSerializer<Float> field_187193_c = value -> value;
    public static final IDataSerializer<String> field_187194_d = value -> value;
    public static final IDataSerializer<Boolean> field_187198_h = value -> value;

    private DataSerializers() {
    }
}
