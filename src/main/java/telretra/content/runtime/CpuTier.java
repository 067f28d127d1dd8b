package telretra.content.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;

public enum CpuTier {
    T1(1, 200L),
    T2(2, 500L),
    T3(3, 2000L),
    T4(4, 10000L),
    T5(5, 50000L);

    private static final List<CpuTier> VALUES = RuntimeCompat.listOf(values());

    private final int level;
    private final long cyclesPerTick;

    CpuTier(int level, long cyclesPerTick) {
        this.level = level;
        this.cyclesPerTick = cyclesPerTick;
    }

    public static CpuTier of(int level) {
        if (level < 1 || level > VALUES.size()) {
            throw new IllegalArgumentException(invalidLevelMessage(level));
        }
        return VALUES.get(level - 1);
    }

    public int level() {
        return level;
    }

    public long cyclesPerTick() {
        return cyclesPerTick;
    }

    // Builds the message through a string concatenation call site that is linked once and cached.
    private static String invalidLevelMessage(final int level) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", messageType(),
                        "CPU tier must be 1 to 5, got \u0001"), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(level);
        } catch (final Throwable rethrow) {
            throw Linkage.pass(rethrow);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType messageType() {
        final Class<?>[] parameters = {int.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds each linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        static LinkageError failure(final ReflectiveOperationException reflectionFailure) {
            if (reflectionFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectionFailure.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(reflectionFailure.getMessage());
            if (reflectionFailure instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflectionFailure.getMessage());
            }
            if (reflectionFailure instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflectionFailure.getMessage());
            }
            if (reflectionFailure instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflectionFailure.getMessage());
            }
            failure.initCause(reflectionFailure.getCause() == null ? reflectionFailure : reflectionFailure.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }

    }

}
