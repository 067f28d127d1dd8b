package telretra.common.playtest;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

import telretra.compat.world.Compat;

/**
 * Decides whether first-run handling applies to a player: on a dedicated
 * server, on a LAN-opened server, or for the owner of a singleplayer world.
 */
public final class FirstRun {
    private FirstRun() {
    }

    public static boolean applies(MinecraftServer server, ServerPlayerEntity player) {
        // Skipped on the automated-verification server, which defines this JVM property.
        if (Boolean.getBoolean("telretra.gametest.server")) {
            return false;
        }
        // Any one of the three checks is enough; each runs only when the ones before it returned
        // false.
        return server.func_71262_S() || server.func_71344_c() || Compat.isSingleplayerOwner(server, player);
    }
}
