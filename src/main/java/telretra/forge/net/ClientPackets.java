package telretra.forge.net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.ClientPlayNetHandler;

import telretra.compat.transport.Frames;
import telretra.editor.net.ClientNet;

/** Client half of the payload routing, installed from the client-setup event. */
public final class ClientPackets {
  private ClientPackets() {}

  /** Installs the wire client's outbound sender and connected-check. */
  public static void register() {
    ClientNet.setSender(TelretraPackets::sendToServer);
    // Sending needs a live play connection and a server that has this channel. The channel accepts
    // servers without it, so both are checked.
    ClientNet.setCanSend(type -> {
      ClientPlayNetHandler connection = Minecraft.func_71410_x().func_147114_u();
      return connection != null && TelretraPackets.CHANNEL.isRemotePresent(connection.func_147298_b());
    });
  }

  /** A clientbound frame arrived; runs on the client main thread (already enqueued). */
  static void received(Frames.Frame frame) {
    ClientNet.receive(frame.type(), frame.value(), Minecraft.func_71410_x());
  }
}
