package telretra.lang.types;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;

/**
 * Renders C type descriptors back into declaration spellings.
 *
 * <p>The printer follows the C declarator grammar directly. It recursively renders nested
 * declarators inside out, then wraps base type specifiers around the completed declarator text.
 */
public final class TypePrinter {
    private TypePrinter() {
    }

    /**
     * Spells a standalone type name.
     *
     * @param type canonical type descriptor; must not be {@code null}
     * @return C type-name spelling without an object identifier
     */
    public static String spell(CType type) {
        return spell(type, "");
    }

    /**
     * Spells an object declaration using C declarator placement.
     *
     * @param type canonical type descriptor; must not be {@code null}
     * @param name declared object name
     * @return declaration spelling of {@code name} with the given type
     */
    public static String spellDeclaration(CType type, String name) {
        return spell(type, name);
    }

    private static String spell(CType type, String declarator) {
        return switch (typeSwitchSpell(Objects.requireNonNull(type), 0)) {
            case 0 -> {
                PointerType pointer = (PointerType) type;
                String qualifiers = pointer.qualifiers().spelling();
                String pointerDeclarator = copyQualifiers(qualifiers);
                if (!declarator.isEmpty()) {
                    pointerDeclarator = concatDeclarator(pointerDeclarator, qualifiers.isEmpty() ? "" : " ", declarator);
                }
                if (pointer.pointee().isArray() || pointer.pointee().isFunction()) {
                    pointerDeclarator = copyDeclarator(pointerDeclarator);
                }
                yield spell(pointer.pointee(), pointerDeclarator);
            }
            case 1 -> {
                ArrayType array = (ArrayType) type;
                String length = array.isVariableLength() ? "*" : array.length() == ArrayType.UNKNOWN_LENGTH ? "" : Long.toString(array.length());
                String arrayDeclarator = concatArrayDeclarator(declarator, length);
                yield spell(array.element(), arrayDeclarator);
            }
            case 2 -> {
                FunctionType function = (FunctionType) type;
                String parameters = function.parameters().stream()
                    .map(parameter -> spell(parameter.type()))
                    .collect(Collectors.joining(", "));
                if (function.isVariadic()) {
                    parameters = parameters.isEmpty() ? "..." : copyParameters(parameters);
                }
                if (parameters.isEmpty()) {
                    parameters = "void";
                }
                String functionDeclarator = concatFunctionDeclarator(declarator, parameters);
                yield spell(function.returnType(), functionDeclarator);
            }
            default -> {
                String base = baseSpelling(type);
                String qualifiers = type.qualifiers().spelling();
                String prefix = qualifiers.isEmpty() ? base : concatQualified(qualifiers, base);
                yield declarator.isEmpty() ? prefix : concatInner(prefix, declarator);
            }
        };
    }

    private static String baseSpelling(CType type) {
        return switch (typeSwitchBase(Objects.requireNonNull(type), 0)) {
            case 0 -> "void";
            case 1 -> ((IntegerType) type).kind().spelling();
            case 2 -> {
                BitIntType bitInt = (BitIntType) type;
                yield concatBitIntSpelling(bitInt.isSigned() ? "" : "unsigned ", bitInt.width());
            }
            case 3 -> ((FloatingType) type).kind().spelling();
            case 4 -> "nullptr_t";
            case 5 -> tagSpelling(((StructType) type).declaration());
            case 6 -> tagSpelling(((UnionType) type).declaration());
            case 7 -> tagSpelling(((EnumType) type).declaration());
            case 8 -> throw new IllegalStateException("handled by the caller");
            case 9 -> throw new IllegalStateException("handled by the caller");
            case 10 -> throw new IllegalStateException("handled by the caller");
            default -> throw new MatchException(null, null);
        };
    }

    private static String tagSpelling(TagDeclaration declaration) {
        return concatTagSpelling(declaration.kind().keyword(), declaration.name().orElse("<anonymous>"));
    }

    private static int typeSwitchSpell(CType obj, int restart) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch", switchSiteType(),
                        PointerType.class, ArrayType.class, FunctionType.class), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj, restart);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle typeSwitchHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "typeSwitch", typeSwitchBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeSwitchBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType switchSiteType() {
        Class<?>[] parameters = {CType.class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static String copyQualifiers(String p0) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        oneStringType(), "*\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatHandle() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                        concatBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType oneStringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String concatDeclarator(String p0, String p1, String p2) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        threeStringsType(), "\u0001\u0001\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType threeStringsType() {
        Class<?>[] parameters = {String.class, String.class, String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String copyDeclarator(String p0) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        oneStringType(), "(\u0001)"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String concatArrayDeclarator(String p0, String p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        twoStringsType(), "\u0001[\u0001]"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoStringsType() {
        Class<?>[] parameters = {String.class, String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String copyParameters(String p0) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        oneStringType(), "\u0001, ..."), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String concatFunctionDeclarator(String p0, String p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        twoStringsType(), "\u0001(\u0001)"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String concatQualified(String p0, String p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        twoStringsType(), "\u0001 \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String concatInner(String p0, String p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        twoStringsType(), "\u0001 \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int typeSwitchBase(CType obj, int restart) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch", switchSiteType(),
                        VoidType.class, IntegerType.class, BitIntType.class, FloatingType.class, NullptrType.class,
                        StructType.class, UnionType.class, EnumType.class, PointerType.class, ArrayType.class,
                        FunctionType.class), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj, restart);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String concatBitIntSpelling(String p0, int p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        stringAndIntType(), "\u0001_BitInt(\u0001)"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringAndIntType() {
        Class<?>[] parameters = {String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String concatTagSpelling(String p0, String p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                        twoStringsType(), "\u0001 \u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites and bootstrap handles, one cell each; the first stored result,
     * including a linkage failure, is kept and reused on later calls.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
