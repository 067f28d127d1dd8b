/*
 * Describes a unit of work that is advanced by calls to run with a cycle budget and an
 * ExecutionContext, and that is told through complete when a WorldCommand has finished. The
 * default hooks do nothing or return false, zero or an empty string, so an implementer overrides
 * only what it tracks. ActionResult carries the finished command, its outcome and its tick, and
 * gets record-style toString, hashCode and equals from call sites that are linked on first use
 * through RuntimeCompat.recordBootstrap and cached in the CallSiteLink slots 0 to 3.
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
import telretra.content.world.WorldCommand;

public interface ExecutionUnit {
    ExecutionStatus run(long cycleBudget, ExecutionContext context);

    /**
     * Calls run with a budget of 1 whatever cycleBudget is passed, so the argument matters only
     * where an implementer overrides this method.
     */
    default ExecutionStatus step(long cycleBudget, ExecutionContext context) {
        return this.run(1, context);
    }

    void complete(ActionResult result);

    /**
     * Does nothing by default, so an implementer that does not override it ignores the cooling
     * period.
     */
    default void overheated(int coolingTicks) {
    }

    default boolean awaitingInput() {
        return false;
    }

    default boolean debugStopped() {
        return false;
    }

    default long peakMemoryBytes() {
        return 0;
    }

    default long cycles() {
        return 0;
    }

    default String forwardedConsole() {
        return "";
    }

    /**
     * The component names match the field order and the semicolon-separated name list handed to
     * the bootstrap by each linking method below.
     */
    @RecordInfo({"action", "succeeded", "completedAtTick"})
    final class ActionResult {
        private final WorldCommand action;
        private final boolean succeeded;
        private final long completedAtTick;

        public ActionResult(WorldCommand action, boolean succeeded, long completedAtTick) {
            this.action = action;
            this.succeeded = succeeded;
            this.completedAtTick = completedAtTick;
        }

        @Override
        public final String toString() {
            // Goes through toStringSite, which links once and then reuses the cached call site for
            // every instance.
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

        public WorldCommand action() {
            return this.action;
        }

        public boolean succeeded() {
            return this.succeeded;
        }

        public long completedAtTick() {
            return this.completedAtTick;
        }

        private static String toStringSite(final ActionResult result) {
            // Slot 0 holds the toString call site. A null slot means no thread has linked it yet,
            // so several threads may link at once and keep stores only the first result.
            var cell = CallSiteLink.cells.get(0);
            if (cell == null) {
                try {
                    // Asks the bootstrap for a site named toString of type (ActionResult)String,
                    // passing the class and the component names; site rejects a result whose
                    // target type differs from toStringType.
                    final var site = CallSiteLink.site(
                        recordBootstrap(),
                        MethodHandles.lookup(),
                        "toString",
                        toStringType(),
                        ActionResult.class, "action;succeeded;completedAtTick"
                    );
                    cell = CallSiteLink.keep(0, site, null);
                } catch (final LinkageError error) {
                    // A failure, including one thrown from recordBootstrap, is cached as well, so
                    // every later call rethrows the same LinkageError from get instead of
                    // retrying.
                    cell = CallSiteLink.keep(0, null, error);
                }
            }

            try {
                // invokeExact needs the exact call-site type, hence the String cast and the
                // ActionResult argument; cell.get throws the cached error if linking failed.
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(result);
            } catch (final Throwable caught) {
                // pass never returns, so this throw only satisfies the compiler; the caught
                // throwable escapes unchanged.
                throw CallSiteLink.pass(caught);
            }
        }

        private static MethodHandle recordBootstrap() {
            // Slot 1 caches the bootstrap handle shared by toString, hashCode and equals.
            var cell = CallSiteLink.cells.get(1);
            if (cell == null) {
                try {
                    cell = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (final ReflectiveOperationException error) {
                    // failure turns the reflective exception into a LinkageError; for example,
                    // NoSuchMethodException becomes NoSuchMethodError with the cause kept.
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
            return MethodType.methodType(String.class, ActionResult.class);
        }

        private static int hashCodeSite(final ActionResult result) {
            // Slot 2 caches the hashCode site, linked the same way as toString but with type
            // (ActionResult)int.
            var cell = CallSiteLink.cells.get(2);
            if (cell == null) {
                try {
                    final var site = CallSiteLink.site(
                        recordBootstrap(),
                        MethodHandles.lookup(),
                        "hashCode",
                        hashCodeType(),
                        ActionResult.class, "action;succeeded;completedAtTick"
                    );
                    cell = CallSiteLink.keep(2, site, null);
                } catch (final LinkageError error) {
                    cell = CallSiteLink.keep(2, null, error);
                }
            }

            try {
                return (int) ((CallSite) cell.get()).getTarget().invokeExact(result);
            } catch (final Throwable caught) {
                throw CallSiteLink.pass(caught);
            }
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, ActionResult.class);
        }

        private static boolean equalsSite(final ActionResult result, final Object target) {
            // Slot 3 caches the equals site with type (ActionResult,Object)boolean, so any target
            // value is passed straight to the linked target.
            var cell = CallSiteLink.cells.get(3);
            if (cell == null) {
                try {
                    final var site = CallSiteLink.site(
                        recordBootstrap(),
                        MethodHandles.lookup(),
                        "equals",
                        equalsType(),
                        ActionResult.class, "action;succeeded;completedAtTick"
                    );
                    cell = CallSiteLink.keep(3, site, null);
                } catch (final LinkageError error) {
                    cell = CallSiteLink.keep(3, null, error);
                }
            }

            try {
                return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(result, target);
            } catch (final Throwable caught) {
                throw CallSiteLink.pass(caught);
            }
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, ActionResult.class, Object.class);
        }
    }

    // Caches linked call sites (or the linkage error) per slot, first writer wins.
    final class CallSiteLink {
        /**
         * Slots used by ActionResult: 0 toString, 1 bootstrap handle, 2 hashCode, 3 equals.
         * Because the array is static, each slot is filled at most once while the class is loaded.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet installs only into an empty slot, and reading the slot again returns
            // the winner, so racing callers all end up with the same site or error.
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every call, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final var site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                final var linked = (java.lang.invoke.CallSite) site;
                // args[2] is the requested MethodType; the target must have exactly that type, or
                // linking fails.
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
                // The identity handle for the class in args[2] converts the bootstrap's result to
                // that type, or fails.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned as it is rather than wrapped
            // again.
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
            // The cause is the reflective exception's own cause when there is one, and otherwise
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable propagates without being wrapped.
            throw (T) thrown;
        }
    }
}
