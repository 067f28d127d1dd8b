package telretra.content.sim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.exec.VmSeeds;
import telretra.content.model.Arena;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ProfileConverter;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.vm.VmOptions;

/// Runs a mission's reference solution and judges the bundled anti-solutions
/// against their declared failure classes, compiling each program through
/// `ProgramLoader` and running it on every variant of the mission.
public final class MissionTester {
  /// How a run actually ended
  public enum Observed {
    COMPILE_ERROR, FAULT, SAFETY, TIMEOUT, WRONG_RESULT, LEAK, PASSED,
    /// Visible cases passed and only hidden ones failed: the program reproduces
    /// what it was shown and fails what it was not
    HARDCODED
  }

  /// The result of running a program on one variant
  public record VariantResult(String id, boolean hidden, Observed observed,
      long cycles, long ticks, List<String> stars,
      List<TickReport> ticksReport,
      List<RunStatistics.CaseResult> cases) {
    public VariantResult {
      // Defensive copies: later changes to the caller's lists do not reach the record, and null
      // elements are rejected.
      stars = List.copyOf(stars);
      ticksReport = List.copyOf(ticksReport);
      cases = List.copyOf(cases);
    }

    /**
     * For runs that produce no per-case results.
     */
    public VariantResult(String id, boolean hidden, Observed observed,
        long cycles, long ticks, List<String> stars,
        List<TickReport> ticksReport) {
      this(id, hidden, observed, cycles, ticks, stars, ticksReport, List.of());
    }
  }

  /// The reference run, folded over every variant
  public record ReferenceResult(Observed observed, long cycles, long ticks,
      int sourceLines, List<String> stars,
      List<RecordingPlayerSession.SentMessage> messages,
      List<VariantResult> variants,
      /// The language constructs the reference solution uses. Feeds the
      /// figure computed by `reuse`
      Set<String> usedFeatures) {
    public ReferenceResult {
      stars = List.copyOf(stars);
      messages = List.copyOf(messages);
      variants = List.copyOf(variants);
      usedFeatures = Set.copyOf(usedFeatures);
    }
  }

  /// One anti-solution and whether its declared failure class was reproduced
  public record AntiResult(String file,
      Mission.AntiSolutionReason reason, Observed observed,
      /// The diagnostic codes the program produced, for compile errors
      Set<String> codes,
      /// Whether the run reproduced the declared failure class
      boolean accepted, List<VariantResult> variants,
      /// The first variant that did not pass, or null when every variant passed
      @Nullable String failingVariant,
      List<RecordingPlayerSession.SentMessage> messages) {
    public AntiResult {
      /// Immutable and sorted, so the report carries no hash order
      codes = Collections.unmodifiableSet(new TreeSet<>(codes));
      variants = List.copyOf(variants);
      messages = List.copyOf(messages);
    }
  }

  public record Report(ContentId mission, ReferenceResult reference,
      List<AntiResult> anti) {
    public Report {
      anti = List.copyOf(anti);
    }

    /// True when the reference passes and every anti-solution is rejected as
    /// its declared class.
    public boolean passed() {
      // The reference must pass on every variant, and every anti-solution must be accepted. An
      // empty anti list accepts trivially.
      return reference.observed() == Observed.PASSED
          && anti.stream().allMatch(AntiResult::accepted);
    }
  }

  /**
   * MULTILINE lets ^ match at each line start of a multi-line rendering. Only codes of E plus four
   * digits followed by a space are captured.
   */
  private static final Pattern RENDERED_ERROR =
      Pattern.compile("^\\[(E\\d{4})\\] ", Pattern.MULTILINE);

  private final ContentPack pack;
  private final MessageResolver messages;

  public MissionTester(ContentPack pack, MessageResolver messages) {
    this.pack = pack;
    this.messages = messages;
  }

