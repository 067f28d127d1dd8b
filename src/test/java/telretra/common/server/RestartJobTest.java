/*
 * Checks that a claimed miner with its program and a started mission survive a full server stop
 * and start on the same save folder. The test builds a server, joins a player, places a terminal
 * and a miner, compiles a program through the payload handler, starts a mission, ticks and stops
 * the server. A second server started from the same folder must then hold one miner at the same
 * spot with the same main.c, resume the player's session and say so in chat. Results are collected
 * before the second stop, and the shared test server is made current again before any assertion
 * can fail.
 */
package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.TelretraContent;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.MinerEntity;
import telretra.common.mission.MissionSessions;
import telretra.common.net.Payloads;
import telretra.compat.world.Compat;
import telretra.content.world.Direction;
import telretra.forge.TestGame;

/**
 * The restart job on the stand-in host: a server of its own, stopped and started again on the same folder, with
 * the mod that {@link TestGame} loaded.
 */
@ExtendWith(TestGame.class)
class RestartJobTest {

    /**
     * Compared with the miner's main.c after the restart, so every character counts, the trailing
     * newline included.
     */
    private static final String PROGRAM = "int main(void) {\n  return 0;\n}\n";

    @TempDir
    Path dir;

    @Test
    void aMinerWithItsProgramAndAStartedMissionAreBackAfterARestart() {
        // The same profile, with its fixed UUID, joins both servers, so the second server can
        // match the saved claim and session to the returning player.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Returning");
        MinecraftServer first = start();
        ServerPlayerEntity player = join(first, profile);
        ServerWorld overworld = first.func_241755_D_();
        BlockPos terminal = new BlockPos(20, 64, 20);
        overworld.func_180501_a(terminal, TelretraContent.TERMINAL.func_176223_P(), 3);
        MinerEntity miner = Compat.summon(TelretraContent.MINER, overworld);
        miner.placeAt(new BlockPos(20, 64, 22), Direction.EAST);
        // The claim ties the miner to the profile's UUID, which stays the same across the restart.
        miner.claim(profile.getId());
        overworld.func_217376_c(miner);
        // Calls the handler directly with this server's player, as the server does when the
        // payload arrives, so the program is saved on the terminal at 20, 64, 20 beside the miner.
        Payloads.CompileRequest.TYPE.handle(player, new Payloads.CompileRequest(terminal, "main.c", PROGRAM, true));
        first.runCommand(player, "/telretra start telretra:act1/ch1/m01_wake_up");
        // Five ticks run before the stop so the world and the started mission are saved as they
        // stand after the start.
        tick(first, 5);
        first.stop();

        // start() resolves the same saves/restart folder, so this server loads what the first one
        // wrote.
        MinecraftServer second = start();
        ServerPlayerEntity back = join(second, profile);
        tick(second, 5);
        // The box covers only the miner's original block, so the miner must come back exactly
        // where it was placed.
        List<MinerEntity> miners = second.func_241755_D_().func_217357_a(MinerEntity.class, new AxisAlignedBB(new BlockPos(20, 64, 22)));
        // The chat is captured before the stop so that it can serve as the failure message of
        // every assertion below.
        List<String> chat = back.messages().stream().map(ITextComponent::getString).toList();
        boolean resumed = MissionSessions.of(second).of(back).flatMap(session -> session.miner()).isPresent();
        second.stop();
        // Restores the shared server as the current one before the assertions, so a failing check
        // cannot leave the tests that follow with a stopped server.
        ServerLifecycleHooks.setCurrentServer(TestGame.server);

        assertEquals(1, miners.size(), chat::toString);
        assertEquals(PROGRAM, miners.getFirst().data().project().files().get("main.c"));
        assertTrue(resumed, chat::toString);
        assertTrue(chat.contains("The mission Wake up continues."), chat::toString);
    }

    /** A single-player server on the test's folder with the overworld and the arena. */
    private MinecraftServer start() {
        // Both calls use the same path under the test's own temp dir, which lets the second server
        // load the first one's save and keeps that save away from other tests.
        Path world = dir.resolve("saves/restart");
        IntegratedServer server = new IntegratedServer(world, "Returning");
        server.addLevel(new ServerWorld(server, World.field_234918_g_,
                new DimensionType(new ResourceLocation("overworld")), 0L, world.resolve("data")));
        server.addLevel(new ServerWorld(server, TelretraArena.key(),
                new DimensionType(new ResourceLocation("telretra", "arena")), 0L, world.resolve("arena")));
        server.start();
        return server;
    }

    private static ServerPlayerEntity join(MinecraftServer server, GameProfile profile) {
        ServerPlayerEntity player = new ServerPlayerEntity(server, server.func_241755_D_(), profile);
        player.func_70107_b(20.5, 64, 21.5);
        server.func_184103_al().login(player);
        return player;
    }

    private static void tick(MinecraftServer server, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tick();
        }
    }
}
