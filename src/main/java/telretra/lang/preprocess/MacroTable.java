/*
 * Stores macro definitions in two views. A map holds the definition now in force under each name;
 * lookup reads it, and define and undefine change it. An append-only history list is extended by
 * define. undefine touches only the map, so the history keeps macros that were later undefined,
 * and a redefinition leaves both the old and the new entry there.
 */
package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The macros of one translation unit: those currently defined, by name, and every definition made
 * so far, in order.
 */
public final class MacroTable {
    private final Map<String, MacroDefinition> active = new HashMap<>();
    private final List<MacroDefinition> history = new ArrayList<>();

    /**
     * The macro currently defined under {@code name}.
     *
     * @param name the macro name.
     * @return its definition, or empty when no macro of that name is defined.
     */
    public Optional<MacroDefinition> lookup(String name) {
        return Optional.ofNullable(active.get(name));
    }

    /**
     * Every definition made so far, in order, including builtins, redefinitions and macros that
     * were later undefined.
     *
     * @return the definitions.
     */
    public List<MacroDefinition> definitions() {
        // Callers get a read-only view that still shows definitions made after the call.
        return Collections.unmodifiableList(history);
    }

    /** Defines a macro, replacing any definition of the same name. */
    void define(MacroDefinition definition) {
        active.put(definition.name(), definition);
        history.add(definition);
    }

    /**
     * Undefines a macro.
     *
     * @return the definition removed, or {@code null} when none was defined.
     */
    @Nullable MacroDefinition undefine(String name) {
        return active.remove(name);
    }
}
