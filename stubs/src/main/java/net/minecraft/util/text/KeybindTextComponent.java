// Stand-in for the Minecraft host (1.16.5): a component naming a key binding.
package net.minecraft.util.text;

/** A key binding by its name; without a client keyboard mapping it shows the binding's name. */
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
        return LanguageMap.func_74808_a().translate(key);
    }

    @Override
    public KeybindTextComponent copyRaw() {
        return new KeybindTextComponent(key);
    }
}
