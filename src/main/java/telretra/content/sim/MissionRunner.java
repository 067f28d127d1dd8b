package telretra.content.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telretra.content.ContentId;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.world.Inventory;
import telretra.content.world.WorldCommand;
import telretra.lang.api.ApiFunctions;
import telretra.lang.api.generated.BotApi;
import telretra.lang.vm.InvokeResult;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmStatus;

/**
 * Runs a {@link Mission}: builds the world from the arena, spawns the bots (units supplied per
 * bot), steps the scheduler, records safety violations, and evaluates the objectives against the
 * resulting world.
 */
public final class MissionRunner {

    /// Inventory slots of a bot whose model has no definition.
    public static final int BOT_INVENTORY_SLOTS = 16;

    private final Mission mission;
    private final Arena arena;
    private final TargetResolver targets;
    private final SchedulerConfig config;
    private final Map<ContentId, AutomatonDefinition> models;

    public MissionRunner(Mission mission, Arena arena, TargetResolver targets, SchedulerConfig config) {
        this(mission, arena, targets, config, Map.of());
    }

    public MissionRunner(Mission mission, Arena arena, TargetResolver targets, SchedulerConfig config,
                         Map<ContentId, AutomatonDefinition> models) {
        this.mission = mission;
        this.arena = arena;
        this.targets = targets;
        this.config = config;
        this.models = Map.copyOf(models);
    }

    /**
     * The hardware of {@code bot}'s model: its declared CPU tier and RAM, with the sensor radius and
     * antenna range taken from the model's definition when one is known.
     */
    public static AutomatonModel modelOf(Mission.Bot bot, Map<ContentId, AutomatonDefinition> models) {
        var hardware = AutomatonModel.Hardware.of(CpuTier.of(bot.cpuTier()), bot.ramKib());
        var definition = models.get(bot.type());
        if (definition != null) {
            var upgraded = definition.hardware();
            hardware = new AutomatonModel.Hardware(hardware.cpu(), hardware.ramBytes(),
                    upgraded.sensorRadius(), upgraded.antennaRange());
        }
        return new AutomatonModel(bot.type(), hardware);
    }

    /**
     * Inventory slots for {@code bot}'s model (the definition's; 16 when unknown).
     */
    private int inventorySlots(Mission.Bot bot) {
        var definition = models.get(bot.type());
        return definition == null ? BOT_INVENTORY_SLOTS : definition.inventorySlots();
    }

    /**
     * Run the mission. {@code units} supplies the execution unit of each bot; the tick loop stops
     * once the objectives other than the function tests are complete, on a safety violation, when
     * no automaton is active, or at the tick limit.
     */
    public Outcome run(java.util.function.Function<Mission.Bot, ExecutionUnit> units) {
        return run(units, 0, Set.of());
    }

    /**
     * Run the mission and fold the build's source facts into the statistics.
     */
    public Outcome run(java.util.function.Function<Mission.Bot, ExecutionUnit> units, int sourceLines, Set<String> usedFeatures) {
        return run(units, Mission.Variant.DEFAULT, sourceLines, usedFeatures);
    }

