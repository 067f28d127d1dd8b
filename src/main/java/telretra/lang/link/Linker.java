/*
 * Merges the IR modules of several translation units into one program module through a fixed
 * sequence of passes over state held in Linking. First it finds the unit that defines main. It
 * then numbers functions and globals across all units, recording external definitions as it goes,
 * and appends the strings with a per-unit offset. Next it resolves each unit's syscalls either to
 * a defined function or to a syscall entry shared by name. Only then are globals and functions
 * rebuilt with remapped indices, so every index table must be complete before rewriting starts.
 * Errors go to the sink, and a module is always returned.
 */
package telretra.lang.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telretra.compat.RuntimeCompat;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.ir.IrBlock;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrLinkage;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrRelocation;
import telretra.lang.ir.IrString;
import telretra.lang.ir.IrSyscall;
import telretra.lang.libc.Libc;
import telretra.lang.lower.LoweringOptions;
import telretra.lang.source.Span;
import telretra.lang.vm.SyscallDescriptor;

/**
 * Joins the IR modules of a program's translation units into one module.
 *
 * <p>The functions, globals and strings of every unit are laid end to end and every index is
 * renumbered. An external function or object defined by one unit serves the declarations of the
 * others: a unit's calls of a function it only declared are host calls in its module, and become
 * direct calls where another unit defines the function. The entry function of the unit that
 * defines {@code main} is the program's; the other units' entries are dropped. The host calls left
 * must name a function of the syscall table or of the C library; any other is reported as used but
 * never defined, as is a used external object no unit defines. A second definition of an external
 * name is reported against the first.
 */
public final class Linker {

    /** The names the C library provides. */
    private static final Set<String> LIBRARY = libraryNames();

    private Linker() {
    }

    /**
     * Links the modules, in unit order.
     *
     * @param modules     the modules of the translation units
     * @param options     the options the units were lowered with
     * @param diagnostics receives the link errors
     * @return the program's module
     */
    public static IrModule link(List<IrModule> modules, LoweringOptions options, DiagnosticSink diagnostics) {
        // Each call uses a fresh Linking, so no state carries over from one link to the next.
        return new Linking(modules, options, diagnostics).run();
    }

    /**
     * Built once from the C library's descriptors; isAvailable checks this set together with the
     * syscall cost table.
     */
    private static Set<String> libraryNames() {
        Set<String> names = new HashSet<>();
        for (SyscallDescriptor descriptor : Libc.descriptors()) {
            names.add(descriptor.name());
        }
        return names;
    }

    /** The state of one link. */
    private static final class Linking {
        private final List<IrModule> modules;
        private final LoweringOptions options;
        private final DiagnosticSink diagnostics;

        /** The new index of each unit's functions; a dropped entry maps to the program's entry. */
        private final List<int[]> functionIndices = new ArrayList<>();
        /**
         * Per unit, the new index of each global: a definition gets its own index, and an import
         * gets its definition's index or a shared slot placed after all defined globals.
         */
        private final List<int[]> globalIndices = new ArrayList<>();
        /**
         * The merged-list index of each unit's first string; the unit's string indices are shifted
         * by this amount.
         */
        private final List<Integer> stringOffsets = new ArrayList<>();
        /** Per unit and syscall: the new syscall index, or {@code -1 - f} for a call of function f. */
        private final List<int[]> syscallTargets = new ArrayList<>();

        /**
         * External function names mapped to their new index, holding only the first definition of
         * each name.
         */
        private final Map<String, Integer> externalFunctions = new HashMap<>();
        private final Map<String, Integer> externalGlobals = new HashMap<>();
        /** The span of the first definition of each external name. */
        private final Map<String, Span> definitionSpans = new HashMap<>();
        /** The imported objects no unit defines, by their new index. */
        private final Map<Integer, String> undefinedGlobals = new HashMap<>();
        /**
         * Names already reported as undefined, so a name that is used many times is reported once.
         */
        private final Set<String> reported = new HashSet<>();

        private final List<IrFunction> functions = new ArrayList<>();
        private final List<IrGlobal> globals = new ArrayList<>();
        private final List<IrString> strings = new ArrayList<>();
        private final List<IrSyscall> syscalls = new ArrayList<>();
        /**
         * Deduplicates host calls by name across units; the signature, cost and declaration of the
         * first unit to call a name are the ones kept.
         */
        private final Map<String, Integer> syscallsByName = new LinkedHashMap<>();

