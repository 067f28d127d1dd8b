/*
 * Records one jump target of a FunctionAssembler. Before binding, reference returns -1 and
 * remembers the code index that word was written to. bind then sets the position and overwrites
 * each remembered index in the list it is given, so that list must be the one the references were
 * written into. A label can be bound only once.
 */
package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.List;

/**
 * A jump target inside one function, created by {@link FunctionAssembler#label()}.
 *
 * <p>A label may be referenced before it is bound: such references are remembered and patched
 * when {@link FunctionAssembler#bind} fixes its position.
 */
public final class Label {

    /** Position of a label not yet bound. */
    private static final int UNBOUND = -1;

    /**
     * Returned by owner() and named in the double-binding error.
     */
    private final FunctionAssembler owner;
    /** Function-relative position, or {@link #UNBOUND}. */
    private int position = UNBOUND;
    /** Code words that reference this label before it was bound. */
    private final List<Integer> pending = new ArrayList<>();

    Label(FunctionAssembler owner) {
        this.owner = owner;
    }

    FunctionAssembler owner() {
        return owner;
    }

    boolean isBound() {
        return position != UNBOUND;
    }

    /** Fixes the label at {@code at} and patches every earlier reference in {@code code}. */
    void bind(int at, List<Integer> code) {
        if (isBound()) {
            throw new IllegalStateException("Label bound twice in " + owner.name());
        }
        position = at;
        for (int site : pending) {
            // Each pending site receives the final position: a forward jump written at word 7
            // holds -1 until bind(20, code) sets code[7] to 20.
            code.set(site, at);
        }
        pending.clear();
    }

    /** The word to emit at {@code site} for a reference to this label; patched later when unbound. */
    int reference(int site) {
        if (!isBound()) {
            // An unbound reference returns UNBOUND, -1, and that word stays in the code until bind
            // patches the site.
            pending.add(site);
        }
        return position;
    }
}
