package telretra.lang.profile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.IterationStatement;
import telretra.lang.bytecode.SyscallImport;
import telretra.lang.compile.CompilationResult;

/**
 * Construct ids describing which language features and calls a compiled
 * program uses.
 */
public final class ConstructIds {
    /** Umbrella id added when any loop-shaped construct is used. */
    public static final String LOOP = "loop";
    /** Umbrella id added when any conditional construct is used. */
    public static final String CONDITION = "condition";
    /** Prefix of the per-call construct ids ({@value}); see {@link #callsKey(String)}. */
    public static final String CALLS_PREFIX = "calls:";
    /** Id reported when a loop is nested (transitively) inside another one. */
    public static final String NESTED_LOOP = "nested_loop";

    private static final Set<String> LOOPS = RuntimeCompat.setOf(
            LanguageFeature.FOR_STATEMENT.id(),
            LanguageFeature.WHILE_STATEMENT.id(),
            LanguageFeature.DO_STATEMENT.id());
    private static final Set<String> CONDITIONS = RuntimeCompat.setOf(
            LanguageFeature.IF_STATEMENT.id(),
            LanguageFeature.SWITCH_STATEMENT.id());

    private ConstructIds() {
    }

    /**
     * The construct ids of a successful compilation: every {@link
     * LanguageFeature} id the program uses, plus the umbrella, nesting and
     * {@code calls:*} ids. Sorted and deduplicated.
     */
    public static Set<String> of(CompilationResult.Success success) {
        Set<String> ids = new TreeSet<>();
        for (FeatureUsage usage : success.featureUsages()) {
            ids.add(usage.feature().id());
        }
        if (ids.stream().anyMatch(LOOPS::contains)) {
            ids.add(LOOP);
        }
        if (ids.stream().anyMatch(CONDITIONS::contains)) {
            ids.add(CONDITION);
        }
        if (ids.contains(LOOP)) {
            Set<Integer> playerSources = new HashSet<>();
            for (FeatureUsage usage : success.featureUsages()) {
                playerSources.add(usage.span().sourceId());
            }
            // The nesting check walks the translation units of the semantic models.
            if (success.models().stream()
                    .anyMatch(model -> hasNestedLoop(model.translationUnit(), 0, playerSources))) {
                ids.add(NESTED_LOOP);
            }
        }
        for (SyscallImport syscall : success.program().syscalls()) {
            ids.add(callsKey(syscall.name()));
        }
        return ids;
    }

    /**
     * Walks the AST counting iteration constructs. Only loops whose source id is
     * in {@code playerSources} (the source ids the feature-usage spans were
     * harvested from) are counted.
     */
    private static boolean hasNestedLoop(AstNode node, int loopDepth, Set<Integer> playerSources) {
        boolean isLoop = node instanceof IterationStatement && playerSources.contains(node.span().sourceId());
        if (isLoop && loopDepth + 1 >= 2) {
            return true;
        }
        int childDepth = isLoop ? loopDepth + 1 : loopDepth;
        for (AstNode child : node.children()) {
            if (hasNestedLoop(child, childDepth, playerSources)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether {@code id} follows the vocabulary shape this class emits: a known
     * {@link LanguageFeature} id, one of the fixed ids ({@code loop},
     * {@code condition}, {@code nested_loop}), or {@code calls:} followed by a
     * function-name-shaped token.
     */
    public static boolean isWellFormed(String id) {
        return LanguageFeature.byId(id).isPresent()
                || id.equals(LOOP) || id.equals(CONDITION) || id.equals(NESTED_LOOP)
                || id.startsWith(CALLS_PREFIX)
                        && FUNCTION_NAME.matcher(id.substring(CALLS_PREFIX.length())).matches();
    }

    private static final Pattern FUNCTION_NAME = Pattern.compile("[a-z_][a-z0-9_]*");

    // Builds "calls:" + name through a string-concat call site that is linked
    // on first use and cached in a Linkage cell.
    private static String callsKey(String name) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(concatHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatType(), CALLS_PREFIX + '\u0001'), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle concatHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType concatType() {
        Class<?>[] params = {String.class};
        return MethodType.methodType(String.class, params);
    }

    /** CAS-cached linkage outcome: a value, or the error raised while linking. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError piped = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                piped = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                piped = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                piped = new NoSuchFieldError(e.getMessage());
            }
            piped.initCause(e.getCause() == null ? e : e.getCause());
            return piped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
