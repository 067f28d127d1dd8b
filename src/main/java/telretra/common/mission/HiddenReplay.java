/*
 * Carries a live mission outcome while a background task re-judges the mission's cases and hidden
 * variants, and merges the two once that task finishes. start submits the replay callable to an
 * executor and keeps its Future. Callers then call poll repeatedly: it stays empty until the
 * Future completes normally or with an exception, and cancel abandons the task. A replay that
 * throws is turned into an all-failed Result, so the merge still happens. Result's toString,
 * hashCode and equals are built on first call from a CallSite obtained through
 * RuntimeCompat.recordBootstrap and cached in Linkage cells shared by every Result.
 */
package telretra.common.mission;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.common.TelretraMod;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;
import telretra.content.objective.RunStatistics;
import telretra.content.sim.MissionRunner;

/**
 * The deferred second pass for a hidden-graded mission.
 *
 * <p>A live run evaluates under whichever variant the mission reveals; the hidden variants and the
 * cases are replayed on a background thread, and the outcome is folded into the live one when it lands.
 */
final class HiddenReplay {
    /**
     * Needed to build failed case results when the replay throws.
     */
    private final Mission mission;
    /**
     * Never replaced, so every successful poll folds into this same outcome rather than into an
     * earlier poll's result.
     */
    private final MissionRun.Outcome live;
    /**
     * Used only to produce one failing verdict per hidden variant when the replay throws.
     */
    private final List<Mission.Variant> hidden;
    /**
     * Completed by the worker; its state alone decides what poll returns.
     */
    private final Future<Result> result;

    /**
     * What the replay learned: the re-judged cases and the verdicts for the hidden variants.
     */
    @RecordInfo({"cases", "verdicts"})
    static final class Result {
        private final List<RunStatistics.CaseResult> cases;
        private final List<MissionReport.VariantVerdict> verdicts;

        /** @param cases    re-judged case results
         * @param verdicts verdicts for the hidden variants
         */
        Result(List<RunStatistics.CaseResult> cases,
               List<MissionReport.VariantVerdict> verdicts) {
            cases = RuntimeCompat.listCopyOf(cases);
            verdicts = RuntimeCompat.listCopyOf(verdicts);
            this.cases = cases;
            this.verdicts = verdicts;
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
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public List<RunStatistics.CaseResult> cases() { return cases; }

        public List<MissionReport.VariantVerdict> verdicts() { return verdicts; }

        // toString, hashCode and equals are linked through RuntimeCompat.recordBootstrap on first use.
        private static String toStringSite(Result self) {
            // Cell 0 holds the toString call site, cell 1 the bootstrap handle, cell 2 hashCode
            // and cell 3 equals; a null cell means nothing has been linked yet.
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    // After the bootstrap handle come the lookup, the method name, the requested
                    // type, the owning class and the field names separated by semicolons.
                    linked = Linkage.keep(0,
                            Linkage.site(bootstrap(), MethodHandles.lookup(), "toString", toStringType(), Result.class,
                            "cases;verdicts"), null);
                } catch (LinkageError error) {
                    // Storing the failure means later toString calls rethrow it instead of
                    // retrying the link.
                    linked = Linkage.keep(0, null, error);
                }
            }
            try {
                // invokeExact needs the target's type to be exactly (Result)String, which site
                // checked against toStringType when linking.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
            } catch (Throwable thrown) {
                // Whatever the target throws, checked or not, leaves unwrapped.
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle bootstrap() {
            // Looked up once and shared by all three sites; if the lookup fails, this call and
            // every later one throw the stored error.
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    // A reflective exception is turned into the matching LinkageError so it fits
                    // the Linkage error field.
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            // The usual bootstrap shape: lookup, name, requested type, then the extra static
            // arguments as an array.
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Result.class};
            return MethodType.methodType(String.class, parameters);
        }

        private static int hashCodeSite(Result self) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2,
                            Linkage.site(bootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), Result.class,
                            "cases;verdicts"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                // As with toString, a cached link failure makes every hashCode call rethrow it.
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Result.class};
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean equalsSite(Result self, Object other) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3,
                            Linkage.site(bootstrap(), MethodHandles.lookup(), "equals", equalsType(), Result.class,
                            "cases;verdicts"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                // Takes two arguments, so the linked target must have type (Result,
                // Object)boolean.
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Result.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    HiddenReplay(Mission mission, MissionRun.Outcome live, List<Mission.Variant> hidden, Future<Result> result) {
        this.mission = mission;
        this.live = live;
        this.hidden = RuntimeCompat.listCopyOf(hidden);
        this.result = result;
    }

    static HiddenReplay start(ExecutorService worker, Mission mission, MissionRun.Outcome live, List<Mission.Variant> hidden, Callable<Result> replay) {
        // The Future comes from submit before the HiddenReplay exists, so the replay may already
        // be running or finished when the caller gets it.
        return new HiddenReplay(mission, live, hidden, worker.submit(replay));
    }

    /** The finished replay folded into the live outcome, once it lands - empty while it is running. */
    Optional<MissionRun.Outcome> poll() {
        // A cancelled Future also reports isDone, and get would then throw CancellationException,
        // so cancellation is treated as never landing and poll stays empty for good.
        if (!result.isDone() || result.isCancelled()) return Optional.empty();
        try {
            // get does not block here because isDone was checked first.
            return Optional.of(fold(result.get()));
        } catch (ExecutionException failed) {
            // There is no verdict to fall back on: every case and hidden variant counts as failed,
            // so "nothing reran" never reads as a pass.
            TelretraMod.LOGGER.warn("Mission {}: hidden replay failed, every case and hidden variant counted as failed", live.report().mission(), failed.getCause());
            // The synthesized Result goes through the same fold as a real one, so its failed cases
            // and failing hidden verdicts turn a SUCCESS into a FAILURE.
            return Optional.of(fold(new Result(MissionRunner.failedCases(mission, "not run (the replay failed)"), RuntimeCompat.streamToList(hidden.stream().map(variant -> new MissionReport.VariantVerdict(variant.id(), true, false))))));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the calling thread and reports the replay as not yet
            // landed.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    private MissionRun.Outcome fold(Result replayed) {
        // Cases are folded first, then hidden verdicts; either step can turn SUCCESS into FAILURE,
        // and the second appends the hidden verdicts after the live report's own variants.
        return live.withCases(mission, replayed.cases()).withHiddenVariants(replayed.verdicts());
    }

    /** Abandon the replay. */
    void cancel() {
        // true interrupts the worker thread if the replay is running; afterwards poll always
        // returns empty.
        result.cancel(true);
    }

    /** Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage {
        /**
         * Static, so each of the four cells is linked once for the class, not once per instance.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored, so threads linking at the same
            // time all use the winner's, and a later failure cannot overwrite an earlier success.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The stored error is thrown itself, not wrapped.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the requested MethodType, which the resulting target must equal
                // exactly.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // A non-CallSite result or a type mismatch is thrown here as a runtime
                    // exception and then wrapped in a BootstrapMethodError by the catch below.
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, BootstrapMethodError and other LinkageErrors included, pass through
                // unwrapped so callers can catch LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, otherwise
                // BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in arguments[2] converts the bootstrap's result to that
                // type, so a value of the wrong type throws ClassCastException, which is wrapped
                // below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already raised during resolution is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Default for any other reflective exception; for example a NoSuchMethodException with
            // message "m" becomes a NoSuchMethodError("m").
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
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased, so any Throwable, checked ones too, leaves as is; the declared
            // RuntimeException return only lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