        Linking(List<IrModule> modules, LoweringOptions options, DiagnosticSink diagnostics) {
            this.modules = modules;
            this.options = options;
            this.diagnostics = diagnostics;
        }

        IrModule run() {
            // The passes must run in this order. Syscalls can be resolved only after
            // numberFunctions has filled externalFunctions, and rewriting reads the global,
            // function, string and syscall tables of every unit.
            int mainUnit = mainUnit();
            numberFunctions(mainUnit);
            numberGlobals();
            // Strings are never merged, so each unit's strings form a contiguous run. With units
            // of 3 and 2 strings the offsets are 0 and 3, and the second unit's string 1 becomes
            // string 4.
            int offset = 0;
            for (IrModule module : modules) {
                stringOffsets.add(offset);
                for (IrString string : module.strings()) {
                    // Each string is renumbered by its position in the merged list, which matches
                    // the offset arithmetic.
                    strings.add(new IrString(strings.size(), string.bytes(), string.alignment()));
                }
                offset += module.strings().size();
            }
            resolveSyscalls();
            for (int unit = 0; unit < modules.size(); unit++) {
                IrModule module = modules.get(unit);
                for (IrGlobal global : module.globals()) {
                    // Defined globals are added in the same order numberGlobals visited them, so
                    // each lands at the index it was given there.
                    if (!global.isImport()) {
                        globals.add(relocated(unit, global, globalIndices.get(unit)[global.index()]));
                    }
                }
                for (IrFunction function : module.functions()) {
                    // The other units' entry functions are skipped here, as they were skipped in
                    // numbering, so each function's position in the list equals its new index.
                    if (unit == mainUnit || function.index() != module.entryFunction()) {
                        functions.add(rewritten(unit, function, functionIndices.get(unit)[function.index()]));
                    }
                }
            }
            // The imports no unit defines come last, in the order they were numbered.
            for (int unit = 0; unit < modules.size(); unit++) {
                for (IrGlobal global : modules.get(unit).globals()) {
                    int index = globalIndices.get(unit)[global.index()];
                    // An import is appended only when its index equals the current size. That
                    // holds just for the first occurrence of each undefined name; imports of
                    // defined objects and repeated names already have a place.
                    if (global.isImport() && index == globals.size()) {
                        globals.add(relocated(unit, global, index));
                    }
                }
            }
            // The program's entry is the main unit's entry function under its new index; when no
            // main was found, this is unit 0's entry.
            int entry = functionIndices.get(mainUnit)[modules.get(mainUnit).entryFunction()];
            return new IrModule(globals, strings, syscalls, functions, entry, options.sourcePaths());
        }

        /** The unit defining {@code main}; without one, a program of several units has no main. */
        private int mainUnit() {
            for (int unit = 0; unit < modules.size(); unit++) {
                for (IrFunction function : modules.get(unit).functions()) {
                    // Only an external function named main counts, so a static main is passed
                    // over, and the first such unit in order wins.
                    if (function.linkage() == IrLinkage.EXTERNAL && function.name().equals("main")) {
                        return unit;
                    }
                }
            }
            // A single unit has reported its missing main while it was lowered.
            if (modules.size() > 1) {
                diagnostics.report(DiagnosticCode.NO_MAIN_FUNCTION, Span.NONE);
            }
            // Without a main, unit 0 serves as the main unit, so its entry function becomes the
            // program's.
            return 0;
        }

