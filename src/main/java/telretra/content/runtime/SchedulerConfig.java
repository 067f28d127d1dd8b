/*
 * Holds a scheduler budget policy and a watchdog threshold in ticks as final fields, with the
 * threshold checked in the constructor; defaults pairs an unlimited policy with 100 ticks.
 * toString, hashCode and equals each link a call site from RuntimeCompat.recordBootstrap on first
 * use, passing the class and the names budgetPolicy and watchdogTicks, then cache it. The private
 * nested CallSiteLink has its own four static cells, separate from ActionResult's.
 */
package telretra.content.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Component names match the field order and the name string given to the bootstrap.
 */
@RecordInfo({"budgetPolicy", "watchdogTicks"})
public final class SchedulerConfig {
    private final BudgetPolicy budgetPolicy;
    private final int watchdogTicks;

    public SchedulerConfig(final BudgetPolicy budgetPolicy, final int watchdogTicks) {
        // Zero is accepted and only negative values are rejected; budgetPolicy is stored without a
        // null check.
        if (watchdogTicks < 0) {
            throw new IllegalArgumentException("Watchdog threshold must not be negative");
        }

        this.budgetPolicy = budgetPolicy;
        this.watchdogTicks = watchdogTicks;
    }

    public static SchedulerConfig defaults() {
        return new SchedulerConfig(BudgetPolicy.unlimited(), 100);
    }

    @Override
    public final String toString() {
        return toStringSite(this);
    }

    @Override
    public final int hashCode() {
        return hashCodeSite(this);
    }

    @Override
    public final boolean equals(final Object target) {
        return equalsSite(this, target);
    }

    public BudgetPolicy budgetPolicy() {
        return this.budgetPolicy;
    }

    public int watchdogTicks() {
        return this.watchdogTicks;
    }

    private static String toStringSite(final SchedulerConfig config) {
        // Slot 0 holds the toString site. Linking runs only while the slot is empty, and keep
        // stores the first result when callers race.
        var cell = CallSiteLink.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap gets the lookup, the name, type (SchedulerConfig)String, the class
                // and the names joined by ';'.
                final var site = CallSiteLink.site(
                    recordBootstrap(),
                    MethodHandles.lookup(),
                    "toString",
                    toStringType(),
                    SchedulerConfig.class, "budgetPolicy;watchdogTicks"
                );
                cell = CallSiteLink.keep(0, site, null);
            } catch (final LinkageError error) {
                // A failure is cached permanently, so later calls rethrow it instead of relinking.
                cell = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(config);
        } catch (final Throwable caught) {
            throw CallSiteLink.pass(caught);
        }
    }

    private static MethodHandle recordBootstrap() {
        // Slot 1 holds the bootstrap handle shared by the three linking methods. A lookup error
        // cached here is also caught by the calling method and stored in that method's slot.
        var cell = CallSiteLink.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                // The reflective exception is turned into the matching LinkageError subclass, such
                // as IllegalAccessException into IllegalAccessError.
                cell = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (final LinkageError error) {
                cell = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
            CallSite.class,
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            Object[].class
        );
    }

    private static MethodType toStringType() {
        return MethodType.methodType(String.class, SchedulerConfig.class);
    }

    private static int hashCodeSite(final SchedulerConfig config) {
        // Slot 2 holds the hashCode site, linked like toString but with type (SchedulerConfig)int.
        var cell = CallSiteLink.cells.get(2);
        if (cell == null) {
            try {
                final var site = CallSiteLink.site(
                    recordBootstrap(),
                    MethodHandles.lookup(),
                    "hashCode",
                    hashCodeType(),
                    SchedulerConfig.class, "budgetPolicy;watchdogTicks"
                );
                cell = CallSiteLink.keep(2, site, null);
            } catch (final LinkageError error) {
                cell = CallSiteLink.keep(2, null, error);
            }
        }

        try {
            // The int cast must match the linked type exactly for invokeExact to accept the call.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(config);
        } catch (final Throwable caught) {
            throw CallSiteLink.pass(caught);
        }
    }

    private static MethodType hashCodeType() {
        return MethodType.methodType(int.class, SchedulerConfig.class);
    }

    private static boolean equalsSite(final SchedulerConfig config, final Object target) {
        // Slot 3 holds the equals site with type (SchedulerConfig,Object)boolean.
        var cell = CallSiteLink.cells.get(3);
        if (cell == null) {
            try {
                final var site = CallSiteLink.site(
                    recordBootstrap(),
                    MethodHandles.lookup(),
                    "equals",
                    equalsType(),
                    SchedulerConfig.class, "budgetPolicy;watchdogTicks"
                );
                cell = CallSiteLink.keep(3, site, null);
            } catch (final LinkageError error) {
                cell = CallSiteLink.keep(3, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(config, target);
        } catch (final Throwable caught) {
            throw CallSiteLink.pass(caught);
        }
    }

    private static MethodType equalsType() {
        return MethodType.methodType(boolean.class, SchedulerConfig.class, Object.class);
    }

    // Caches linked call sites (or the linkage error) per slot, first writer wins.
    private static final class CallSiteLink {
        /**
         * Indexed 0 toString, 1 bootstrap, 2 hashCode, 3 equals.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(final int cell, final Object value, final LinkageError error) {
            // Only an empty slot is written, so the value read back is whichever caller stored
            // first.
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
                // args[2] is the requested type; a site whose target type differs is rejected.
                if (!linked.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable caught) {
                // Non-Error throwables become BootstrapMethodError, so the callers' LinkageError
                // catch covers them.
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
            // A LinkageError cause is returned directly.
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
            // The erased cast lets checked exceptions escape undeclared.
            throw (T) thrown;
        }
    }
}
