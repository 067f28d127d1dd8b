package telretra.lang.types;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

@RecordInfo({"declaration", "qualifiers"})
public final class StructType implements CType {
    private final TagDeclaration declaration;
    private final Qualifiers qualifiers;

    public StructType(TagDeclaration declaration, Qualifiers qualifiers) {
        if (declaration.kind() != TagDeclaration.Kind.STRUCT) {
            throw new IllegalArgumentException(notStructMessage(String.valueOf(declaration)));
        }
        this.declaration = declaration;
        this.qualifiers = qualifiers;
    }

    public static StructType of(TagDeclaration declaration) {
        return new StructType(declaration, Qualifiers.NONE);
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        return new StructType(declaration, newQualifiers);
    }
    @Override public boolean isRecord() { return true; }
    @Override public boolean isComplete() { return declaration.isComplete(); }

    @Override
    public boolean isCompatibleWith(CType other) {
        return other instanceof StructType s && s.declaration == declaration
                && s.qualifiers.equals(qualifiers);
    }

    @Override public String toString() { return spelling(); }

    @Override public final int hashCode() {
        return recordHashCode(this);
    }
    @Override public final boolean equals(Object other) {
        return recordEquals(this, other);
    }

    public TagDeclaration declaration() { return declaration; }
    @Override public Qualifiers qualifiers() { return qualifiers; }

    // Each call site and bootstrap handle is linked once and cached in Linkage.cells.
    private static String notStructMessage(String declaration) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", concatType(),
                        "\u0001 is not a struct"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(declaration);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()),
                        null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType concatType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int recordHashCode(StructType type) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), StructType.class,
                        "declaration;qualifiers"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle recordBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(3, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType recordBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType hashCodeType() {
        Class<?>[] parameters = {StructType.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean recordEquals(StructType type, Object other) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), StructType.class,
                        "declaration;qualifiers"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(type, other);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType equalsType() {
        Class<?>[] parameters = {StructType.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() { if (error != null) { throw error; } return value; }
        static Object site(MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(bootstrapArguments);
                if (!(site instanceof CallSite call)) throw new ClassCastException();
                if (!call.getTarget().type().equals(bootstrapArguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }
        static Object constant(MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) bootstrapArguments[2]).invoke(bootstrap.invokeWithArguments(bootstrapArguments));
            } catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError linkageError) return linkageError;
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
