/*
 * Judges one mission run as it progresses. The observe methods are called during the run and
 * append to one shared list of safety violations. evaluate combines that list, the automaton's
 * state and the tick count with an ObjectiveEngine report into an Outcome. The live variant is
 * fixed at construction, and forbidden region names are resolved against the arena once. Outcome
 * is an immutable verdict and report pair; withCases and withHiddenVariants return new Outcomes
 * that can only move a verdict toward FAILURE, never toward SUCCESS.
 */
package telretra.common.mission;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.BlockPos;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;

/**
 * Everything needed to evaluate one mission run: safety violations, objectives and the resulting verdict.
 */
public final class MissionRun {

    /**
     * evaluate returns RUNNING only when none of its end conditions hold.
     */
    public enum Verdict { RUNNING, SUCCESS, FAILURE, MAX_TICKS }

    /** A running verdict plus the report as it currently stands. */
    @RecordInfo({"verdict", "report"})
    public static final class Outcome {
        private final Verdict verdict;
        private final MissionReport report;

        public Outcome(Verdict verdict, MissionReport report) {
            this.verdict = verdict;
            this.report = report;
        }

        /** Fold in case results gathered outside the live run; a SUCCESS whose cases fail becomes a FAILURE. */
        public Outcome withCases(Mission mission, List<RunStatistics.CaseResult> cases) {
            // Only merged.succeeded() is consulted afterwards to decide whether the verdict
            // changes.
            var merged = ObjectiveEngine.withCases(mission, report, cases);
            // Only SUCCESS can change: RUNNING with failing cases stays RUNNING, SUCCESS with
            // failing cases becomes FAILURE, and FAILURE or MAX_TICKS are kept.
            var verdict = this.verdict == Verdict.SUCCESS && !merged.succeeded()
                ? Verdict.FAILURE : this.verdict;
            return new Outcome(verdict, merged);
        }

