package telretra.compat.world;

import java.util.List;
import java.util.Optional;

import net.minecraft.block.Block;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.gen.structure.template.ITemplateProcessor;
import net.minecraft.world.gen.structure.template.PlacementSettings;
import net.minecraft.world.gen.structure.template.Template;

/**
 * Structure template lookup and placement.
 */
public final class Templates {

   private Templates() {
   }

   /**
    * The template named {@code id} from the world's template manager, empty when it has zero size,
    * which is what the manager hands back for a template it could not load.
    */
   public static Optional<Template> find(WorldServer level, String id) {
      Template template = level.func_184163_y().func_186237_a(level.func_73046_m(), new ResourceLocation(id));
      // Zero size counts as not found, so a template that exists but is empty also comes back
      // empty.
      return template.func_186259_a().equals(BlockPos.field_177992_a)
            ? Optional.empty()
            : Optional.of(template);
   }

   /**
    * Places {@code template} at {@code origin} in {@code level} with the given update flags,
    * ignoring entities and skipping every block listed in {@code ignoredBlocks}.
    */
   public static void place(Template template, WorldServer level, BlockPos origin, List<Block> ignoredBlocks, int flags) {
      PlacementSettings settings = new PlacementSettings().func_186222_a(true);
      /* Returning null drops the block from placement. */
      ITemplateProcessor skip = (world, pos, info) -> ignoredBlocks.contains(info.field_186243_b.func_177230_c()) ? null : info;
      // Blocks are matched by block only, so every state of a listed block is skipped. An empty
      // list places every block.
      template.func_189960_a(level, origin, skip, settings, flags);
   }
}
