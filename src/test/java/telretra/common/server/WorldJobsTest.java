/*
 * Tests the jobs of the construction and workshop beacons, the code scroll and the first tutorial
 * quest on the shared game from TestGame. Items are used through the use helper, which puts the
 * item in the main hand, applies it to a position and empties the hand again. Each test works at
 * its own coordinates, so they share the overworld without a fixed order. Chat is cleared before
 * each test so that last-line checks see only its own messages.
 */
package telretra.common.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telretra.forge.TestGame.chat;
import static telretra.forge.TestGame.overworld;
import static telretra.forge.TestGame.player;
import static telretra.forge.TestGame.server;
import static telretra.forge.TestGame.tick;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.block.Blocks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import telretra.common.TelretraContent;
import telretra.common.automaton.MinerEntity;
import telretra.common.net.Payloads;
import telretra.compat.world.Compat;
import telretra.content.world.Direction;
import telretra.editor.net.ClientNet;
import telretra.forge.TestGame;

/**
 * The jobs of the beacons, the code scroll and the tutorial quests on the stand-in host, through
 * the mod as {@code TelretraForge} wires it: blocks and items are used as a player uses them.
 */
@ExtendWith(TestGame.class)
class WorldJobsTest {

    @BeforeEach
    void clear() {
        player.messages().clear();
    }

    @Test
    void aFreePlayMinerDigsInsideItsOwnersBeaconZoneAndIsStoppedOutsideIt() {
        // The terminal at 415, 64, 20 and the claimed miner at 415, 64, 22 facing east repeat the
        // free-play setup of the server jobs tests.
        player.func_70107_b(415.5, 64, 21.5);
        overworld.func_180501_a(new BlockPos(415, 64, 20), TelretraContent.TERMINAL.func_176223_P(), 3);
        MinerEntity miner = Compat.summon(TelretraContent.MINER, overworld);
        miner.placeAt(new BlockPos(415, 64, 22), Direction.EAST);
        miner.claim(player.func_110124_au());
        assertTrue(overworld.func_217376_c(miner));
        // The zone reaches 16 blocks from the beacon: x 416 is inside it, x 417 outside.
        use(player, TelretraContent.CONSTRUCTION_BEACON_ITEM, new BlockPos(400, 64, 22));
        BlockPos inside = new BlockPos(416, 64, 22);
        BlockPos outside = new BlockPos(417, 64, 22);
        overworld.func_180501_a(inside, Blocks.field_150348_b.func_176223_P(), 3);
        overworld.func_180501_a(outside, Blocks.field_150348_b.func_176223_P(), 3);

        // The program digs 416, moves onto it, then digs 417; that dig is outside the zone, so the
        // turn and the last move never run.
        ClientNet.send(new Payloads.CompileRequest(new BlockPos(415, 64, 20), "main.c",
                "#include <telretra/bot.h>\n\nint main(void) {\n  bot_dig();\n  bot_move_forward();\n  bot_dig();\n"
                        + "  bot_turn_left();\n  bot_move_forward();\n  return 0;\n}\n", true));
        tick(200);

        assertTrue(overworld.func_180495_p(inside).func_196958_f(), chat()::toString);
        assertEquals("minecraft:stone", name(outside));
        // Stopped at the refused dig, the miner goes no further.
        assertEquals(inside, miner.func_233580_cy_());
        // The message must match exactly, including the curly apostrophe and the stopping position
        // 417 64 22.
        assertTrue(chat().contains("Your robot left the beacon’s area at 417 64 22 and stopped."), chat()::toString);
    }

