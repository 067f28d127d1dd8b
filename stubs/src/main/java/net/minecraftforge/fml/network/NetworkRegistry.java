// Stand-in for the Forge host (1.16.5): makes the network channels.
package net.minecraftforge.fml.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.simple.SimpleChannel;

/** Makes channels and their version checks. */
public final class NetworkRegistry {
    /** The version a peer reports when it lacks the channel. */
    public static final String ABSENT = "ABSENT";

    private NetworkRegistry() {
    }

    /** A channel with its version and the checks each side makes of the other's version. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name, version, clientAcceptedVersions, serverAcceptedVersions);
    }

    /** Accepts a peer without the channel, or one reporting {@code version}. */
    public static Predicate<String> acceptMissingOr(String version) {
        return remote -> ABSENT.equals(remote) || version.equals(remote);
    }
}
