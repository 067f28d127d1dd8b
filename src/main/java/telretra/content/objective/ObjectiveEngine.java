package telretra.content.objective;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.StarCondition;
import telretra.content.world.BlockPattern;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;

/**
 * Turns one run's statistics and the final world into a {@link MissionReport}: each
 * objective is Satisfied, Failed or Pending, stars are earned, and a mission whose
 * objectives are met but whose safety was violated is never complete.
 *
 * <p>All reasoning about the player's code happens in {@link RunStatistics}; this
 * class applies the mission's thresholds to numbers.
 */
public final class ObjectiveEngine {

    private final Mission mission;
    private final Arena arena;
    private final TargetResolver targets;
    /** protected regions that actually exist in the arena; their blocks are compared
     *  against the arena's embedded layout. */
    private final List<Map.Entry<String, Region>> protectedRegions;
    private final @Nullable BlockPattern initial;

    public ObjectiveEngine(Mission mission, Arena arena, TargetResolver targets) {
        this.mission = mission;
        this.arena = arena;
        this.targets = targets;
        this.protectedRegions = RuntimeCompat.streamToList(mission.constraints().protectedRegions().stream()
                .map(name -> RuntimeCompat.mapEntry(name, arena.region(name)))
                .filter(entry -> entry.getValue().isPresent())
                .map(entry -> RuntimeCompat.mapEntry(entry.getKey(), RuntimeCompat.optionalOrElseThrow(entry.getValue()))));
        this.initial = protectedRegions.isEmpty() ? null
                : arena.embeddedLayout().map(Arena.Layout::pattern).orElse(null);
    }

    public MissionReport evaluate(WorldSnapshot snapshot, RunStatistics statistics) {
        return evaluate(snapshot, statistics, Mission.Variant.DEFAULT);
    }

    /** A report for one variant, carrying a {@link MissionReport.VariantVerdict} that tells
     *  whether the run is complete apart from its function tests. */
    public MissionReport evaluate(WorldSnapshot snapshot, RunStatistics statistics, Mission.Variant variant) {
        List<MissionReport.ObjectiveOutcome> outcomes = new ArrayList<>();
        for (int i = 0; i < mission.objectives().size(); i++) {
            outcomes.add(evaluate(i, mission.objectives().get(i), snapshot, statistics, variant));
        }

        boolean safe = statistics.safetyViolations().isEmpty();
        boolean inTime = statistics.ticks() <= mission.constraints().maxTicks();
        boolean complete = safe && inTime
                && outcomes.stream().allMatch(o -> o.state().isSatisfied());

        List<MissionReport.StarOutcome> stars = new ArrayList<>();
        for (Mission.Star star : mission.stars()) {
            stars.add(new MissionReport.StarOutcome(star.id(), holds(star.condition(), complete, statistics)));
        }

        MissionReport report = new MissionReport(mission.id(), outcomes, stars, statistics, complete);
        MissionReport.VariantVerdict verdict = new MissionReport.VariantVerdict(variant.id(), variant.hidden(),
                completeButCases(mission, report));
        return report.withVariants(RuntimeCompat.listOf(verdict));
    }