    /**
     * Run one variant of the mission. A variant that names an arena must name the arena this
     * runner was built with.
     */
    public Outcome run(java.util.function.Function<Mission.Bot, ExecutionUnit> units, Mission.Variant variant,
                       int sourceLines, Set<String> usedFeatures) {
        var ownArena = variant.arena();
        if (ownArena != null && !ownArena.equals(arena.id())) {
            throw new IllegalArgumentException(
                    "Variant %s expects %s but runs on %s".formatted(variant.id(), ownArena, arena.id()));
        }
        var world = buildWorld();
        var scheduler = new TickScheduler(world, world, world, new InMemoryNetworkChannel(), config);
        var automata = new ArrayList<Automaton>();
        var bots = new ArrayList<ExecutionUnit>();
        for (var bot : mission.bots()) {
            var spawn = arena.spawn(bot.spawn())
                    .orElseThrow(() -> new IllegalArgumentException("Arena has no spawn '" + bot.spawn() + "'"));
            var inventory = Inventory.of(inventorySlots(bot), bot.inventory());
            var entity = world.spawn(bot.type(), spawn.position(), spawn.facing(), inventory);
            var model = modelOf(bot, models);
            var unit = units.apply(bot);
            bots.add(unit);
            automata.add(scheduler.register(entity.id(), model, unit));
        }
        var cases = bots.isEmpty() || !(bots.getFirst() instanceof VmExecutionUnit first)
                ? List.<RunStatistics.CaseResult>of() : cases(first);
        var engine = new ObjectiveEngine(mission, arena, targets);
        var ticks = new ArrayList<TickReport>();
        var violations = new ArrayList<RunStatistics.SafetyViolation>();
        var forbidden = mission.constraints().forbiddenRegions().stream()
                .map(name -> Map.entry(name, arena.region(name)))
                .filter(entry -> entry.getValue().isPresent())
                .map(entry -> Map.entry(entry.getKey(), entry.getValue().orElseThrow()))
                .toList();
        int maxTicks = mission.constraints().maxTicks();
        MissionReport report = engine.evaluate(
                scheduler.snapshotAll(),
                statistics(automata, bots, scheduler, violations, sourceLines, usedFeatures, cases), variant);
        while (!ObjectiveEngine.completeButCases(mission, report) && violations.isEmpty()
                && scheduler.hasActiveAutomata() && scheduler.tick() < maxTicks) {
            ticks.add(scheduler.runTick());
            for (var applied : ticks.getLast().commands()) {
                if (applied.command() instanceof WorldCommand.PlaceBlock place
                        && !arena.bounds().contains(place.pos())) {
                    violations.add(new RunStatistics.SafetyViolation(
                            scheduler.tick() - 1, place.actor(), "area"));
                }
            }
            for (var automaton : automata) {
                var entity = world.entity(automaton.entityId());
                if (entity.isEmpty()) {
                    continue;
                }
                for (var region : forbidden) {
                    if (region.getValue().contains(entity.get().position())) {
                        violations.add(new RunStatistics.SafetyViolation(
                                scheduler.tick() - 1, automaton.entityId(), region.getKey()));
                    }
                }
            }
            var afterTick = scheduler.snapshotAll();
            for (String region : engine.protectedChanges(afterTick)) {
                violations.add(new RunStatistics.SafetyViolation(
                        scheduler.tick() - 1, automata.getFirst().entityId(), region));
            }
            report = engine.evaluate(
                    afterTick,
                    statistics(automata, bots, scheduler, violations, sourceLines, usedFeatures, cases), variant);
        }
        return new Outcome(report, ticks, world, automata);
    }

    /**
     * Run every variant, each with a fresh world and scheduler, on a runner for that variant's
     * arena (this runner when the arena is the same).
     */
    public List<VariantRun> runVariants(List<Mission.Variant> variants,
                                        java.util.function.BiFunction<Mission.Variant, Mission.Bot, ExecutionUnit> units,
                                        int sourceLines, Set<String> usedFeatures,
                                        java.util.function.Function<Mission.Variant, Arena> arenas) {
        var runs = new ArrayList<VariantRun>();
        for (var variant : variants) {
            var variantArena = arenas.apply(variant);
            var runner = variantArena.equals(arena) ? this
                    : new MissionRunner(mission, variantArena, targets, config, models);
            runs.add(new VariantRun(variant,
                    runner.run(bot -> units.apply(variant, bot), variant, sourceLines, usedFeatures)));
        }
        return List.copyOf(runs);
    }

    /**
     * The first run's report, carrying the first variant verdict of every run.
     */
    public static MissionReport summary(List<VariantRun> runs) {
        return runs.getFirst().outcome().report().withVariants(runs.stream()
                .map(run -> run.outcome().report().variants().getFirst()).toList());
    }

    private GridWorld buildWorld() {
        var layout = arena.embeddedLayout();
        if (layout.isPresent()) {
            return GridWorld.fromPattern(layout.orElseThrow().pattern());
        }
        return new GridWorld(arena.bounds());
    }

    /// Runs the mission's function test cases against the VM of {@code unit}; each case runs on a
    /// fork of that VM with the case budget.
    public List<RunStatistics.CaseResult> cases(VmExecutionUnit unit) {
        return casesOf(mission).stream().map(test -> runCase(unit.vm(), test)).toList();
    }

    /// Every case of {@code mission} as failed with {@code detail}.
    public static List<RunStatistics.CaseResult> failedCases(Mission mission, String detail) {
        return casesOf(mission).stream()
                .map(test -> new RunStatistics.CaseResult(test.objective(), test.call(), test.hidden(), false, detail))
                .toList();
    }

    /// {@code objective} is the index of the owning {@link Objective.FunctionTests}.
    private record Case(int objective, String function, Objective.FunctionTestCase test,
                        String call, boolean hidden) {}

    private static List<Case> casesOf(Mission mission) {
        var cases = new ArrayList<Case>();
        for (int objectiveIndex = 0; objectiveIndex < mission.objectives().size(); objectiveIndex++) {
            if (!(mission.objectives().get(objectiveIndex) instanceof Objective.FunctionTests tests)) {
                continue;
            }
            var function = tests.function();
            for (var test : tests.visible()) {
                var call = "%s(%s) == %s".formatted(function, String.join(", ", test.arguments()), test.expected());
                cases.add(new Case(objectiveIndex, function, test, call, false));
            }
            // Hidden cases get a numbered label instead of their values.
            for (int i = 0; i < tests.hidden().size(); i++) {
                cases.add(new Case(objectiveIndex, function, tests.hidden().get(i), "hidden test #%d".formatted(i + 1), true));
            }
        }
        return cases;
    }

