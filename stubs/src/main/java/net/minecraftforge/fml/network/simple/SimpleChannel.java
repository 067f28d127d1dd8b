// Stand-in for the Forge host (1.16.5): a message channel; here a loopback that really encodes each
// message, decodes it on the other end and hands it to its handler there.
package net.minecraftforge.fml.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/** Message types by index, each with its encoder, decoder, handler and (optionally) its one direction. */
public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, PacketBuffer> encoder,
            Function<PacketBuffer, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation name() {
        return name;
    }

    /** Registers a message type under {@code index}. */
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, PacketBuffer> encoder,
            Function<PacketBuffer, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.putIfAbsent(index, message) != null) {
            throw new IllegalArgumentException("message index " + index + " is taken on " + name);
        }
        byType.put(type, message);
    }

    /**
     * Whether the other end of {@code connection} has this channel: it is open and, both ends
     * running this same code, reports this channel's version, which each side accepts.
     */
    public boolean isRemotePresent(@Nullable NetworkManager connection) {
        // Here the remote version is taken to be this side's own version, whereas Forge checks
        // whether the other end of the connection announced this channel.
        String remote = version.get();
        return connection != null && connection.isOpen() && clientAccepted.test(remote) && serverAccepted.test(remote);
    }

    /**
     * Sends {@code message} from the server to the target's players; only the player of the local
     * client receives it, the others play elsewhere.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayerEntity player : target.players().get()) {
            NetworkManager server = NetworkManager.serverEnd(player);
            if (server != null && server.peer() == NetworkManager.clientEnd()) {
                deliver(message, NetworkDirection.PLAY_TO_CLIENT, server);
            }
        }
    }

    /** Sends {@code message} from the local client to the server; dropped when it is not connected. */
    public <M> void sendToServer(M message) {
        NetworkManager client = NetworkManager.clientEnd();
        if (client != null) {
            deliver(message, NetworkDirection.PLAY_TO_SERVER, client);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, NetworkManager from) {
        Message<M> type = (Message<M>) byType.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("unregistered message " + message.getClass().getName() + " on " + name);
        }
        if (type.direction().isPresent() && type.direction().get() != direction) {
            throw new IllegalStateException(message.getClass().getName() + " only travels " + type.direction().get());
        }
        PacketBuffer out = new PacketBuffer(Unpooled.buffer());
        out.writeByte(type.index());
        type.encoder().accept(message, out);
        byte[] wire = new byte[out.readableBytes()];
        out.readBytes(wire);
        out.release();

        PacketBuffer in = new PacketBuffer(Unpooled.wrappedBuffer(wire));
        Message<Object> received = (Message<Object>) byIndex.get((int) in.readUnsignedByte());
        Object decoded = received.decoder().apply(in);
        if (in.isReadable()) {
            throw new IllegalStateException(in.readableBytes() + " bytes left unread after decoding " + decoded.getClass().getName());
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, direction == NetworkDirection.PLAY_TO_SERVER ? from : from.peer());
        // The handler runs on the sending thread right away, and its queued work runs right after
        // it, whereas Forge hands a received message to the receiving side's network thread.
        received.handler().accept(decoded, () -> context);
        context.runWork();
    }
}