    /** Names of the protected regions whose blocks differ from the arena's embedded layout. */
    public List<String> protectedChanges(WorldSnapshot snapshot) {
        BlockPattern pristine = initial;
        if (pristine == null) return RuntimeCompat.listOf();
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Region> region : protectedRegions) {
            if (region.getValue().positions().stream().anyMatch(pos ->
                    !pristine.blockAt(pos).equals(snapshot.blockAt(pos)))) {
                changed.add(region.getKey());
            }
        }
        return changed;
    }

    public static boolean holds(StarCondition condition, boolean objectivesComplete, RunStatistics statistics) {
        Objects.requireNonNull(condition);
        switch (conditionKind(condition, 0)) {
            case 0: {
                StarCondition.CyclesAtMost s = (StarCondition.CyclesAtMost) condition;
                return statistics.cycles() <= s.limit();
            }
            case 1: {
                StarCondition.SourceLinesAtMost s = (StarCondition.SourceLinesAtMost) condition;
                return statistics.sourceLines() <= s.limit();
            }
            case 2: {
                StarCondition.UsesFeature s = (StarCondition.UsesFeature) condition;
                return statistics.usedFeatures().contains(s.feature());
            }
            case 3:
                return objectivesComplete;
            case 4: {
                StarCondition.And s = (StarCondition.And) condition;
                return holds(s.left(), objectivesComplete, statistics)
                        && holds(s.right(), objectivesComplete, statistics);
            }
            case 5: {
                StarCondition.Or s = (StarCondition.Or) condition;
                return holds(s.left(), objectivesComplete, statistics)
                        || holds(s.right(), objectivesComplete, statistics);
            }
            case 6: {
                StarCondition.Not s = (StarCondition.Not) condition;
                return !holds(s.operand(), objectivesComplete, statistics);
            }
            default:
                throw new MatchException(null, null);
        }
    }

    private MissionReport.ObjectiveOutcome evaluate(
        int index,
        Objective objective,
        WorldSnapshot snapshot,
        RunStatistics statistics,
        Mission.Variant variant
    ) {
        Objects.requireNonNull(objective);
        switch (objectiveKind(objective, 0)) {
            case 0:
                return regionMatches(index, (Objective.RegionMatches) objective, snapshot);
            case 1:
                return chestContains(index, (Objective.ChestContains) objective, snapshot);
            case 2: {
                Objective.EntityPresent o = (Objective.EntityPresent) objective;
                return arena.region(o.region())
                        .map(region -> {
                            int found = snapshot.entitiesIn(region, o.entity()).size();
                            return verdict(index, objective, found >= o.count(), presentDetail(found, o.count(), String.valueOf(o.entity()), o.region()));
                        })
                        .orElseGet(() -> failed(index, objective, presentRegionMissing(o.region())));
            }
            case 3: {
                Objective.EntityAbsent o = (Objective.EntityAbsent) objective;
                return arena.region(o.region())
                        .map(region -> {
                            int found = snapshot.entitiesIn(region, o.entity()).size();
                            return verdict(index, objective, found == 0, absentDetail(found, String.valueOf(o.entity()), o.region()));
                        })
                        .orElseGet(() -> failed(index, objective, absentRegionMissing(o.region())));
            }
            case 4: {
                Objective.MaxCycles o = (Objective.MaxCycles) objective;
                return verdict(index, objective,
                        statistics.cycles() <= o.cycles(),
                        maxCyclesDetail(statistics.cycles(), o.cycles()));
            }
            case 5: {
                Objective.MaxMemory o = (Objective.MaxMemory) objective;
                return verdict(index, objective,
                        statistics.memoryPeakBytes() <= o.bytes(),
                        maxMemoryDetail(
                                statistics.memoryPeakBytes() == 0L ? "memory peak not measured (0 bytes)" : memoryBytesText(statistics.memoryPeakBytes()),
                                o.bytes()));
            }
            case 6: {
                Objective.MaxLines o = (Objective.MaxLines) objective;
                return verdict(index, objective,
                        statistics.sourceLines() <= o.lines(),
                        maxLinesDetail(statistics.sourceLines(), o.lines()));
            }
            case 7: {
                Objective.RequiredConstructs o = (Objective.RequiredConstructs) objective;
                List<String> missing = RuntimeCompat.streamToList(o.features().stream()
                        .filter(f -> !statistics.usedFeatures().contains(f)));
                return verdict(index, objective,
                        missing.isEmpty(),
                        missing.isEmpty() ? "all required features used" : missingFeaturesDetail(String.valueOf(missing)));
            }
            case 8: {
                Objective.ForbiddenConstructs o = (Objective.ForbiddenConstructs) objective;
                List<String> used = RuntimeCompat.streamToList(o.features().stream()
                        .filter(statistics.usedFeatures()::contains));
                return verdict(index, objective,
                        used.isEmpty(),
                        used.isEmpty() ? "no forbidden feature used" : forbiddenUsedDetail(String.valueOf(used)));
            }
            case 9:
                return verdict(index, objective,
                        statistics.undefinedBehaviourCount() == 0,
                        undefinedBehaviourDetail(statistics.undefinedBehaviourCount()));
            case 10:
                return functionTests(index, (Objective.FunctionTests) objective, statistics);
            // Invariants can only be checked by the VM; they stay Pending here.
            case 11:
                return new MissionReport.ObjectiveOutcome(
                        index, objective, ObjectiveState.PENDING, "invariants need the VM");
            case 12:
                return consoleOutput(index, (Objective.ConsoleOutput) objective, statistics, variant);
            case 13:
                return botInventory(index, (Objective.BotInventory) objective, snapshot);
            default:
                throw new MatchException(null, null);
        }
    }

    // ---- bot inventory -------------------------------------------------------------

    private MissionReport.ObjectiveOutcome botInventory(int index, Objective.BotInventory o, WorldSnapshot snapshot) {
        Set<ContentId> botTypes = new HashSet<>();
        mission.bots().forEach(b -> botTypes.add(b.type()));
        int total = 0;
        for (EntityState entity : snapshot.entities()) {
            if (!botTypes.contains(entity.type())) continue;
            total += snapshot.inventoryOf(entity.id()).map(inv -> inv.count(o.item())).orElse(0);
        }
        return verdict(index, o, total >= o.count(),
                botInventoryDetail(total, o.count(), String.valueOf(o.item())));
    }

    // ---- function tests ------------------------------------------------------------

    /** A program check as explicit input/output cases. Until the cases have run this is
     *  Pending - never satisfied on the strength of an unrun test. */
    private static MissionReport.ObjectiveOutcome functionTests(
        int index,
        Objective.FunctionTests o,
        RunStatistics statistics
    ) {
        List<RunStatistics.CaseResult> cases = RuntimeCompat.streamToList(statistics.cases().stream()
                .filter(c -> c.objective() == index));
        if (cases.isEmpty()) {
            return new MissionReport.ObjectiveOutcome(
                    index, o, ObjectiveState.PENDING, functionTestsPending(o.function()));
        }
        return cases.stream().filter(c -> !c.passed()).findFirst()
                .<MissionReport.ObjectiveOutcome>map(bad -> failed(index, o,
                        bad.hidden() ? hiddenCaseFailed(bad.call().substring(1))
                                : caseFailed(bad.call(), bad.detail())))
                .orElseGet(() -> verdict(index, o, true, functionTestsPassed(cases.size())));
    }

    /** Folds the results of run function-test cases into a report. */
    public static MissionReport withCases(
        Mission mission,
        MissionReport report,
        List<RunStatistics.CaseResult> cases
    ) {
        RunStatistics statistics = report.statistics().withCases(cases);
        List<MissionReport.ObjectiveOutcome> outcomes =
                RuntimeCompat.streamToList(report.objectives().stream().map(o -> {
                    if (o.state() != ObjectiveState.PENDING) return o;
                    Objective objective = o.objective();
                    return objective instanceof Objective.FunctionTests
                            ? functionTests(o.index(), (Objective.FunctionTests) objective, statistics) : o;
                }));
        boolean complete = statistics.safetyViolations().isEmpty()
                && statistics.ticks() <= mission.constraints().maxTicks()
                && outcomes.stream().allMatch(o -> o.state().isSatisfied());
        List<MissionReport.StarOutcome> stars = new ArrayList<>();
        for (Mission.Star star : mission.stars()) {
            stars.add(new MissionReport.StarOutcome(
                    star.id(), holds(star.condition(), complete, statistics)));
        }
        return new MissionReport(
                report.mission(), outcomes, stars, statistics, complete, report.variants());
    }

    /** True when the report is complete apart from its function-test objectives. */
    public static boolean completeButCases(Mission mission, MissionReport report) {
        return report.statistics().safetyViolations().isEmpty()
                && report.statistics().ticks() <= mission.constraints().maxTicks()
                && report.objectives().stream().allMatch(o ->
                        o.state().isSatisfied() || o.objective() instanceof Objective.FunctionTests);
    }

    // ---- console output --------------------------------------------------------------

    private static MissionReport.ObjectiveOutcome consoleOutput(
        int index,
        Objective.ConsoleOutput o,
        RunStatistics statistics,
        Mission.Variant variant
    ) {
        List<String> actual = lines(statistics.console(o.bot()));
        List<String> expected = variant.expected() != null ? variant.expected() : o.expected();
        switch (o.match()) {
            case EXACT: {
                for (int i = 0; i < Math.max(actual.size(), expected.size()); i++) {
                    if (i >= actual.size() || i >= expected.size() || !actual.get(i).equals(expected.get(i))) {
                        return failed(index, o,
                                lineMismatch(i + 1,
                                        i < expected.size() ? quote(expected.get(i)) : "no more lines",
                                        i < actual.size() ? quote(actual.get(i)) : "end of console"));
                    }
                }
                return verdict(index, o, true, exactMatched(expected.size()));
            }
            case LINES_IN_ORDER: {
                int position = 0;
                for (String line : actual) {
                    if (position < expected.size() && line.equals(expected.get(position))) position++;
                }
                return verdict(index, o, position == expected.size(),
                        position == expected.size() ? orderedMatched(expected.size())
                                : orderedMissing(quote(expected.get(position))));
            }
            default:
                throw new MatchException(null, null);
        }
    }

    private static List<String> lines(String text) {
        if (text.isEmpty()) return RuntimeCompat.listOf();
        List<String> out = new ArrayList<>(RuntimeCompat.listOf(text.split("\n", -1)));
        if (text.endsWith("\n")) RuntimeCompat.removeLast(out);
        return out;
    }

    private static String quote(String s) {
        return quoteLine(s);
    }

    // ---- checks ------------------------------------------------------------------

    private MissionReport.ObjectiveOutcome regionMatches(
        int index,
        Objective.RegionMatches o,
        WorldSnapshot snapshot
    ) {
        Optional<Region> region = arena.region(o.region());
        if (RuntimeCompat.optionalIsEmpty(region)) return failed(index, o, regionMatchesMissing(o.region()));
        Optional<BlockPattern> expected = targets.resolve(o.target());
        if (RuntimeCompat.optionalIsEmpty(expected)) return failed(index, o, patternMissing(String.valueOf(o.target())));

        Region target = expected.get().regionAt(region.get().min());
        if (!target.equals(region.get())) {
            return failed(index, o, regionMismatch(String.valueOf(expected.get().size()), o.region(), String.valueOf(region.get())));
        }
        int mismatches = expected.get().mismatches(snapshot, region.get().min());
        return verdict(index, o, mismatches <= o.tolerance(),
                mismatchDetail(mismatches, o.tolerance()));
    }

    private MissionReport.ObjectiveOutcome chestContains(
        int index,
        Objective.ChestContains o,
        WorldSnapshot snapshot
    ) {
        Optional<Region> region = arena.region(o.region());
        if (RuntimeCompat.optionalIsEmpty(region)) return failed(index, o, chestMissing(o.region()));
        Optional<Inventory> inventory = snapshot.containerAt(region.get().min());
        if (RuntimeCompat.optionalIsEmpty(inventory)) return failed(index, o, containerMissing(String.valueOf(region.get().min())));

        List<String> missing = new ArrayList<>();
        for (Map.Entry<ContentId, Integer> wanted : o.items().entrySet()) {
            int have = inventory.get().count(wanted.getKey());
            if (have < wanted.getValue()) {
                missing.add(itemShortfall(String.valueOf(wanted.getKey()), have, String.valueOf(wanted.getValue())));
            }
        }
        return verdict(index, o, missing.isEmpty(),
                missing.isEmpty() ? "all items present" : missingItems(String.valueOf(missing)));
    }

    private static MissionReport.ObjectiveOutcome verdict(
        int index,
        Objective objective,
        boolean satisfied,
        String detail
    ) {
        return new MissionReport.ObjectiveOutcome(index, objective,
                satisfied ? ObjectiveState.SATISFIED : ObjectiveState.FAILED, detail);
    }

    private static MissionReport.ObjectiveOutcome failed(
        int index,
        Objective objective,
        String detail
    ) {
        return new MissionReport.ObjectiveOutcome(index, objective, ObjectiveState.FAILED, detail);
    }

    // ---- linked call sites: type switches and string concatenation resolved through RuntimeCompat bootstraps

    private static int conditionKind(StarCondition condition, int restart) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try {
            linked = Linkage.keep(0, Linkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", conditionSwitchType(), StarCondition.CyclesAtMost.class, StarCondition.SourceLinesAtMost.class, StarCondition.UsesFeature.class, StarCondition.ObjectivesComplete.class, StarCondition.And.class, StarCondition.Or.class, StarCondition.Not.class), null);
        } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(condition, restart); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodHandle typeSwitchBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "typeSwitch", bootstrapMethodType()), null);
        } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        return (MethodHandle) linked.get(); }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters); }

    private static MethodType conditionSwitchType() {
        Class<?>[] parameters = {StarCondition.class, int.class};
        return MethodType.methodType(int.class, parameters); }

    private static int objectiveKind(Objective objective, int restart) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            linked = Linkage.keep(2, Linkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", objectiveSwitchType(), Objective.RegionMatches.class, Objective.ChestContains.class, Objective.EntityPresent.class, Objective.EntityAbsent.class, Objective.MaxCycles.class, Objective.MaxMemory.class, Objective.MaxLines.class, Objective.RequiredConstructs.class, Objective.ForbiddenConstructs.class, Objective.NoUndefinedBehaviour.class, Objective.FunctionTests.class, Objective.Invariants.class, Objective.ConsoleOutput.class, Objective.BotInventory.class), null);
        } catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(objective, restart); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType objectiveSwitchType() {
        Class<?>[] parameters = {Objective.class, int.class};
        return MethodType.methodType(int.class, parameters); }

    private static String presentRegionMissing(String region) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try {
            linked = Linkage.keep(3, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "region '\u0001' does not exist"), null);
        } catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(region); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) try {
            linked = Linkage.keep(4, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
        } catch (ReflectiveOperationException error) { linked = Linkage.keep(4, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(4, null, error); }
        return (MethodHandle) linked.get(); }

    private static MethodType concatBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters); }

    private static MethodType singleStringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters); }

    private static String presentDetail(int found, int required, String entity, String region) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) try {
            linked = Linkage.keep(5, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", presentDetailType(), "\u0001 of \u0001 \u0001 in '\u0001'"), null);
        } catch (LinkageError error) { linked = Linkage.keep(5, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(found, required, entity, region); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType presentDetailType() {
        Class<?>[] parameters = {int.class, int.class, String.class, String.class};
        return MethodType.methodType(String.class, parameters); }

    private static String absentRegionMissing(String region) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) try {
            linked = Linkage.keep(6, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "region '\u0001' does not exist"), null);
        } catch (LinkageError error) { linked = Linkage.keep(6, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(region); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String absentDetail(int found, String entity, String region) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) try {
            linked = Linkage.keep(7, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intStringStringType(), "\u0001 \u0001 in '\u0001'"), null);
        } catch (LinkageError error) { linked = Linkage.keep(7, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(found, entity, region); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType intStringStringType() {
        Class<?>[] parameters = {int.class, String.class, String.class};
        return MethodType.methodType(String.class, parameters); }

    private static String maxCyclesDetail(long cycles, long limit) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) try {
            linked = Linkage.keep(8, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", longLongType(), "\u0001 cycles, at most \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(8, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(cycles, limit); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType longLongType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(String.class, parameters); }

    private static String maxMemoryDetail(String measured, long limit) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) try {
            linked = Linkage.keep(9, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringLongType(), "\u0001, at most \u0001 bytes"), null);
        } catch (LinkageError error) { linked = Linkage.keep(9, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(measured, limit); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType stringLongType() {
        Class<?>[] parameters = {String.class, long.class};
        return MethodType.methodType(String.class, parameters); }

    private static String memoryBytesText(long bytes) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) try {
            linked = Linkage.keep(10, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", longType(), "memory peak \u0001 bytes"), null);
        } catch (LinkageError error) { linked = Linkage.keep(10, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(bytes); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType longType() {
        Class<?>[] parameters = {long.class};
        return MethodType.methodType(String.class, parameters); }

    private static String maxLinesDetail(int lines, int limit) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) try {
            linked = Linkage.keep(11, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", twoIntsType(), "\u0001 source lines, at most \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(11, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(lines, limit); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType twoIntsType() {
        Class<?>[] parameters = {int.class, int.class};
        return MethodType.methodType(String.class, parameters); }

    private static String missingFeaturesDetail(String missing) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) try {
            linked = Linkage.keep(12, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "required features not used: \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(12, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(missing); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String forbiddenUsedDetail(String used) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) try {
            linked = Linkage.keep(13, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "forbidden features used: \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(13, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(used); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String undefinedBehaviourDetail(int count) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) try {
            linked = Linkage.keep(14, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "\u0001 undefined behaviour faults"), null);
        } catch (LinkageError error) { linked = Linkage.keep(14, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(count); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType intType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(String.class, parameters); }

    private static String botInventoryDetail(int total, int count, String item) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) try {
            linked = Linkage.keep(15, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intIntStringType(), "bots hold \u0001 of \u0001 \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(15, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(total, count, item); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType intIntStringType() {
        Class<?>[] parameters = {int.class, int.class, String.class};
        return MethodType.methodType(String.class, parameters); }

    private static String functionTestsPending(String function) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) try {
            linked = Linkage.keep(16, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "tests of \u0001 have not run"), null);
        } catch (LinkageError error) { linked = Linkage.keep(16, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(function); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String functionTestsPassed(int count) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) try {
            linked = Linkage.keep(17, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "\u0001 test cases passed"), null);
        } catch (LinkageError error) { linked = Linkage.keep(17, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(count); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String hiddenCaseFailed(String call) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) try {
            linked = Linkage.keep(18, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "H\u0001 failed"), null);
        } catch (LinkageError error) { linked = Linkage.keep(18, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(call); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String caseFailed(String call, String detail) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) try {
            linked = Linkage.keep(19, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", twoStringsType(), "\u0001: \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(19, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(call, detail); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType twoStringsType() {
        Class<?>[] parameters = {String.class, String.class};
        return MethodType.methodType(String.class, parameters); }

    private static String lineMismatch(int line, String expected, String actual) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) try {
            linked = Linkage.keep(20, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intStringStringType(), "line \u0001: expected \u0001, got \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(20, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(line, expected, actual); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String exactMatched(int count) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) try {
            linked = Linkage.keep(21, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "all \u0001 lines match"), null);
        } catch (LinkageError error) { linked = Linkage.keep(21, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(count); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String orderedMatched(int count) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) try {
            linked = Linkage.keep(22, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intType(), "all \u0001 lines found in order"), null);
        } catch (LinkageError error) { linked = Linkage.keep(22, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(count); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String orderedMissing(String expected) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) try {
            linked = Linkage.keep(23, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "missing \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(23, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(expected); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String quoteLine(String s) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) try {
            linked = Linkage.keep(24, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "\"\u0001\""), null);
        } catch (LinkageError error) { linked = Linkage.keep(24, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(s); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String regionMatchesMissing(String region) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) try {
            linked = Linkage.keep(25, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "region '\u0001' does not exist"), null);
        } catch (LinkageError error) { linked = Linkage.keep(25, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(region); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String patternMissing(String target) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) try {
            linked = Linkage.keep(26, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "target \u0001 does not exist"), null);
        } catch (LinkageError error) { linked = Linkage.keep(26, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String regionMismatch(String size, String region, String actual) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) try {
            linked = Linkage.keep(27, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", threeStringsType(), "target of size \u0001 does not cover region '\u0001' \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(27, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(size, region, actual); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType threeStringsType() {
        Class<?>[] parameters = {String.class, String.class, String.class};
        return MethodType.methodType(String.class, parameters); }

    private static String mismatchDetail(int mismatches, int tolerance) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) try {
            linked = Linkage.keep(28, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", twoIntsType(), "\u0001 blocks differ, at most \u0001 allowed"), null);
        } catch (LinkageError error) { linked = Linkage.keep(28, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(mismatches, tolerance); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String chestMissing(String region) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) try {
            linked = Linkage.keep(29, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "region '\u0001' does not exist"), null);
        } catch (LinkageError error) { linked = Linkage.keep(29, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(region); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String containerMissing(String min) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) try {
            linked = Linkage.keep(30, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "no container at \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(30, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(min); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static String itemShortfall(String item, int have, String wanted) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) try {
            linked = Linkage.keep(31, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringIntStringType(), "\u0001: \u0001 of \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(31, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(item, have, wanted); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType stringIntStringType() {
        Class<?>[] parameters = {String.class, int.class, String.class};
        return MethodType.methodType(String.class, parameters); }

    private static String missingItems(String missing) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) try {
            linked = Linkage.keep(32, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), "missing \u0001"), null);
        } catch (LinkageError error) { linked = Linkage.keep(32, null, error); }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(missing); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(33);
        final Object value; final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bootstrap, Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return made; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
        static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
        static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause(); LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage()); if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage()); if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage()); error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; }
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