    private RunStatistics.CaseResult runCase(VirtualMachine vm, Case testCase) {
        int objective = testCase.objective();
        var function = testCase.function();
        var call = testCase.call();
        boolean hidden = testCase.hidden();
        long[] arguments = testCase.test().arguments().stream().mapToLong(MissionRunner::caseValue).toArray();
        long expected = caseValue(testCase.test().expected());
        var info = vm.program().findFunction(function);
        String detail;
        if (info == null || function.startsWith("__telretra_")) {
            detail = function + " is not a function";
        } else if (info.parameterCount() != arguments.length) {
            detail = "%s takes %d parameter(s), the call passes %d".formatted(function, info.parameterCount(), arguments.length);
        } else if (vm.status() != VmStatus.RUNNING) {
            var fault = vm.fault();
            detail = fault == null ? "VM is " + vm.status() : "VM faulted: " + fault.code().id();
        } else {
            var fork = vm.fork();
            long budget = caseBudget();
            detail = switch (fork.invoke(function, budget, arguments)) {
                case InvokeResult.Returned returned -> returned.value() == expected ? null
                        : hidden ? "returned another value"
                        : "returned " + returned.value();
                case InvokeResult.Faulted faulted -> "faults: " + faulted.fault().code().id();
                // A fork that is still running has used up its cycle budget.
                case InvokeResult.Stopped stopped -> switch (stopped.status()) {
                    case RUNNING -> "exceeds the cycle budget of " + budget;
                    case SUSPENDED -> callsBot(fork) ? "calls a bot function" : "does not return (suspends)";
                    case HALTED -> "calls exit";
                    case FAULTED -> "faults";
                };
            };
        }
        return new RunStatistics.CaseResult(objective, call, hidden, detail == null, detail == null ? "passed" : detail);
    }

    /**
     * Whether the suspended VM is parked at a bot API syscall other than
     * {@link BotApi#BOT_READ_INT}.
     */
    private static boolean callsBot(VirtualMachine vm) {
        var program = vm.program();
        var name = program.syscalls().get(program.code()[vm.pc() + 1]).name();
        return !name.equals(BotApi.BOT_READ_INT.name())
                && ApiFunctions.ALL.stream().anyMatch(function -> function.name().equals(name));
    }

    private static long caseValue(String text) {
        return Objective.FunctionTestCase.value(text)
                .orElseThrow(() -> new IllegalArgumentException("Bad test value: " + text));
    }

    /// The case budget: the mission's max-cycles objective, else the first bot's cycles per tick
    /// times the max ticks.
    private long caseBudget() {
        for (var objective : mission.objectives()) {
            if (objective instanceof Objective.MaxCycles max) {
                return max.cycles();
            }
        }
        return CpuTier.of(mission.bots().getFirst().cpuTier()).cyclesPerTick() * mission.constraints().maxTicks();
    }

    private static RunStatistics statistics(List<Automaton> automata,
                                            List<ExecutionUnit> bots,
                                            TickScheduler scheduler,
                                            List<RunStatistics.SafetyViolation> violations,
                                            int sourceLines,
                                            Set<String> usedFeatures,
                                            List<RunStatistics.CaseResult> cases) {
        long cycles = 0;
        int faults = 0;
        for (var automaton : automata) {
            cycles += automaton.totalCycles();
            if (automaton.state() == AutomatonState.FAULTED) {
                faults++;
            }
        }
        var consoles = new ArrayList<String>();
        long memoryPeak = 0;
        for (var unit : bots) {
            consoles.add(unit instanceof VmExecutionUnit vm ? vm.vm().consoleOutput() : "");
            memoryPeak = Math.max(memoryPeak, unit.peakMemoryBytes());
        }
        return new RunStatistics(cycles, memoryPeak, scheduler.tick(), faults,
                sourceLines, usedFeatures, violations, consoles, cases);
    }

    /** Result of running a mission. */
    public record Outcome(MissionReport report, List<TickReport> ticks, GridWorld world, List<Automaton> automata) {
        public Outcome {
            ticks = List.copyOf(ticks);
            automata = List.copyOf(automata);
        }
    }

    /**
     * A variant and the outcome of its run.
     */
    public record VariantRun(Mission.Variant variant, Outcome outcome) {
    }
}
