// Stand-in for the Minecraft host (1.16.5): a literal text component.
package net.minecraft.util.text;

/** A literal. */
public class StringTextComponent extends TextComponent {
    private final String text;

    public StringTextComponent(String text) {
        this.text = text;
    }

    @Override
    public String func_150261_e() {
        return text;
    }

    @Override
    public StringTextComponent copyRaw() {
        return new StringTextComponent(text);
    }
}