  /// Whether the observed outcome matches a declared failure class, and — for
  /// a compile error declared with a specific code — whether the diagnostics
  /// actually contain that code, so a solution cannot fail for the wrong
  /// reason and still count.
  public static boolean accepts(Mission.AntiSolutionReason reason, @Nullable String code,
      Observed observed, Set<String> codes) {
    return switch (reason) {
      // A null code accepts any compile error, whatever diagnostics it produced.
      case COMPILE_ERROR -> observed == Observed.COMPILE_ERROR
          && (code == null || codes.contains(code));
      case WRONG_RESULT, OFF_BY_ONE -> observed == Observed.WRONG_RESULT;
      // A safety anti-solution may also be caught by a fault, while undefined behaviour demands a
      // fault specifically.
      case SAFETY -> observed == Observed.SAFETY || observed == Observed.FAULT;
      case UNDEFINED_BEHAVIOUR -> observed == Observed.FAULT;
      case TIMEOUT -> observed == Observed.TIMEOUT;
      case LEAK -> observed == Observed.LEAK;
      // Hardcoding passes every visible case and fails only hidden ones; it
      // must not collapse into a generic wrong result
      case HARDCODED -> observed == Observed.HARDCODED;
      // Complexity is not observable on a small case, so only a failure is
      // demanded
      case WRONG_COMPLEXITY -> observed != Observed.PASSED;
    };
  }

  /// The single observable outcome of a run, folded over its variants. A
  /// failure outranks success: the first variant that did not pass decides.
  /// PASSED means passed on every variant.
  public static Observed aggregate(List<VariantResult> variants) {
    /// Visible variants passing while hidden ones fail is hardcoding
    final var visiblePassed = variants.stream().filter(v -> !v.hidden())
        .allMatch(v -> v.observed() == Observed.PASSED);
    final var hiddenFailed = variants.stream()
        .anyMatch(v -> v.hidden() && v.observed() != Observed.PASSED);
    // This check runs before the first-failure rule. For example, visible PASSED plus hidden
    // WRONG_RESULT gives HARDCODED, not WRONG_RESULT. With no visible variants, allMatch is
    // vacuously true, so any hidden failure counts as hardcoding.
    if (visiblePassed && hiddenFailed) return Observed.HARDCODED;
    // Variant order decides between failures: [TIMEOUT, FAULT] gives TIMEOUT. An empty list gives
    // PASSED.
    return variants.stream().map(VariantResult::observed)
        .filter(observed -> observed != Observed.PASSED).findFirst()
        .orElse(Observed.PASSED);
  }

  /// What a mission under test is run against, resolved once from the pack.
  private record Setup(Arena arena, LanguageProfile profile, Path root) {}

  private Setup setup(Mission mission) {
    final var arena = pack.arenas().get(mission.arena().template());
    // Every profile of the pack is converted on each call, and only the mission's one is kept.
    final var profile = ProfileConverter.convertAll(pack.profiles())
        .get(mission.languageProfile());
    // A missing arena or profile is a pack error and throws, unlike an unreadable solution file,
    // which becomes an outcome.
    if (arena == null || profile == null)
      throw new IllegalArgumentException(
          "Mission %s references an arena or profile the pack does not have"
              .formatted(mission.id()));
    return new Setup(arena, profile, pack.contentRoot(mission.id().namespace()));
  }

  /// A mission's reference run — the same figures `test` produces.
  public ReferenceResult reference(Mission mission) {
    return reference(mission, setup(mission));
  }

  private ReferenceResult reference(Mission mission, Setup setup) {
    final var reference = run(mission, setup.arena(), setup.profile(),
        setup.root().resolve(mission.tests().reference()));
    // Cycles, ticks and stars are taken from the first variant only. With no variants (compile
    // error, unreadable file) they are 0 and empty.
    final var first = reference.variants().stream().findFirst();
    return new ReferenceResult(reference.observed(),
        first.map(VariantResult::cycles).orElse(0L),
        first.map(VariantResult::ticks).orElse(0L),
        reference.sourceLines(),
        first.map(VariantResult::stars).orElse(List.of()),
        reference.session().messages(), reference.variants(),
        reference.usedFeatures());
  }

