// Stand-in for the Minecraft host (1.16.5): a packet's byte buffer, over netty's ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

/** A netty buffer that packets are encoded into and decoded from. */
public class PacketBuffer extends WrappedByteBuf {
    /**
     * Lacks the game's read and write helpers.
     */
    public PacketBuffer(ByteBuf wrapped) {
        super(wrapped);
    }
}
