// Stand-in for the Forge host (1.16.5): which way a packet travels.
package net.minecraftforge.fml.network;

/** To the client or to the server. */
public enum NetworkDirection {
    /**
     * Forge also has LOGIN_TO_SERVER and LOGIN_TO_CLIENT, which this stub lacks.
     */
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