        private void numberFunctions(int mainUnit) {
            int next = 0;
            for (int unit = 0; unit < modules.size(); unit++) {
                IrModule module = modules.get(unit);
                int[] indices = new int[module.functions().size()];
                for (IrFunction function : module.functions()) {
                    // The entry functions of units other than main get no new index; -1 marks them
                    // until the program's entry is known.
                    if (function.index() == module.entryFunction() && unit != mainUnit) {
                        indices[function.index()] = -1;
                        continue;
                    }
                    indices[function.index()] = next;
                    if (function.linkage() == IrLinkage.EXTERNAL) {
                        // A duplicate external name is reported inside define, and the first
                        // definition's index is kept.
                        define(externalFunctions, function.name(), next, function.span());
                    }
                    next++;
                }
                functionIndices.add(indices);
            }
            // The main unit's own entry is never -1 at this point, because the skip above excludes
            // only other units.
            int entry = functionIndices.get(mainUnit)[modules.get(mainUnit).entryFunction()];
            for (int[] indices : functionIndices) {
                for (int i = 0; i < indices.length; i++) {
                    // Replacing -1 with the program's entry makes every call, address or
                    // relocation that names a dropped entry land on the kept one.
                    if (indices[i] == -1) {
                        indices[i] = entry;
                    }
                }
            }
        }

        private void numberGlobals() {
            int next = 0;
            for (IrModule module : modules) {
                int[] indices = new int[module.globals().size()];
                for (IrGlobal global : module.globals()) {
                    // Imports are numbered only after every definition is, since a later unit may
                    // define what an earlier unit imports.
                    if (global.isImport()) {
                        continue;
                    }
                    indices[global.index()] = next;
                    if (global.linkage() == IrLinkage.EXTERNAL) {
                        define(externalGlobals, global.name(), next, global.declaration());
                    }
                    next++;
                }
                globalIndices.add(indices);
            }
            // Imports take their definition's index; one no unit defines keeps a place of its own.
            Map<String, Integer> undefined = new HashMap<>();
            for (int unit = 0; unit < modules.size(); unit++) {
                for (IrGlobal global : modules.get(unit).globals()) {
                    if (!global.isImport()) {
                        continue;
                    }
                    Integer definition = externalGlobals.get(global.name());
                    // A definition in any unit wins; otherwise imports of the same undefined name
                    // share one index. With 5 defined globals and two units importing an undefined
                    // x, both imports map to 5.
                    if (definition == null) {
                        definition = undefined.get(global.name());
                    }
                    if (definition == null) {
                        definition = next++;
                        undefined.put(global.name(), definition);
                        // Keying the undefined name by its index lets global() report it at a use,
                        // with that use's span.
                        undefinedGlobals.put(definition, global.name());
                    }
                    globalIndices.get(unit)[global.index()] = definition;
                }
            }
        }

        /** Records the first definition of an external name, reporting any later one against it. */
        private void define(Map<String, Integer> definitions, String name, int index, Span span) {
            // definitionSpans is shared between functions and objects, so a function and an object
            // with the same external name also count as a multiple definition.
            Span previous = definitionSpans.putIfAbsent(name, span);
            if (previous != null) {
                diagnostics.report(Diagnostic.of(DiagnosticCode.MULTIPLE_DEFINITION, span, "name", name)
                        .withNote(new DiagnosticNote("previous_definition", previous,
                                RuntimeCompat.mapOfVarargs("name", name))));
                return;
            }
            // Only the first definition's index is stored, so every use binds to that definition.
            definitions.put(name, index);
        }

        private void resolveSyscalls() {
            for (IrModule module : modules) {
                int[] targets = new int[module.syscalls().size()];
                for (IrSyscall syscall : module.syscalls()) {
                    Integer definition = externalFunctions.get(syscall.name());
                    if (definition != null) {
                        // A host call of a function some unit defines is encoded as a negative
                        // target: function 0 is stored as -1 and function 4 as -5, which keeps it
                        // apart from syscall indices, and those are never negative.
                        targets[syscall.index()] = -1 - definition;
                        continue;
                    }
                    Integer existing = syscallsByName.get(syscall.name());
                    if (existing == null) {
                        existing = syscalls.size();
                        syscallsByName.put(syscall.name(), existing);
                        syscalls.add(new IrSyscall(existing, syscall.name(), syscall.signature(),
                                syscall.argumentCount(), syscall.cost(), syscall.declaration()));
                    }
                    targets[syscall.index()] = existing;
                }
                syscallTargets.add(targets);
            }
        }

        private boolean isAvailable(String name) {
            // A host call is available if the syscall cost table names it or the C library
            // provides it.
            return options.syscallCosts().containsKey(name) || LIBRARY.contains(name);
        }

