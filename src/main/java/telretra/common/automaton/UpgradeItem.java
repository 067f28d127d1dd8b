/*
 * An item standing for one Upgrade kind at one tier, whose registry key in the item registry is
 * built from a path under the mod's id at construction. Its tooltip shows two grey lines: the
 * kind's report line for this tier, then a fixed usage hint.
 */
package telretra.common.automaton;

import java.util.function.Consumer;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraItem;
import telretra.compat.text.Texts;

/** An installable upgrade component of one kind and tier. */
public final class UpgradeItem extends TelretraItem {
    private static final String USE_KEY = "ui.telretra.bot.upgrade.use";

    private final RegistryKey<Item> key;
    private final Upgrade kind;
    private final int tier;

    public UpgradeItem(Properties properties, String path, Upgrade kind, int tier) {
        super(properties);
        this.key = RegistryKey.func_240903_a_(Registry.field_239714_o_, TelretraMod.id(path));
        this.kind = kind;
        this.tier = tier;
    }

    public RegistryKey<Item> key() {
        return key;
    }

    public Upgrade kind() {
        return kind;
    }

    public int tier() {
        return tier;
    }

    @Override
    public void tooltip(ItemStack stack, Consumer<ITextComponent> lines) {
        // line(tier) looks the value up with tier - 1 as the list index for motor, sensor and
        // cargo, so tier must run from 1 to the kind's tier count; sensor tier 2, for example,
        // shows radius 16.
        lines.accept(kind.line(tier).func_240699_a_(TextFormatting.GRAY));
        lines.accept(Texts.translatable(USE_KEY).func_240699_a_(TextFormatting.GRAY));
    }
}
