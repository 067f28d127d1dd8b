package telretra.lang.ir;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

public final class IrGlobal {
    private final int index;
    private final String name;
    private final String typeSpelling;
    private final long size;
    private final int alignment;
    // Empty when the global has no initialiser.
    private final byte[] initialBytes;
    private final List<IrRelocation> relocations;
    private final boolean isConst;
    private final Span declaration;
    private final IrLinkage linkage;
    private final boolean isImport;

    public IrGlobal(int index, String name, String typeSpelling, long size, int alignment, byte[] initialBytes, List<IrRelocation> relocations, boolean isConst, Span declaration) {
        this(index, name, typeSpelling, size, alignment, initialBytes, relocations, isConst, declaration, IrLinkage.NONE, false);
    }

    public IrGlobal(int index, String name, String typeSpelling, long size, int alignment, byte[] initialBytes, List<IrRelocation> relocations, boolean isConst, Span declaration, IrLinkage linkage, boolean isImport) {
        if (size < 0L) {
            throw new IllegalArgumentException(concatNegativeSize(name, size));
        }
        if (alignment < 1 || alignment > 16 || Integer.bitCount(alignment) != 1) {
            throw new IllegalArgumentException(concatBadAlignment(name, alignment));
        }
        if (initialBytes.length != 0 && initialBytes.length != size) {
            throw new IllegalArgumentException(concatInitLengthMismatch(name, initialBytes.length, size));
        }
        this.index = index;
        this.name = name;
        this.typeSpelling = typeSpelling;
        this.size = size;
        this.alignment = alignment;
        this.initialBytes = initialBytes.clone();
        this.relocations = RuntimeCompat.listCopyOf(relocations);
        this.isConst = isConst;
        this.declaration = declaration;
        this.linkage = linkage;
        this.isImport = isImport;
    }

    public int index() {
        return index;
    }

    public String name() {
        return name;
    }

    public String typeSpelling() {
        return typeSpelling;
    }

    public long size() {
        return size;
    }

    public int alignment() {
        return alignment;
    }

    public byte[] initialBytes() {
        return initialBytes.clone();
    }

    public boolean isInitialised() {
        return initialBytes.length != 0;
    }

    public List<IrRelocation> relocations() {
        return relocations;
    }

    public boolean isConst() {
        return isConst;
    }

    public Span declaration() {
        return declaration;
    }

    public IrLinkage linkage() {
        return linkage;
    }

    public boolean isImport() {
        return isImport;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof IrGlobal)) {
            return false;
        }
        IrGlobal rhs = (IrGlobal) other;
        return index == rhs.index
            && name.equals(rhs.name)
            && typeSpelling.equals(rhs.typeSpelling)
            && size == rhs.size
            && alignment == rhs.alignment
            && Arrays.equals(initialBytes, rhs.initialBytes)
            && relocations.equals(rhs.relocations)
            && isConst == rhs.isConst
            && declaration.equals(rhs.declaration)
            && linkage == rhs.linkage
            && isImport == rhs.isImport;
    }

    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + name.hashCode();
        result = 31 * result + Long.hashCode(size);
        result = 31 * result + Arrays.hashCode(initialBytes);
        result = 31 * result + relocations.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return concatGlobalDescription(index, name, typeSpelling, size);
    }

    private static String concatNegativeSize(String p0, long p1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(
                    concatBootstrap(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    concatStringLongType(),
                    "\u0001: global size \u0001 is negative"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get())
            .getTarget().invokeExact(p0, p1); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static java.lang.invoke.MethodHandle concatBootstrap() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try { linkage = Linkage.keep(1,
                java.lang.invoke.MethodHandles.lookup().findStatic(
                    telretra.compat.RuntimeCompat
                .class, "makeConcatWithConstants", bootstrapType()),
                null); } catch (ReflectiveOperationException error) { linkage = Linkage.keep(1, null,
                Linkage.failure(error)); } catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] p = {
            java.lang.invoke.MethodHandles.Lookup.class, String.class,
            java.lang.invoke.MethodType.class, String.class, Object[].class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, p);
    }

    private static java.lang.invoke.MethodType concatStringLongType() {
        Class<?>[] p = { String.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, p);
    }

    private static String concatInitLengthMismatch(String p0, int p1, long p2) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(
                    concatBootstrap(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    concatStringIntLongType(),
                    "\u0001: \u0001 initial bytes were supplied for a global of \u0001 bytes"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get())
            .getTarget().invokeExact(p0, p1, p2); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static java.lang.invoke.MethodType concatStringIntLongType() {
        Class<?>[] p = { String.class, int.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, p);
    }

    private static String concatBadAlignment(String p0, int p1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(
                    concatBootstrap(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    concatStringIntType(),
                    "\u0001: global alignment \u0001 needs to be a power of two no greater than 16"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get())
            .getTarget().invokeExact(p0, p1); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static java.lang.invoke.MethodType concatStringIntType() {
        Class<?>[] p = { String.class, int.class };
        return java.lang.invoke.MethodType.methodType(String.class, p);
    }

    private static String concatGlobalDescription(int p0, String p1, String p2, long p3) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(
                    concatBootstrap(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    concatIntStringStringLongType(),
                    "IrGlobal[#\u0001 \u0001: \u0001, \u0001 bytes]"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get())
            .getTarget().invokeExact(p0, p1, p2, p3); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static java.lang.invoke.MethodType concatIntStringStringLongType() {
        Class<?>[] p = { int.class, String.class, String.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, p);
    }

    /// Per-cell cache of a linked value, or of the linkage error raised while linking it.
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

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

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
