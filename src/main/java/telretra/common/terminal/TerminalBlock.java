/*
 * Turns placing and using a Terminal into Terminal behaviour: the block state stores a horizontal
 * FACING, each block gets a TerminalBlockEntity, and placement by a server player advances the
 * place-the-Terminal quest. A program disk used on the block is passed to ProgramDisk.onTerminal,
 * while an empty-hand use calls the static editor opener. Only ServerPlayerEntity players cause
 * effects; other players get SUCCESS with nothing done. The opener is one static slot shared by
 * every Terminal, so setOpener must run before uses do anything but log a warning.
 */
package telretra.common.terminal;

import java.util.function.BiConsumer;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.HorizontalBlock;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.item.ItemStack;
import net.minecraft.state.EnumProperty;
import net.minecraft.state.StateContainer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.quest.Quests;
import telretra.compat.base.TelretraEntityBlock;
import telretra.content.model.Quest;

/**
 * The Terminal block: it faces the player who placed it, opens the editor for
 * {@link TerminalBlockEntity} when used with an empty hand, and hands a
 * {@linkplain ProgramDisk program disk} used on it to the disk.
 */
public final class TerminalBlock extends TelretraEntityBlock {
    /** Which way the panel faces, set from the placing player. */
    public static final EnumProperty<Direction> FACING = HorizontalBlock.field_185512_D;

    /** Opens the editor for a player; until one is installed through
     {@link #setOpener}, it only logs a warning. */
    private static BiConsumer<ServerPlayerEntity, TerminalBlockEntity> opener = (player, terminal) ->
        TelretraMod.LOGGER.warn("No editor opener installed; the Terminal at {} does nothing", terminal.func_174877_v());

    public TerminalBlock(AbstractBlock.Properties properties) {
        super(properties, TerminalBlock::new);
        // The starting state faces SOUTH; placement replaces it with a direction taken from the
        // placement context.
        func_180632_j(field_176227_L.func_177621_b().func_206870_a(FACING, Direction.SOUTH));
    }

    protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
        // FACING is the only property this block adds to its state definition.
        builder.func_206894_a(FACING);
    }

    @Override
    public BlockState func_196258_a(BlockItemUseContext context) {
        return func_176223_P().func_206870_a(FACING, context.func_195992_f().func_176734_d());
    }

    @Override
    public BlockState rotated(BlockState state, Rotation rotation) {
        // Rotation maps the stored FACING to its rotated direction and leaves the other state
        // untouched.
        return state.func_206870_a(FACING, rotation.func_185831_a(state.func_177229_b(FACING)));
    }

    @Override
    public BlockState mirrored(BlockState state, Mirror mirror) {
        return state.func_185907_a(mirror.func_185800_a(state.func_177229_b(FACING)));
    }

    /**
     * Installs the call that opens the editor.
     */
    public static void setOpener(BiConsumer<ServerPlayerEntity, TerminalBlockEntity> newOpener) {
        // Replaces the opener for every Terminal at once, not just for one block.
        opener = newOpener;
    }

    @Override
    public TileEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TerminalBlockEntity(pos, state);
    }

    @Override
    public void func_180633_a(World level, BlockPos pos, BlockState state,
        @Nullable LivingEntity placer, ItemStack stack) {
        // The parent placement runs first, so the quest event follows the normal placement.
        super.func_180633_a(level, pos, state, placer, stack);
        // Placing the Terminal advances the place-the-Terminal quest.
        if (placer instanceof ServerPlayerEntity player) {
            Quests.event(player, Quest.Event.PLACE_TERMINAL);
        }
    }

    @Override
    public ActionResultType useWith(ItemStack stack, BlockState state, World level, BlockPos pos,
        PlayerEntity player, Hand hand, BlockRayTraceResult hit) {
        // Any item other than the program disk returns PASS, leaving that use to other handling.
        if (stack.func_77973_b() != TelretraContent.PROGRAM_DISK) return ActionResultType.PASS;
        if (player instanceof ServerPlayerEntity serverPlayer) {
            // A missing or differently typed block entity still returns CONSUME, so the use is
            // taken without effect; otherwise the disk decides the result.
            return level.func_175625_s(pos) instanceof TerminalBlockEntity terminal
                ? ProgramDisk.onTerminal(serverPlayer, terminal, stack)
                : ActionResultType.CONSUME;
        }
        // Players that are not ServerPlayerEntity get SUCCESS without any disk handling here.
        return ActionResultType.SUCCESS;
    }

    @Override
    public ActionResultType useEmpty(BlockState state, World level, BlockPos pos,
        PlayerEntity player, BlockRayTraceResult hit) {
        if (player instanceof ServerPlayerEntity serverPlayer) {
            if (level.func_175625_s(pos) instanceof TerminalBlockEntity terminal) {
                // With no opener installed, this only logs the warning naming the Terminal.
                opener.accept(serverPlayer, terminal);
            }
            // CONSUME is returned even when no TerminalBlockEntity was found, so nothing else
            // handles the use.
            return ActionResultType.CONSUME;
        }
        return ActionResultType.SUCCESS;
    }
}