    @Test
    void aWorkshopBeaconBuildsTheRoomWhereItFitsAndIsRefusedWhereItDoesNot() {
        // The beacon stands at (3, 1, 2) of the 7 × 3 × 5 room, above its floor.
        BlockPos beacon = new BlockPos(403, 65, 42);
        // With the beacon at room offset (3, 1, 2), the floor is one block below it and the chest
        // at (2, 0, -2) lands at room offset (5, 1, 0).
        use(player, TelretraContent.WORKSHOP_BEACON_ITEM, beacon);

        assertEquals("telretra:workshop_beacon", name(beacon), chat()::toString);
        assertEquals("minecraft:polished_andesite", name(beacon.func_177982_a(0, -1, 0)));
        assertEquals("minecraft:chest", name(beacon.func_177982_a(2, 0, -2)));

        // A second site 20 blocks south; the stone placed one block east, up and south of it lies
        // inside the space the room needs.
        BlockPos blocked = new BlockPos(403, 65, 62);
        overworld.func_180501_a(blocked.func_177982_a(1, 1, 1), Blocks.field_150348_b.func_176223_P(), 3);
        use(player, TelretraContent.WORKSHOP_BEACON_ITEM, blocked);

        // The refused beacon leaves its spot empty, and the last chat line names the free space
        // required.
        assertTrue(overworld.func_180495_p(blocked).func_196958_f());
        assertEquals("The workshop needs a free space of 7 × 2 × 5 blocks.", chat().getLast());
    }

    @Test
    void aCodeScrollTeachesASnippetAndIsKeptOnceEverySnippetIsKnown() {
        // A new player, so no snippets are known before the first scroll.
        ServerPlayerEntity reader = new ServerPlayerEntity(server, overworld, new GameProfile(UUID.randomUUID(), "Reader"));
        ItemStack scrolls = new ItemStack(CodeScrolls.ITEM, 3);
        reader.field_71071_by.func_70299_a(reader.field_71071_by.selected, scrolls);

        // Scrolls teach the built-in pack's two snippets that are not starters.
        for (int use = 0; use < 3; use++) {
            CodeScrolls.ITEM.func_77659_a(overworld, reader, Hand.MAIN_HAND);
        }

        assertEquals(List.of("telretra:build_wall", "telretra:dig_tunnel"), CodeScrolls.learned(reader));
        assertEquals(1, scrolls.func_190916_E());
        List<String> said = reader.messages().stream().map(ITextComponent::getString).toList();
        assertTrue(said.getFirst().startsWith("You learned the snippet "), said::toString);
        assertEquals("You already know every snippet.", said.getLast());
    }

    @Test
    void placingATerminalCompletesTheFirstTutorialQuestAndUnlocksTheNext() {
        ServerPlayerEntity newcomer = new ServerPlayerEntity(server, overworld, new GameProfile(UUID.randomUUID(), "Newcomer"));
        // The stand-in serves one client: the newcomer counts as connected through the player's
        // handler, and what the server sends it is dropped.
        newcomer.field_71135_a = player.field_71135_a;

        // Placing a terminal is the first quest's goal; completing it announces the next two
        // quests in one line.
        use(newcomer, TelretraContent.TERMINAL_ITEM, new BlockPos(430, 64, 40));

        List<String> said = newcomer.messages().stream().map(ITextComponent::getString).toList();
        assertTrue(said.stream().anyMatch(line -> line.startsWith("Quest done: A place to code.")), said::toString);
        assertTrue(said.contains("New quests: Your first robot, Read the manual"), said::toString);
    }

    /** The id of the overworld's block at {@code pos}. */
    private static String name(BlockPos pos) {
        // Reads the overworld, where all of this class's blocks are placed.
        return overworld.func_180495_p(pos).func_177230_c().getRegistryName().toString();
    }

    /** {@code user} uses {@code item} from its main hand on the empty space at {@code pos}; the hand is empty afterwards. */
    private static void use(ServerPlayerEntity user, Item item, BlockPos pos) {
        // Puts the item in the selected slot first, so its use acts on a stack the user holds.
        user.field_71071_by.func_70299_a(user.field_71071_by.selected, new ItemStack(item));
        // The hit is on the top face, at the horizontal centre of pos and at its lowest height.
        item.func_195939_a(new ItemUseContext(user, Hand.MAIN_HAND, new BlockRayTraceResult(
                new Vector3d(pos.func_177958_n() + 0.5, pos.func_177956_o(), pos.func_177952_p() + 0.5),
                net.minecraft.util.Direction.UP, pos, false)));
        // Clears the slot so that whatever the use left in hand does not carry over to a later
        // use.
        user.field_71071_by.func_70299_a(user.field_71071_by.selected, ItemStack.field_190927_a);
    }
}
