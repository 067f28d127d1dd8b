package telretra.editor.blocks;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import telretra.compat.RecordInfo;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.Parameter;
import telretra.lang.blocks.SlotRole;
import telretra.lang.edit.LibraryIndex;

/**
 * A script function seen from the editor's block view: its sentence in a locale, its parameter
 * names and the default text of each parameter.
 */
@RecordInfo({"sentence", "parameters", "defaults"})
public record Callee(String sentence, List<String> parameters, List<String> defaults) {
    // Copies both lists so the record cannot change after construction. List.copyOf throws on null
    // elements, so a null name or default fails here. Every parameter needs exactly one default.
    public Callee {
        parameters = List.copyOf(parameters);
        defaults = List.copyOf(defaults);
        if (parameters.size() != defaults.size()) {
            throw new IllegalArgumentException(
                    "A default per parameter: " + parameters + defaults);
        }
    }

    /**
     * A lookup of script functions, by name.
     *
     * <p>Each name is resolved once, then memoized. An absent callee is cached too.
     *
     * @param palette Turns a call's name into its ordered parameters and their defaults.
     * @param library Read for the callee's sentence.
     * @param locale  The locale whose sentence to read.
     * @return From a callee name to the callee, or an empty optional if the palette does not know it.
     */
    public static Function<String, Optional<Callee>> library(Palette palette, LibraryIndex library, String locale) {
        // Absent callees are cached as Optional.empty() rather than null, because computeIfAbsent
        // stores nothing for a null result. The concurrent map lets one returned lookup be shared
        // across threads.
        Map<String, Optional<Callee>> known = new ConcurrentHashMap<>();
        // The sentence falls back to an empty string when the library lacks the function or its
        // locale. Only the palette decides whether the callee exists.
        return name -> known.computeIfAbsent(name, unknown -> palette.parameters(unknown).map(parameters -> new Callee(
                library.find(unknown).flatMap(function -> function.sentence(locale)).orElse(""),
                parameters.stream().map(Parameter::name).toList(),
                parameters.stream().map(Parameter::defaultText).toList())));
    }

    /**
     * The callee of a call block: its {@code NAME} field, looked up in the callees. Empty for any
     * block that is not a call.
     */
    static Optional<Callee> of(Block block, Function<String, Optional<Callee>> callees) {
        // Expression calls and statement calls both carry a NAME field.
        if (block.kind() != BlockKind.CALL && block.kind() != BlockKind.CALL_STATEMENT) {
            return Optional.empty();
        }
        return block.field(FieldRole.NAME).flatMap(name -> callees.apply(name.text()));
    }

    /**
     * The default text of the parameter a call argument stands for.
     *
     * @param document The session's document.
     * @param slot     The path of the argument.
     * @param callees  The callees, as in {@link #of(Block, Function)}.
     * @return The default text, or empty when the path is not in the arguments of a call to a known
     *         callee, or lies past its parameters.
     */
    static Optional<String> fixedDefault(BlockDocument document, BlockPath slot,
            Function<String, Optional<Callee>> callees) {
        // A path without a parent yields empty. The argument's own slot on its parent must be the
        // ARGUMENTS slot, and its index must fall within the defaults. For example, with two
        // defaults, index 2 yields empty.
        return slot.parent()
                .flatMap(document::resolve)
                .filter(call -> call.slots().get(slot.slot()).role() == SlotRole.ARGUMENTS)
                .flatMap(call -> of(call, callees))
                .filter(callee -> slot.index() < callee.defaults().size())
                .map(callee -> callee.defaults().get(slot.index()));
    }

    /**
     * The edit for a delete. Outside a defaulted argument it is a plain delete; a single defaulted
     * argument is instead replaced by its default text.
     *
     * @param document The session's document.
     * @param first    The first block to remove.
     * @param count    How many blocks at {@code first}; more than one defaulted argument is left as is.
     * @param callees  Defines what an empty argument means.
     * @return The edit to apply, or empty when there is nothing to change.
     */
    static Optional<BlockEdit> removal(BlockDocument document, BlockPath first, int count,
            Function<String, Optional<Callee>> callees) {
        Optional<String> fixed = fixedDefault(document, first, callees);
        if (fixed.isEmpty()) {
            return Optional.of(new BlockEdit.Delete(first, count));
        }
        Block block = document.resolve(first).orElseThrow();
        String written = document.text().substring(block.start(), block.end());
        // Restoring the default instead of deleting keeps the argument count aligned with the
        // parameters. With default "0", a written "x + 1" becomes "0", while a written "0" needs
        // no edit.
        return count <= 1 && !written.equals(fixed.get())
                ? Optional.of(new BlockEdit.Replace(first, fixed.get()))
                : Optional.empty();
    }
}
