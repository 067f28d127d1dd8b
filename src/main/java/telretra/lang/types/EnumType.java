package telretra.lang.types;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

@RecordInfo({ "declaration", "qualifiers" })
public final class EnumType implements CType {
    private final TagDeclaration declaration;
    private final Qualifiers qualifiers;

    public EnumType(TagDeclaration declaration, Qualifiers qualifiers) {
        if (declaration.kind() != TagDeclaration.Kind.ENUM)
            throw new IllegalArgumentException(notEnumMessage(String.valueOf(declaration)));
        this.declaration = declaration;
        this.qualifiers = qualifiers;
    }

    private static String notEnumMessage(String declarationText) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(
                        Linkage.concatBootstrap(),
                        MethodHandles.lookup(),
                        "makeConcatWithConstants",
                        Linkage.stringToStringType(),
                        "\u0001 is not an enum"
                ), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(declarationText);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    public static EnumType of(TagDeclaration decl) {
        return new EnumType(decl, Qualifiers.NONE);
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        return new EnumType(declaration, newQualifiers);
    }

    @Override
    public boolean isInteger() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return declaration.isComplete();
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        if (other instanceof EnumType e) return e.declaration == declaration &&
                e.qualifiers.equals(qualifiers);
        return declaration.isComplete() &&
                other.qualifiers().equals(qualifiers) &&
                other.unqualified().isCompatibleWith(declaration.underlyingType().unqualified());
    }

    @Override
    public String toString() {
        return spelling();
    }

    @Override
    public final int hashCode() {
        return recordHashCode(this);
    }

    @Override
    public final boolean equals(Object o) {
        return recordEquals(this, o);
    }

    public TagDeclaration declaration() {
        return declaration;
    }

    @Override
    public Qualifiers qualifiers() {
        return qualifiers;
    }

    private static int recordHashCode(EnumType value) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(
                        Linkage.recordBootstrap(),
                        MethodHandles.lookup(),
                        "hashCode",
                        Linkage.recordHashCodeType(),
                        EnumType.class,
                        "declaration;qualifiers"
                ), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean recordEquals(EnumType value, Object other) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(
                        Linkage.recordBootstrap(),
                        MethodHandles.lookup(),
                        "equals",
                        Linkage.recordEqualsType(),
                        EnumType.class,
                        "declaration;qualifiers"
                ), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handles; a linkage failure is cached and rethrown on every use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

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
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            var error = (LinkageError) new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static MethodType stringToStringType() {
            return MethodType.methodType(String.class, String.class);
        }

        static MethodHandle concatBootstrap() {
            Linkage linked = cells.get(1);
            if (linked == null) {
                try {
                    linked = keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = keep(1, null, failure(error));
                } catch (LinkageError error) {
                    linked = keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        static MethodType concatBootstrapType() {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class);
        }

        static MethodType recordBootstrapType() {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
        }

        static MethodHandle recordBootstrap() {
            Linkage linked = cells.get(3);
            if (linked == null) {
                try {
                    linked = keep(3, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = keep(3, null, failure(error));
                } catch (LinkageError error) {
                    linked = keep(3, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        static MethodType recordHashCodeType() {
            return MethodType.methodType(int.class, EnumType.class);
        }

        static MethodType recordEqualsType() {
            return MethodType.methodType(boolean.class, EnumType.class, Object.class);
        }
    }
}