  /// For each skill, how many missions after its unlocker use one of the
  /// constructs it introduced, computed from the reference solutions. A skill
  /// that introduces no constructs, or that no mission unlocks, is omitted.
  public static SortedMap<ContentId, Integer> reuse(ContentPack pack,
      Map<ContentId, ReferenceResult> references) {
    final var missions = pack.missions().values().stream()
        .sorted(Comparator.comparingInt(Mission::act)
            .thenComparingInt(Mission::chapter)
            .thenComparingInt(Mission::order))
        .toList();
    final var counts = new TreeMap<ContentId, Integer>();
    for (final var entry : pack.skillNodes().entrySet()) {
      /// The constructs are the features the node unlocks and the functions
      /// it unlocks as `calls:` names; a later mission counts when its
      /// reference solution uses at least one of them.
      final var constructs = new TreeSet<>(entry.getValue().unlocks().features());
      // The prefix has to match how used features name function calls, or no mission ever
      // intersects.
      entry.getValue().unlocks().functions().forEach(function -> constructs.add("calls:" + function));
      if (constructs.isEmpty())
        continue;
      final var unlock = ContentReference.skill(entry.getKey());
      // Only the first mission in play order that unlocks the skill counts. Equal act, chapter and
      // order keep the iteration order of pack.missions().
      final var unlockedAt = IntStream.range(0, missions.size())
          .filter(i -> missions.get(i).unlocks().contains(unlock))
          .findFirst().orElse(-1);
      if (unlockedAt < 0)
        continue;
      var count = 0;
      // Missions strictly after the unlocker are counted. Those without a reference result in the
      // map are skipped, not counted as non-users.
      for (final var later : missions.subList(unlockedAt + 1, missions.size())) {
        final var reference = references.get(later.id());
        if (reference != null && !Collections.disjoint(
            reference.usedFeatures(), constructs))
          count++;
      }
      counts.put(entry.getKey(), count);
    }
    return counts;
  }

  public Report test(Mission mission) {
    final var setup = setup(mission);
    final var reference = reference(mission, setup);
    final var anti = new ArrayList<AntiResult>();
    for (final var solution : mission.tests().anti()) {
      final var run = run(mission, setup.arena(), setup.profile(),
          setup.root().resolve(solution.file()));
      anti.add(new AntiResult(solution.file(), solution.reason(),
          run.observed(), run.codes(),
          accepts(solution.reason(), solution.code(), run.observed(), run.codes()),
          run.variants(),
          run.variants().stream().filter(v -> v.observed() != Observed.PASSED)
              .map(VariantResult::id).findFirst().orElse(null),
          run.session().messages()));
    }
    return new Report(mission.id(), reference, anti);
  }

  /// What one program produced over every variant of a mission.
  public record Run(Observed observed, int sourceLines,
      List<VariantResult> variants, Set<String> codes, Set<String> usedFeatures,
      RecordingPlayerSession session, @Nullable MissionReport report) {}

  /// Runs a program text against a mission of the pack, with no stdin sidecar.
  public Run play(Mission mission, String source) {
    final var setup = setup(mission);
    return run(mission, setup.arena(), setup.profile(), source, List.of());
  }

  /// The stdin sidecar of a solution file: its name without `.c`, plus
  /// `.stdin`. One value per line; blank lines are dropped.
  private static Path sidecarOf(Path file) {
    // A path with no file name yields ".stdin". Only a trailing ".c" is stripped, so "a.cpp" maps
    // to "a.cpp.stdin".
    final var name = Objects.toString(file.getFileName(), "");
    return file.resolveSibling(
        STDIN_SIDECAR_NAME.formatted(name.replaceFirst("\\.c$", "")));
  }