        private void undefined(String name, Span span) {
            // Set.add returns false for a name already reported, so only the first use is
            // reported, at that use's span.
            if (reported.add(name)) {
                diagnostics.report(DiagnosticCode.UNDEFINED_STATIC_FUNCTION, span, "name", name);
            }
        }

        private IrGlobal relocated(int unit, IrGlobal global, int index) {
            List<IrRelocation> relocations = new ArrayList<>();
            for (IrRelocation relocation : global.relocations()) {
                // Relocations use the same maps as instructions. A relocation that names a dropped
                // entry function therefore points at the program's entry, and one naming an
                // undefined object is reported at the global's declaration.
                int target = switch (relocation.kind()) {
                    case GLOBAL -> global(unit, relocation.index(), global.declaration());
                    case STRING -> stringOffsets.get(unit) + relocation.index();
                    case FUNCTION -> functionIndices.get(unit)[relocation.index()];
                };
                relocations.add(new IrRelocation(relocation.offset(), relocation.kind(), target,
                        relocation.addend()));
            }
            // Only the index and the relocations change; the bytes, size, linkage and import flag
            // are carried over.
            return new IrGlobal(index, global.name(), global.typeSpelling(), global.size(), global.alignment(),
                    global.initialBytes(), relocations, global.isConst(), global.declaration(), global.linkage(),
                    global.isImport());
        }

        /** The new index of a unit's global, reporting a use of an object no unit defines. */
        private int global(int unit, int index, Span use) {
            int target = globalIndices.get(unit)[index];
            // A target found in undefinedGlobals means the import has no definition. The use is
            // reported, and the shared index is still returned.
            String undefinedName = undefinedGlobals.get(target);
            if (undefinedName != null) {
                undefined(undefinedName, use);
            }
            return target;
        }

        private IrFunction rewritten(int unit, IrFunction function, int index) {
            int[] functionMap = functionIndices.get(unit);
            List<IrBlock> blocks = new ArrayList<>();
            for (IrBlock block : function.blocks()) {
                List<IrInstruction> instructions = new ArrayList<>();
                for (IrInstruction instruction : block.instructions()) {
                    // Only instructions that carry a global, string, function or syscall index are
                    // rebuilt; every other instruction is kept unchanged.
                    instructions.add(switch (instruction) {
                        case IrInstruction.GlobalAddress address -> new IrInstruction.GlobalAddress(
                                address.destination(), global(unit, address.global(), address.span()), address.span());
                        case IrInstruction.StringAddress address -> new IrInstruction.StringAddress(
                                address.destination(), stringOffsets.get(unit) + address.string(), address.span());
                        case IrInstruction.FunctionAddress address -> new IrInstruction.FunctionAddress(
                                address.destination(), functionMap[address.function()], address.span());
                        case IrInstruction.Call call -> new IrInstruction.Call(call.destination(),
                                call.resultType(), functionMap[call.function()], call.arguments(), call.span());
                        case IrInstruction.Syscall call -> syscall(unit, call);
                        default -> instruction;
                    });
                }
                // Block indices and terminators are kept as they are; only the instruction lists
                // are rebuilt.
                blocks.add(new IrBlock(block.index(), instructions, block.terminator()));
            }
            return new IrFunction(index, function.name(), function.signature(), function.parameterTypes(),
                    function.temporaryBase(), function.registerCount(), function.locals(), function.frameBytes(),
                    function.registerNames(), blocks, function.span(), function.linkage());
        }

        private IrInstruction syscall(int unit, IrInstruction.Syscall call) {
            int target = syscallTargets.get(unit)[call.syscall()];
            // A negative target decodes back to function -1 - target, so -5 gives function 4, and
            // the host call becomes a direct call with the same destination and arguments.
            if (target < 0) {
                return new IrInstruction.Call(call.destination(), call.resultType(), -1 - target, call.arguments(),
                        call.span());
            }
            String name = syscalls.get(target).name();
            // Availability is checked at each call in a kept function, so a host call that appears
            // only in a dropped entry function is never reported.
            if (!isAvailable(name)) {
                undefined(name, call.span());
            }
            return new IrInstruction.Syscall(call.destination(), call.resultType(), target, call.arguments(),
                    call.span());
        }
    }
}
