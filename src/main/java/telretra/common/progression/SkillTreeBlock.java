package telretra.common.progression;

import java.util.function.Consumer;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.world.World;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraBlock;

/**
 * Bloc de l'arbre à compétences.
 *
 * <p>Côté commun, le bloc ne fait qu'ouvrir l'écran au joueur, par
 * l'ouvreur installé via {@link #setOpener}.
 */
public final class SkillTreeBlock extends TelretraBlock {

    /** Ouvre l'écran pour un joueur; par défaut, ne fait qu'avertir. */
    private static Consumer<ServerPlayerEntity> opener = player ->
            TelretraMod.LOGGER.warn("No skill tree opener installed; the block does nothing");

    public SkillTreeBlock(AbstractBlock.Properties properties) {
        super(properties, SkillTreeBlock::new);
    }

    /** Installe l'ouvreur appelé quand un joueur utilise le bloc. */
    public static void setOpener(Consumer<ServerPlayerEntity> newOpener) {
        // Replaces the current opener, so the last call wins for every block.
        opener = newOpener;
    }

    @Override
    public ActionResultType useEmpty(BlockState state, World level, BlockPos pos, PlayerEntity player, BlockRayTraceResult hit) {
        // Only a server-side player reaches the opener. On the client the use succeeds without
        // opening anything.
        if (player instanceof ServerPlayerEntity serverPlayer) {
            opener.accept(serverPlayer);
            // Returned after the opener has run, whether it opened a screen or only logged the
            // warning.
            return ActionResultType.CONSUME;
        }
        return ActionResultType.SUCCESS;
    }
}
