/*
 * One SimpleChannel carries Frames.Frame envelopes both ways, wrapped in ToServer or ToClient so
 * each direction has its own message type. register installs both codecs and handlers and points
 * ServerNet's sender at a per-player send. Inbound handlers capture context on the network thread,
 * push the real work onto the main thread and mark the packet handled at once.
 */
package telretra.forge.net;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.network.simple.SimpleChannel;

import telretra.common.TelretraMod;
import telretra.common.net.PayloadType;
import telretra.common.net.ServerNet;
import telretra.compat.RecordInfo;
import telretra.compat.transport.Frames;

/**
 * The mod's whole packet surface: one simple channel carrying {@link Frames} envelopes in both
 * directions (serverbound {@link ToServer}, clientbound {@link ToClient}).
 */
public final class TelretraPackets {
  /** A serverbound frame. */
  @RecordInfo("frame")
  record ToServer(Frames.Frame frame) {}

  /** A clientbound frame. */
  @RecordInfo("frame")
  record ToClient(Frames.Frame frame) {}

  /**
   * Both ends advertise this string; the channel's acceptance checks compare against it.
   */
  private static final String PROTOCOL = Frames.protocol();

  /**
   * acceptMissingOr admits a peer that lacks the channel or reports the same protocol and rejects
   * a differing version, so ClientPackets checks isRemotePresent before sending.
   */
  static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      TelretraMod.id("main"),
      () -> PROTOCOL,
      NetworkRegistry.acceptMissingOr(PROTOCOL),
      NetworkRegistry.acceptMissingOr(PROTOCOL));

  private TelretraPackets() {}

  /** Registers both message types and installs the outbound senders. Call at mod construction. */
  public static void register() {
    // Discriminators 0 and 1 go on the wire to pick the decoder, so each message type needs a
    // distinct one.
    CHANNEL.registerMessage(0, ToServer.class,
        (packet, buf) -> write(buf, packet.frame()),
        buf -> new ToServer(Frames.read(buf, true)),
        TelretraPackets::receivedByServer, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(1, ToClient.class,
        (packet, buf) -> write(buf, packet.frame()),
        buf -> new ToClient(Frames.read(buf, false)),
        TelretraPackets::receivedByClient, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    // Each clientbound frame targets exactly one player through the PLAYER distributor.
    ServerNet.setSender((player, type, payload) ->
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new ToClient(new Frames.Frame(type, payload))));
  }

  /** Outbound from the wire client (server-bound side). */
  static void sendToServer(PayloadType<?> type, Object payload) {
    CHANNEL.sendToServer(new ToServer(new Frames.Frame(type, payload)));
  }

  private static void write(final PacketBuffer buf, final Frames.Frame frame) {
    Frames.write(buf, frame.type(), frame.value());
  }

  /**
   * The sender is read before enqueueing, from the network context; it is null when no player sent
   * the packet, and such frames are dropped.
   */
  private static void receivedByServer(final ToServer packet, Supplier<NetworkEvent.Context> context) {
    NetworkEvent.Context received = context.get();
    ServerPlayerEntity player = received.getSender();
    received.enqueueWork(() -> {
      // Game state mutates on the tick thread.
      if (player != null) {
        packet.frame().type().handle(player, packet.frame().value());
      }
    });
    // Marked handled immediately because the work is already queued rather than done here.
    received.setPacketHandled(true);
  }

  private static void receivedByClient(final ToClient packet, Supplier<NetworkEvent.Context> context) {
    NetworkEvent.Context received = context.get();
    // Runs ClientPackets.received on the client main thread, which its comment relies on.
    received.enqueueWork(() -> ClientPackets.received(packet.frame()));
    received.setPacketHandled(true);
  }
}
