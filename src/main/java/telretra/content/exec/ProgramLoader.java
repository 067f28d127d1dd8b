package telretra.content.exec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.compile.CompilationRequest;
import telretra.lang.compile.CompilationResult;
import telretra.lang.compile.CompilerOptions;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.diag.MessageResolver;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.profile.ConstructIds;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;

/**
 * Compile and load a player program onto a {@link VmExecutionUnit}.
 *
 * <p>The {@link Compiled} intermediate (sources + result + player-source predicate) is exposed so that
 * what the compiler produced can be inspected before the VM is involved.
 */
public final class ProgramLoader {

    public static final MessageKey COMPILE_ERROR_KEY = new MessageKey("runtime.compile_error");
    public static final MessageKey LOAD_REFUSED_KEY = new MessageKey("runtime.load_refused");
    public static final MessageKey COMPILE_WARNING_KEY = new MessageKey("runtime.compile_warning");

    /**
     * The language profile the compiler links against.
     */
    private final LanguageProfile profile;

    private final MessageResolver messages;

    /**
     * Whether load-time limits are enforced (mission execution); off for compile-only loading.
     */
    private final boolean mission;

    /** The result of compiling a set of source texts (no VM involved). */
    @RecordInfo({"sources", "result", "playerSources"})
    public record Compiled(
            SourceManager sources,
            CompilationResult result,
            java.util.function.IntPredicate playerSources) {}

    /**
     * Compile {@code files} (entry at {@code entry}) under {@code profile}. Files other than
     * {@code entry} are registered in an in-memory include resolver combined with the standard headers.
     */
    public static Compiled compile(Map<String, String> files, String entry,
                                   LanguageProfile profile) {
        SourceManager sources = new SourceManager();
        Map<String, String> workspaceFiles = new LinkedHashMap<>();
        @Nullable SourceFile main = null;
        for (var file : files.entrySet()) {
            if (file.getKey().equals(entry)) {
                main = sources.add(file.getKey(), file.getValue());
            } else {
                workspaceFiles.put(file.getKey(), file.getValue());
            }
        }
        if (main == null)
            throw new IllegalArgumentException("No entry file " + entry);
        InMemoryIncludeResolver workspace =
                InMemoryIncludeResolver.ofHeaders(sources, workspaceFiles, List.of());
        // Player sources: everything except id -1 and the bundled "<telretra>/" headers.
        java.util.function.IntPredicate player =
                id -> id != -1
                        && !sources.get(id).path().startsWith("<telretra>/");
        CompilationRequest request = CompilationRequest.of(main, sources,
                        new CompilerOptions(BotBindings.syscallCosts(), false))
                .withProfile(profile, player)
                .withIncludes(StandardHeaders.withWorkspace(sources, workspace));
        return new Compiled(sources, telretra.lang.compile.Compiler.compile(request), player);
    }

    /** Compile-only convenience ({@code mission=false}). Use {@link #forMission} for mission execution. */
    public ProgramLoader(LanguageProfile profile, MessageResolver messages) {
        this(profile, messages, false);
    }

    private ProgramLoader(LanguageProfile profile, MessageResolver messages, boolean mission) {
        this.profile = profile;
        this.messages = messages;
        this.mission = mission;
    }

    /** A loader that also enforces load-time limits (per-function frame cap) — for mission execution. */
    public static ProgramLoader forMission(LanguageProfile profile, MessageResolver messages) {
        return new ProgramLoader(profile, messages, true);
    }

    /** A loaded program: the VM and its program. */
    @RecordInfo({"unit", "program", "sourceLines", "usedFeatures"})
    public record Loaded(VmExecutionUnit unit, BytecodeProgram program, int sourceLines, java.util.Set<String> usedFeatures) {
        public Loaded {
            usedFeatures = RuntimeCompat.setCopyOf(usedFeatures);
        }
    }

    /** Compile and load on the default console limit, no seed. */
    public Optional<Loaded> load(Map<String, String> files, String entry,
                                 long tierBytes, PlayerSession session) {
        return load(files, entry, tierBytes, VmOptions.DEFAULT_CONSOLE_LIMIT_BYTES, 0L, session);
    }

    /**
     * Compile and load on a per-entity console limit and rng seed (see {@link VmOptions}).
     *
     * <p>Returns the loaded program, or {@link Optional#empty()} after a {@link PlayerSession#send}
     * diagnostic if the load was refused (missing entry, compile errors, tier too small, program
     * too large for tier, or refused by the VM).
     */
    public Optional<Loaded> load(Map<String, String> files, String entry,
                                 long tierBytes, int consoleLimitBytes, long seed, PlayerSession session) {
        if (!files.containsKey(entry)) {
            session.send(LOAD_REFUSED_KEY, Map.of("text", "no entry file " + entry));
            return Optional.empty();
        }

        Compiled compiled = compile(files, entry, profile);
        SourceManager sources = compiled.sources();
        DiagnosticRenderer renderer = new DiagnosticRenderer(sources, messages);

        CompilationResult compilation = compiled.result();
        if (!(compilation instanceof CompilationResult.Success success)) {
            session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.renderAll(compilation.diagnostics())));
            return Optional.empty();
        }
        if (!success.diagnostics().isEmpty()) {
            session.send(COMPILE_WARNING_KEY, Map.of("text", renderer.renderAll(success.diagnostics())));
        }
        if (tierBytes < VmOptions.MIN_TIER_BYTES) {
            session.send(LOAD_REFUSED_KEY, Map.of("text", "a RAM tier of " + tierBytes + " bytes is below 16384 bytes"));
            return Optional.empty();
        }

        long globalsBytes = VmMemory.staticBytes(success.program());
        VmOptions options;
        try {
            options = VmOptions.forTier(tierBytes, globalsBytes).withConsoleLimitBytes(consoleLimitBytes).withSeed(seed);
        } catch (IllegalArgumentException tooLarge) {
            Diagnostic diagnostic = Diagnostic.of(DiagnosticCode.PROGRAM_TOO_LARGE,
                    Span.NONE, "limit", "static data (" + (globalsBytes - 4096L) + " bytes) in a RAM tier of " + tierBytes + " bytes");
            session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.render(diagnostic)));
            return Optional.empty();
        }

        // A frame larger than the whole stack can never be entered — refuse at load rather than
        // waiting for some run to hit it.
        if (mission) {
            List<Diagnostic> frames = new java.util.ArrayList<>();
            for (FunctionInfo fn : success.program().functions()) {
                int footprint = VmMemory.frameFootprint(fn.frameBytes());
                if (footprint > options.stackBytes()) {
                    frames.add(Diagnostic.of(DiagnosticCode.PROGRAM_TOO_LARGE, fn.span(),
                        "limit", "stack frame of " + footprint + " bytes in " + fn.name() + " (stack " + options.stackBytes() + " bytes)"));
                }
            }
            if (!frames.isEmpty()) {
                session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.renderAll(frames)));
                return Optional.empty();
            }
        }

        VmExecutionUnit.Load result = VmExecutionUnit.load(success.program(), options, session, renderer, sources);
        return switch (result) {
            case VmExecutionUnit.Load.Ready ready -> {
                int lines = success.sourceLines().values().stream().mapToInt(Integer::intValue).sum();
                var used = ConstructIds.of(success);
                yield Optional.of(new Loaded(ready.unit(), success.program(), lines, used));
            }
            case VmExecutionUnit.Load.Refused refused -> {
                session.send(LOAD_REFUSED_KEY, Map.of("text", refused.text()));
                yield Optional.empty();
            }
        };
    }

}
