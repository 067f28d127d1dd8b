// Stand-in for the Minecraft host (1.16.5): a game packet.
package net.minecraft.network;

/** A packet handled by a handler of type {@code T}. */
public interface IPacket<T> {
}
