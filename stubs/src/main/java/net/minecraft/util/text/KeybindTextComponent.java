// Stand-in for the Minecraft host (1.16.5): a component naming a key binding.
package net.minecraft.util.text;

import net.minecraft.client.settings.KeyBinding;

/** A key binding by its name; it shows the bound key, or the binding's name where no such binding exists. */
public class KeybindTextComponent extends TextComponent {
    private final String key;

    public KeybindTextComponent(String key) {
        this.key = key;
    }

    /** The binding's name. */
    public String getKeybind() {
        return key;
    }

    @Override
    public String func_150261_e() {
        KeyBinding binding = KeyBinding.byDescription(key);
        return binding != null ? binding.func_238171_j_().getString() : LanguageMap.func_74808_a().translate(key);
    }

    @Override
    public KeybindTextComponent copyRaw() {
        return new KeybindTextComponent(key);
    }
}
