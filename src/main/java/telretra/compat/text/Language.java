package telretra.compat.text;

import net.minecraft.util.text.ITextComponent;

/** Language helper whose visual ordering is the identity. */
public final class Language {
    private static final Language INSTANCE = new Language();

    private Language() {
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    /** Returns the component unchanged. */
    public ITextComponent getVisualOrder(ITextComponent text) {
        return text;
    }
}