  private static List<String> stdinLines(Path sidecar)
      throws IOException {
    if (!Files.isRegularFile(sidecar))
      return List.of();
    // Lines are stripped, so a whitespace-only value cannot be supplied. A missing sidecar means
    // no lines, not an error.
    return Files.readAllLines(sidecar, StandardCharsets.UTF_8).stream()
        .map(String::strip).filter(line -> !line.isEmpty()).toList();
  }

  /// A solution file that could not be read — missing, a directory, no
  /// permission — is an outcome, not an exception: the gate reports it and
  /// keeps going rather than dying on the first bad path.
  private static Run unreadable(Path path) {
    final var session = new RecordingPlayerSession("tester");
    session.send(ProgramLoader.LOAD_REFUSED_KEY,
        Map.of("text", UNREADABLE_MESSAGE.formatted(path)));
    return new Run(Observed.COMPILE_ERROR, 0, List.of(), Set.of(), Set.of(),
        session, null);
  }

  /// The diagnostic codes a rejected program produced, recovered from the
  /// rendered compile-error text recorded in the session.
  private static Set<String> errorCodes(RecordingPlayerSession session) {
    final var codes = new TreeSet<String>();
    for (final var message : session.messages()) {
      if (!message.key().equals(ProgramLoader.COMPILE_ERROR_KEY)) continue;
      // Messages whose text argument is missing or not a String are skipped and add no codes.
      if (message.arguments().get("text") instanceof final String text) {
        final var matcher = RENDERED_ERROR.matcher(text);
        while (matcher.find()) codes.add(matcher.group(1));
      }
    }
    return codes;
  }

