package telretra.content.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;

public enum RamTier {
    T1(1, 16 * 1024),
    T2(2, 64 * 1024),
    T3(3, 256 * 1024),
    T4(4, 2048 * 1024),
    T5(5, 16 * 1024 * 1024);

    private static final List<RamTier> VALUES = RuntimeCompat.listOf(RamTier.values());

    private final int level;
    private final long bytes;

    RamTier(final int level, final long bytes) {
        this.level = level;
        this.bytes = bytes;
    }

    public static RamTier of(final int level) {
        if (level < 1 || level > VALUES.size()) {
            throw new IllegalArgumentException(levelErrorMessage(level));
        }
        return VALUES.get(level - 1);
    }

    public static RamTier atLeastKib(final long kib) {
        for (final var tier : VALUES) {
            if (tier.bytes >= kib * 1024) {
                return tier;
            }
        }
        return T5;
    }

    public int level() {
        return this.level;
    }

    public long bytes() {
        return this.bytes;
    }

    // Caches linked call sites (or the linkage error) per slot, first writer wins.
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final var site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final var linked = (CallSite) site;
                if (!linked.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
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

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static final class ConcatLink {
        private ConcatLink() {
        }

        private static MethodHandle bootstrap() {
            var cell = CallSiteLink.cells.get(1);
            if (cell != null) {
                return (MethodHandle) cell.get();
            }

            try {
                cell = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                cell = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (final LinkageError error) {
                cell = CallSiteLink.keep(1, null, error);
            }

            return (MethodHandle) cell.get();
        }

        private static MethodType bootstrapType() {
            return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class,
                Object[].class
            );
        }

        private static MethodType messageType() {
            return MethodType.methodType(String.class, int.class);
        }
    }

    private static String levelErrorMessage(final int level) {
        var cell = CallSiteLink.cells.get(0);
        if (cell == null) {
            try {
                final var site = CallSiteLink.site(
                    ConcatLink.bootstrap(),
                    MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    ConcatLink.messageType(),
                    "RAM tier must be 1 to 5, got \u0001"
                );
                cell = CallSiteLink.keep(0, site, null);
            } catch (final LinkageError error) {
                cell = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(level);
        } catch (final Throwable caught) {
            throw CallSiteLink.pass(caught);
        }
    }
}
