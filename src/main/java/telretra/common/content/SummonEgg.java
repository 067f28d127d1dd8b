/*
 * A TelretraItem that, when used on a server world, creates an entity of the type given at
 * construction, places it at a position derived from the clicked block, sets one of its fields
 * from the context and adds it to the world. The stack may lose one item afterwards.
 */
package telretra.common.content;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

import telretra.compat.base.TelretraItem;
import telretra.compat.world.Compat;

/** Spawns the configured entity where the egg is used. */
public final class SummonEgg extends TelretraItem {

    private final EntityType<?> type;

    public SummonEgg(EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    public EntityType<?> type() {
        return type;
    }

    @Override
    public ActionResultType func_195939_a(ItemUseContext context) {
        World world = context.func_195991_k();
        // On any other world nothing is spawned and no item is taken; the result is SUCCESS.
        if (!(world instanceof ServerWorld)) {
            return ActionResultType.SUCCESS;
        }
        ServerWorld level = (ServerWorld) world;
        Entity entity = Compat.summon(type, level);
        // When Compat.summon gives no entity the use fails and the stack is left as is.
        if (entity == null) {
            return ActionResultType.FAIL;
        }
        BlockPos at = context.func_195995_a().func_177972_a(context.func_196000_l());
        // Adding 0.5 to the first and third values centres the entity on those axes of the block;
        // the middle value is used unchanged.
        entity.func_70107_b(at.func_177958_n() + 0.5, at.func_177956_o(), at.func_177952_p() + 0.5);
        entity.field_70177_z = context.func_195990_h();
        level.func_217376_c(entity);
        PlayerEntity player = context.func_195999_j();
        // A use with no player always takes one item; with a player, one is taken unless that
        // player's flag is set.
        if (player == null || !player.field_71075_bZ.field_75098_d) {
            context.func_195996_i().func_190918_g(1);
        }
        return ActionResultType.CONSUME;
    }
}
