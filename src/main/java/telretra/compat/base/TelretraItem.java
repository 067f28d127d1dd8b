package telretra.compat.base;

import java.util.List;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

/**
 * Every plain item derives from this. Callers add behavior through the
 * {@link ItemHooks} defaults such as tooltips and use results.
 */
public abstract class TelretraItem extends Item implements ItemHooks {
    protected TelretraItem(Properties properties) {
        super(properties);
    }

    /**
     * Right-click: the hook decides; {@code PASS} falls through to the standard
     * item behavior.
     */
    @Override
    public final ActionResult<ItemStack> func_77659_a(World level, PlayerEntity player, Hand hand) {
        ActionResultType result = useInHand(level, player, hand);
        // The stack is read after the hook, so the result wraps whatever is held once the hook has
        // run.
        ItemStack stack = player.func_184586_b(hand);
        // PASS defers to the standard item behaviour. FAIL and CONSUME map to their own results.
        if (result == ActionResultType.PASS) return super.func_77659_a(level, player, hand);
        if (result == ActionResultType.FAIL) return ActionResult.func_226251_d_(stack);
        if (result == ActionResultType.CONSUME) return ActionResult.func_226249_b_(stack);
        // Any other result, SUCCESS included, goes through func_233538_a_ with whether the level
        // is client-side.
        return ActionResult.func_233538_a_(stack, level.func_201670_d());
    }

    /** Append the hook's lines to the standard tooltip. */
    @Override
    public final void func_77624_a(ItemStack stack, @Nullable World level,
                                   List<ITextComponent> lines, ITooltipFlag flag) {
        super.func_77624_a(stack, level, lines, flag);
        // Hook lines go after the standard ones, never before them.
        tooltip(stack, lines::add);
    }
}
