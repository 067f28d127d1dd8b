// Stand-in for the Forge host (1.16.5): who a server message goes to.
package net.minecraftforge.fml.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;

/** A kind of destination; {@link #with} names the one in question. */
public final class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayerEntity> PLAYER = new PacketDistributor<>(player -> List.of(player));

    /**
     * PLAYER is the only destination here, whereas Forge also offers destinations such as ALL,
     * SERVER, DIMENSION, NEAR and the tracking ones.
     */
    private final Function<T, List<ServerPlayerEntity>> players;

    private PacketDistributor(Function<T, List<ServerPlayerEntity>> players) {
        this.players = players;
    }

    /** The destination for {@code target}. */
    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(() -> players.apply(target.get()));
    }

    /** The players a message goes to. */
    public record PacketTarget(Supplier<List<ServerPlayerEntity>> players) {
    }
}
