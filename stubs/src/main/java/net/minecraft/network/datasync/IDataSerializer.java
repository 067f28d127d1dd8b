// Stand-in for the host game (Minecraft 1.16.5): how one kind of synced value is copied, written from the mod's calls alone.
package net.minecraft.network.datasync;

public interface IDataSerializer<T> {
    /** A copy of the value, safe to keep. */
    T copy(T value);
}