        /** Fold the hidden-variant verdicts in. Any hidden failure turns the verdict into a FAILURE. */
        public Outcome withHiddenVariants(List<MissionReport.VariantVerdict> hiddenOutcomes) {
            // allMatch is true on an empty list, so with no hidden variants the verdict and the
            // succeeded flag are left unchanged.
            var allPassed = hiddenOutcomes.stream().allMatch(MissionReport.VariantVerdict::succeeded);
            var variants = new ArrayList<>(report.variants());
            // Hidden verdicts follow the report's own variants in the merged list, in the order
            // given.
            variants.addAll(hiddenOutcomes);
            var merged = new MissionReport(report.mission(), report.objectives(),
                report.stars(), report.statistics(),
                report.succeeded() && allPassed, variants);
            // Unlike withCases, a hidden failure overrides any verdict, including RUNNING and
            // MAX_TICKS.
            return new Outcome(allPassed ? verdict : Verdict.FAILURE, merged);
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

        public Verdict verdict() { return verdict; }

        public MissionReport report() { return report; }

        // toString, hashCode and equals are linked through RuntimeCompat.recordBootstrap on first use.
        private static String toStringSite(Outcome self) {
            // Cell 0 is toString, 1 the bootstrap handle, 2 hashCode and 3 equals; null means not
            // yet linked.
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0,
                            Linkage.site(bootstrap(), MethodHandles.lookup(), "toString", toStringType(), Outcome.class,
                            "verdict;report"), null);
                } catch (LinkageError error) {
                    // Storing the failure means later toString calls rethrow it instead of
                    // retrying the link.
                    linked = Linkage.keep(0, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
            } catch (Throwable thrown) {
                // The target's throwable leaves unwrapped, even if it is checked.
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle bootstrap() {
            // One handle, looked up once and shared by the three sites.
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    // Reflective exceptions become the matching LinkageError so they can be stored
                    // and rethrown.
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Outcome.class};
            return MethodType.methodType(String.class, parameters);
        }

        private static int hashCodeSite(Outcome self) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2,
                            Linkage.site(bootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), Outcome.class,
                            "verdict;report"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                // invokeExact demands the exact type (Outcome)int, which site verified at link
                // time.
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Outcome.class};
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean equalsSite(Outcome self, Object other) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3,
                            Linkage.site(bootstrap(), MethodHandles.lookup(), "equals", equalsType(), Outcome.class,
                            "verdict;report"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                // Passes both arguments; the target was checked to have type (Outcome,
                // Object)boolean.
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Outcome.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    private final Mission mission;
    /**
     * Chosen once by liveVariant; every evaluate call uses it.
     */
    private final Mission.Variant variant;
    /**
     * Also asked for protected-region changes by observeProtected.
     */
    private final ObjectiveEngine engine;
    private final Region bounds;
    /**
     * Holds only names the arena actually defines; other names are dropped, so they can never be
     * violated.
     */
    private final List<Map.Entry<String, Region>> forbidden;
    private final int sourceLines;
    private final Set<String> usedFeatures;
    /**
     * Shared by all three observe methods, in insertion order. A region name counts as new only
     * when no earlier entry of any kind carries it, and any entry at all makes evaluate return
     * FAILURE.
     */
    private final List<RunStatistics.SafetyViolation> violations = new ArrayList<>();

    public MissionRun(Mission mission, Arena arena, TargetResolver resolver, int sourceLines, Set<String> usedFeatures) {
        this.mission = mission;
        this.variant = liveVariant(mission);
        this.engine = new ObjectiveEngine(mission, arena, resolver);
        this.bounds = arena.bounds();
        // Each name is paired with arena.region's Optional, names whose Optional is empty are
        // filtered out, and the rest are unwrapped, keeping the constraint order.
        this.forbidden = RuntimeCompat.streamToList(mission.constraints().forbiddenRegions().stream()
            .map(name -> RuntimeCompat.mapEntry(name, arena.region(name)))
            .filter(e -> e.getValue().isPresent())
            .map(e -> RuntimeCompat.mapEntry(e.getKey(), RuntimeCompat.optionalOrElseThrow(e.getValue()))));
        this.sourceLines = sourceLines;
        this.usedFeatures = RuntimeCompat.setCopyOf(usedFeatures);
    }

    /** Record an entity's position this tick; returns the names of any forbidden regions newly entered. */
    public List<String> observe(long ticks, long actor, BlockPos pos) {
        var entered = new ArrayList<String>();
        for (var entry : forbidden) {
            // A position inside several forbidden regions is recorded against each of them.
            if (!entry.getValue().contains(pos)) continue;
            var region = entry.getKey();
            // The name is reported only the first time, but a violation is appended on every call,
            // so a position held for three ticks adds three entries.
            if (violations.stream().noneMatch(violation -> violation.region().equals(region))) entered.add(region);
            // ticks - 1 stamps the violation with the index of the last completed tick; for
            // example, ticks 5 is stored as 4.
            violations.add(new RunStatistics.SafetyViolation(ticks - 1L, actor, region));
        }
        return entered;
    }

    /**
     * Record protected-region violations in the given snapshot.
     *
     * @param ticks    completed ticks
     * @param actor    acting entity
     * @param snapshot world snapshot to check the protected regions against
     * @return names of newly violated regions
     */
    public List<String> observeProtected(long ticks, long actor, WorldSnapshot snapshot) {
        // The engine decides which protected regions differ in the snapshot; this method only
        // records them.
        var changed = engine.protectedChanges(snapshot);
        var newViolations = new ArrayList<String>();
        for (var region : changed) {
            // Same rule as observe: reported by name once, appended every time.
            if (violations.stream().noneMatch(violation -> violation.region().equals(region))) newViolations.add(region);
            violations.add(new RunStatistics.SafetyViolation(ticks - 1L, actor, region));
        }
        return newViolations;
    }

    /** Record a placement outside the arena bounds as an "area" violation; returns "area" the first time. */
    public Optional<String> observePlacement(long ticks, long actor, BlockPos pos) {
        // A placement inside the arena bounds is not a violation.
        if (bounds.contains(pos)) return Optional.empty();
        // Checked before the add, so the first out-of-bounds placement reports "area" and later
        // ones return empty while still being recorded.
        var changed = violations.stream().noneMatch(violation -> violation.region().equals("area"));
        violations.add(new RunStatistics.SafetyViolation(ticks - 1L, actor, "area"));
        return changed ? Optional.of("area") : Optional.empty();
    }

    public List<RunStatistics.SafetyViolation> violations() { return RuntimeCompat.listCopyOf(violations); }

    public boolean hasViolations() { return !violations.isEmpty(); }

    public Optional<String> firstViolationRegion() {
        // The earliest recorded violation, whichever observe method added it.
        return violations.isEmpty() ? Optional.empty() : Optional.of(violations.get(0).region());
    }

    /** The variant a live run executes under: the first revealed one, or the implicit default. */
    public static Mission.Variant liveVariant(Mission mission) {
        // Variants are scanned in declaration order; if there are none, or all are hidden, DEFAULT
        // is used.
        return mission.variants().stream().filter(v -> !v.hidden()).findFirst().orElse(Mission.Variant.DEFAULT);
    }

    /** Evaluate the world as it currently stands, with no memory peak recorded. */
    public Outcome evaluate(WorldSnapshot snapshot, long cycles, long ticks, AutomatonState status, String output) {
        // memoryBytes is passed as 0.
        return evaluate(snapshot, cycles, 0L, ticks, status, output);
    }

    public Outcome evaluate(WorldSnapshot snapshot, long cycles, long memoryBytes, long ticks, AutomatonState status, String output) {
        // A FAULTED automaton counts as 1 in the statistics and any other state as 0; output is
        // wrapped as a single-element list.
        var statistics = new RunStatistics(cycles, memoryBytes, ticks,
            status == AutomatonState.FAULTED ? 1 : 0,
            sourceLines, usedFeatures, violations, RuntimeCompat.listOf(output));
        var report = engine.evaluate(snapshot, statistics, variant);
        // Conditions are checked from top to bottom and the first match wins. Any violation fails
        // the run even when the objectives are complete, and completion beats a terminal state or
        // the tick limit. For example, ticks 1200 with maxTicks 1200, no violations, incomplete
        // objectives and a non-terminal state give MAX_TICKS.
        var verdict = !violations.isEmpty() ? Verdict.FAILURE
            // Objectives complete with only the cases outstanding count as SUCCESS; the cases are folded in later.
            : ObjectiveEngine.completeButCases(mission, report) ? Verdict.SUCCESS
            : status.isTerminal() ? Verdict.FAILURE
            : ticks >= mission.constraints().maxTicks() ? Verdict.MAX_TICKS
            : Verdict.RUNNING;
        return new Outcome(verdict, report);
    }

    /** Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage {
        /**
         * Static, so each cell is linked once for every Outcome, not once per instance.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored Linkage is kept, so threads linking at the same time all use
            // the same one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The cached error is thrown itself, not wrapped.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name, the requested type, the owner class and
                // the semicolon-separated field names; arguments[2] is the type the target must
                // equal.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // These runtime exceptions are wrapped in BootstrapMethodError by the catch
                    // below.
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unwrapped, so callers catching LinkageError see them.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in arguments[2] converts the bootstrap's result to that
                // type, so a mismatch throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                // A LinkageError cause is returned as is.
                return (LinkageError) thrown.getCause();
            }
            // Any other reflective exception defaults to IncompatibleClassChangeError;
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
            // IllegalAccessError, NoSuchMethodError and NoSuchFieldError with the same message.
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
            // The cause is the original exception's cause if it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased, so any Throwable, checked ones included, leaves unchanged; the
            // RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