  private Run run(Mission mission, Arena arena, LanguageProfile profile,
      Path file) {
    final String source;
    try {
      source = Files.readString(file, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return unreadable(file);
    }
    final List<String> sidecar;
    try {
      sidecar = stdinLines(sidecarOf(file));
    } catch (IOException e) {
      // A sidecar that exists but cannot be read fails the whole program as a compile error,
      // naming the sidecar path.
      return unreadable(sidecarOf(file));
    }
    return run(mission, arena, profile, source, sidecar);
  }

  /// Runs a source text on every variant of the mission. A variant's own stdin
  /// takes precedence; a variant without one reads the sidecar lines.
  private Run run(Mission mission, Arena arena, LanguageProfile profile,
      String source, List<String> sidecar) {
    final var variants = new ArrayList<VariantResult>();
    final var runs = new ArrayList<MissionRunner.VariantRun>();
    final var sessions = new ArrayList<RecordingPlayerSession>();
    var lines = 0;
    Set<String> features = Set.of();

    for (final var variant : mission.variants()) {
      // An empty variant stdin falls back to the sidecar, so a variant cannot declare "no input"
      // apart from "use the sidecar".
      final var stdin = variant.stdin().isEmpty() ? sidecar : variant.stdin();
      final var session = new RecordingPlayerSession("tester", stdin);
      sessions.add(session);

      // Compile first: a program that does not build is a compile error and
      // nothing else is run.
      final var loaded = new ArrayList<ProgramLoader.Loaded>();
      for (final var bot : mission.bots()) {
        // Each bot compiles under the profile of its own automaton model
        final var botProfile = profileFor(profile, bot);
        final var loader = ProgramLoader.forMission(botProfile, messages);
        final var unit = loader.load(Map.of(bot.entry(), source), bot.entry(),
            bot.ramKib() * 1024L, VmOptions.DEFAULT_CONSOLE_LIMIT_BYTES,
            VmSeeds.mission(mission.id()), session);

        // A compile failure in any variant returns at once and drops results already gathered for
        // earlier variants. The codes come from this variant's session alone.
        if (unit.isEmpty())
          return new Run(Observed.COMPILE_ERROR, 0, List.of(),
              errorCodes(session), Set.of(), session, null);
        loaded.add(unit.get());
      }

      // Line count and features come from the first bot's compile only. With no bots, getFirst
      // throws, so a mission needs at least one bot.
      lines = loaded.getFirst().sourceLines();
      features = loaded.getFirst().usedFeatures();
      final var bots = mission.bots();
      final var variantArena = variant.arena() == null
          ? arena
          : pack.arenas().get(variant.arena());
      // Throws mid-run, after earlier variants have already executed.
      if (variantArena == null)
        throw new IllegalArgumentException(
            MISSING_VARIANT_ARENA_MESSAGE.formatted(mission.id(), variant.id()));
      final var outcome =
          new MissionRunner(mission, variantArena,
              TargetResolver.fromPack(pack.targets()),
              SchedulerConfig.defaults(), pack.automata())
              .run(bot -> loaded.get(bots.indexOf(bot)).unit(), variant,
                  lines, features);
      runs.add(new MissionRunner.VariantRun(variant, outcome));
      variants.add(new VariantResult(variant.id(), variant.hidden(),
          classify(mission, outcome, session),
          outcome.report().statistics().cycles(),
          outcome.report().statistics().ticks(),
          outcome.report().starsEarned(),
          outcome.ticks(), outcome.report().statistics().cases()));
    }

    // Assumes the mission has at least one variant, since getFirst throws on an empty list. The
    // codes set stays empty for any program that compiled, and only the first variant's session
    // messages are reported.
    return new Run(aggregate(variants), lines, variants, Set.of(), features,
        sessions.getFirst(), MissionRunner.summary(runs));
  }

  /// The profile a bot runs under: its own automaton model layered over the
  /// mission's profile, or the mission's profile when the pack has no model
  /// for the bot's type.
  private LanguageProfile profileFor(LanguageProfile profile, Mission.Bot bot) {
    final var automaton = pack.automata().get(bot.type());
    return automaton == null ? profile
        : ProfileConverter.forModel(profile, automaton);
  }

  private static Observed classify(Mission mission,
      MissionRunner.Outcome outcome, RecordingPlayerSession session) {
    /// A faulted automaton outranks every other outcome
    if (outcome.automata().stream()
        .anyMatch(a -> a.state() == AutomatonState.FAULTED))
      return Observed.FAULT;
    if (!outcome.report().statistics().safetyViolations().isEmpty())
      return Observed.SAFETY;
    if (outcome.report().succeeded()) {
      // A leak is only looked for on a run that succeeded. A failing run carrying the same warning
      // is classified by the later rules.
      final var leaked = session.messages().stream().anyMatch(
          message -> message.key().equals(VmExecutionUnit.DIAGNOSTIC_KEY)
              && "W4107".equals(message.arguments().get("code")));
      return leaked ? Observed.LEAK : Observed.PASSED;
    }
    /// Objectives complete except for the cases, every visible case passed
    /// and a hidden one failed: the program memorised the examples
    final var cases = outcome.report().statistics().cases();
    // Cases that pass or are hidden are allowed, and at least one must fail, so the failure is
    // necessarily hidden.
    if (ObjectiveEngine.completeButCases(mission, outcome.report())
        && cases.stream().allMatch(c -> c.passed() || c.hidden())
        && cases.stream().anyMatch(c -> !c.passed()))
      return Observed.HARDCODED;
    final var states = outcome.automata().stream().map(Automaton::state).toList();
    /// An overheated machine is a timeout, and so is a run still active when
    /// the tick limit closes it
    final var overheated = states.contains(AutomatonState.OVERHEATED);
    final var active = states.stream().anyMatch(s -> !s.isTerminal());
    // Reaching the tick limit counts as a timeout only while some automaton is still non-terminal.
    if (overheated || (active && outcome.report().statistics().ticks()
        >= mission.constraints().maxTicks()))
      return Observed.TIMEOUT;
    return Observed.WRONG_RESULT;
  }

  /// File name of a solution's stdin sidecar, formed from the solution's
  /// name without `.c`.
  private static final String STDIN_SIDECAR_NAME = "%s.stdin";
  private static final String UNREADABLE_MESSAGE = "cannot read %s";
  private static final String MISSING_VARIANT_ARENA_MESSAGE =
      "Mission %s: variant %s names an arena the pack does not have";
}
