// Stand-in for the host game (Minecraft 1.16.5): the key of one synced entity value, written from the mod's calls alone.
package net.minecraft.network.datasync;

/**
 * Keys compare by identity here; the game's compare ids.
 */
public final class DataParameter<T> {
    private final int id;
    private final IDataSerializer<T> serializer;

    DataParameter(int id, IDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    IDataSerializer<T> serializer() {
        return serializer;
    }

    @Override
    public String toString() {
        return "DataParameter#" + id;
    }
}
