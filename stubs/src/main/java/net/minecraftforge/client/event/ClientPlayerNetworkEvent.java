// Stand-in for the Forge host (1.16.5), client side: the client player connecting and disconnecting.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The client player's connection changed. */
public class ClientPlayerNetworkEvent extends Event {
    /** The client player logged in. */
    public static class LoggedInEvent extends ClientPlayerNetworkEvent {
    }

    /** The client player logged out. */
    public static class LoggedOutEvent extends ClientPlayerNetworkEvent {
    }
}
