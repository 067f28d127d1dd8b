/*
 * Checks a loaded content pack against its cross-reference and authoring rules, and gathers every
 * problem into one list instead of failing at the first. validate is the single entry point. It
 * clears the shared problems list and runs a per-kind check over each arena, mission, profile,
 * skill node, automaton, Codex entry, quest, snippet and dialogue. It then applies pack-wide rules
 * on chapters, reachability, examinations and mission positions, and looks for cycles in four
 * reference graphs. Each check reports into that list through error or a direct warning. A report
 * names the JSON file of the offending object and a JSON pointer inside it.
 */
package telretra.content.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import telretra.content.ContentId;
import telretra.content.ContentProblem;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Dialogue;
import telretra.content.model.LanguageProfileData;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.model.StarCondition;
import telretra.content.model.Target;
import telretra.content.schema.ContentKind;
import telretra.content.world.BlockPos;
import telretra.content.world.Crops;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.profile.ConstructIds;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;

/**
 * Resolves every cross-reference in a content pack and applies its
 * authoring rules, collecting every problem instead of stopping at the
 * first one. Most problems are errors; a short official chapter and an
 * intro dialogue without a mission are warnings.
 */
public final class PackValidator {
    /** Anti-solutions each mission must provide. */
    public static final int MIN_ANTI_SOLUTIONS = 3;
    /** Namespace whose content is the official campaign. */
    public static final String OFFICIAL_NAMESPACE = "telretra";
    /** Hint count every official mission has. */
    public static final int OFFICIAL_HINTS = 3;
    /** Distinct mission types a chapter of at least this size needs. */
    public static final int CHAPTER_TYPES = 3;
    /** An official chapter is 6 to 10 missions. */
    public static final int CHAPTER_MIN = 6;
    /**
     * Used by chapterSize: more missions than this is an error, while fewer than CHAPTER_MIN is
     * only a warning.
     */
    public static final int CHAPTER_MAX = 10;
    /** The shortest source an examination reference may have. */
    public static final int EXAMINATION_MIN_LINES = 150;
    /** The marker of draft pedagogy text. */
    public static final String PEDAGOGY_MARKER = "TODO pedagogy";
    /** The longest quest id. */
    public static final int MAX_QUEST_ID = 128;

    /** The headings an official Codex body needs, per locale, in order. */
    public static final Map<TelretraLocale, List<String>> CODEX_HEADINGS = Map.of(
        TelretraLocale.EN_US, List.of("## Idea", "## Example", "## Pitfalls", "## In the real world"),
        new TelretraLocale("fr_fr"), List.of("## Id\u00e9e", "## Exemple", "## Pi\u00e8ges", "## Dans le monde r\u00e9el")
    );

    // ---- non-vanilla items a quest may give as a reward ----
    private static final List<ContentId> TELRETRA_REWARDS = List.of(
        new ContentId(OFFICIAL_NAMESPACE, "code_scroll"),
        new ContentId(OFFICIAL_NAMESPACE, "program_disk"));

    /**
     * Compares chapter first and then order within the chapter, but not act. It is only meaningful
     * on missions of a single act, as in chapterSize (one chapter) and reachability (one act).
     */
    private static final Comparator<Mission> BY_ORDER = Comparator
        .comparingInt(Mission::chapter).thenComparingInt(Mission::order);

    /**
     * Read-only source of everything validated; content files are resolved against its roots.
     */
    private final ContentPack pack;
    /**
     * Shared by every check during one validate run. validate clears it at the start, so an
     * instance can be reused, but two overlapping runs would write into the same list.
     */
    private final List<ContentProblem> problems = new ArrayList<>();

    public PackValidator(ContentPack pack) {
        this.pack = pack;
    }

    /**
     * The order of the steps matters. The per-kind checks run before the pack-wide rules, because
     * some helpers skip silently on the assumption that an earlier check already reported the
     * problem: examinationReference relies on checkFile, and findCycle relies on the unknown-id
     * checks. Sorting happens last so that problems from every step interleave by
     * ContentProblem.ORDER.
     */
    public List<ContentProblem> validate() {
        // Without this, a second call would return the previous run's problems again.
        problems.clear();
        pack.arenas().values().forEach(this::validateArena);
        pack.missions().values().forEach(this::validateMission);
        // Profiles are converted once for the whole pack, and each validateProfile call looks up
        // its own runtime profile in this shared map.
        var converted = ProfileConverter.convertAll(pack.profiles());
        pack.profiles().values().forEach(profile -> validateProfile(profile, converted));
        pack.skillNodes().values().forEach(this::validateSkillNode);
        pack.automata().values().forEach(this::validateAutomaton);
        pack.codexEntries().values().forEach(this::validateCodexEntry);
        pack.quests().values().forEach(this::validateQuest);
        pack.snippets().values().forEach(this::validateSnippet);
        pack.dialogues().values().forEach(dialogue -> {
            // The loop is inline because a dialogue needs two checks that use dialogue-specific
            // data: draft text in its lines, and whether its mission exists.
            String file = fileOf(ContentKind.DIALOGUE, dialogue.id());
            String path = dialogue.id().path();
            // Only official intro dialogues are checked for draft text.
            boolean officialIntro = official(dialogue.id()) && path.endsWith("_intro");
            for (int i = 0; i < dialogue.lines().size(); i++) {
                checkText(file, "/lines/" + i, dialogue.lines().get(i), officialIntro);
            }
            // Unlike the officialIntro flag, this applies to every namespace.
            if (path.endsWith("_intro")) {
                // Strips the suffix and keeps the namespace. For example, the dialogue path
                // "act1.ch1.m1_intro" maps to the mission path "act1.ch1.m1" in the same
                // namespace.
                ContentId mission = new ContentId(dialogue.id().namespace(),
                    path.substring(0, path.length() - "_intro".length()));
                // An intro whose mission is missing is only a warning.
                if (!pack.missions().containsKey(mission)) {
                    problems.add(ContentProblem.warning(file, "", "Intro dialogue without a mission"));
                }
            }
        });
        chapterTypeVariety();
        chapterSize();
        reachability();
        examinations();
        uniquePositions();
        // The edges of the mission graph are only the MISSION-kind requirements. Skill, Codex and
        // recipe references in requires are ignored here.
        detectCycles(ContentKind.MISSION, pack.missions(),
            mission -> mission.requires().stream()
                .filter(r -> r.kind() == ContentReference.Kind.MISSION).map(ContentReference::target).toList(),
            "requires");
        detectCycles(ContentKind.LANGUAGE_PROFILE, pack.profiles(),
            profile -> profile.parent() == null ? List.<ContentId>of() : List.of(profile.parent()), "extends");
        detectCycles(ContentKind.SKILL_TREE_NODE, pack.skillNodes(), SkillTreeNode::prerequisites, "prerequisites");
        detectCycles(ContentKind.QUEST, pack.quests(), Quest::requires, "requires");
        // Sorting happens before deduplication. The LinkedHashSet drops problems that are equal
        // under ContentProblem.equals but keeps the first of each in sorted order. List.copyOf
        // then returns an unmodifiable list.
        problems.sort(ContentProblem.ORDER);
        return List.copyOf(new LinkedHashSet<>(problems));
    }

    private boolean official(ContentId id) {
        // Only the namespace decides whether content is official; the path plays no part.
        return id.namespace().equals(OFFICIAL_NAMESPACE);
    }

    // ---- rules enforced across the pack ----------------------------------

    /**
     * A chapter of at least three missions must mix at least three
     * mission types.
     */
    private void chapterTypeVariety() {
        // The key includes the namespace, so two namespaces that both use act 1 chapter 2 are
        // judged separately. Insertion order follows the pack's mission map.
        Map<String, List<Mission>> chapters = new LinkedHashMap<>();
        for (Mission mission : pack.missions().values()) {
            chapters.computeIfAbsent(mission.id().namespace() + ":act" + mission.act() + ".ch" + mission.chapter(),
                key -> new ArrayList<>()).add(mission);
        }
        for (var chapter : chapters.entrySet()) {
            List<Mission> missions = chapter.getValue();
            // Counts distinct mission types. For example, four missions of types A, A, B, B give
            // 2, which is below 3, so an error is reported.
            long types = missions.stream().map(Mission::type).distinct().count();
            // A chapter of one or two missions is never checked, because it cannot reach three
            // types anyway.
            if (missions.size() >= CHAPTER_TYPES && types < CHAPTER_TYPES) {
                // The problem is attached to the first mission met in map order, not the lowest
                // ordered one, and the pointer is /type.
                error(fileOf(ContentKind.MISSION, missions.getFirst().id()), "/type",
                    "Chapter " + chapter.getKey() + " has " + missions.size() + " missions of only " + types
                        + " types; it needs at least " + CHAPTER_TYPES);
            }
        }
    }

    /** Whether the mission requires the mission with the given id. */
    private static boolean requiresMission(Mission mission, ContentId id) {
        // Only MISSION-kind references count. A skill or Codex reference to an id equal to the
        // mission's id would not match.
        return mission.requires().stream()
            .anyMatch(r -> r.kind() == ContentReference.Kind.MISSION && r.target().equals(id));
    }

    /** The official missions grouped by act and chapter. */
    private Map<String, List<Mission>> officialChapters() {
        // Unlike the key in chapterTypeVariety, this key has no namespace, because only official
        // missions are collected and they all share one namespace.
        Map<String, List<Mission>> chapters = new LinkedHashMap<>();
        for (Mission mission : pack.missions().values()) {
            if (official(mission.id())) {
                chapters.computeIfAbsent("act" + mission.act() + ".ch" + mission.chapter(), key -> new ArrayList<>())
                    .add(mission);
            }
        }
        return chapters;
    }

    /** An official chapter holds 6 to 10 missions; a lone examination is exempt. */
    private void chapterSize() {
        // Chapters with no official missions never appear here, so an empty chapter is never
        // reported.
        for (var chapter : officialChapters().entrySet()) {
            List<Mission> missions = chapter.getValue();
            // A chapter that holds just one examination is exempt, because examinations sits each
            // exam alone in its own chapter. A single mission of any other type still falls
            // through and gets the too-short warning.
            if (missions.size() == 1 && examination(missions.getFirst())) {
                continue;
            }
            // orElseThrow cannot fire, because every group was created together with its first
            // mission. The problem is attached to the lowest-ordered mission of the chapter.
            Mission first = missions.stream().min(BY_ORDER).orElseThrow();
            String file = fileOf(ContentKind.MISSION, first.id());
            String message = "Official chapter " + chapter.getKey() + " has " + missions.size() + " missions, not "
                + CHAPTER_MIN + " to " + CHAPTER_MAX;
            // For example, 5 missions give a warning and 11 give an error. Sizes from 6 to 10 give
            // neither, even though the message is always built.
            if (missions.size() < CHAPTER_MIN) {
                problems.add(ContentProblem.warning(file, "/order", message));
            } else if (missions.size() > CHAPTER_MAX) {
                error(file, "/order", message);
            }
        }
    }

    /**
     * Every mission of an official act must be reachable from the act's
     * first non-side-step mission, following requirements and side-steps.
     */
    private void reachability() {
        // Groups official missions by act number alone, because everything grouped here is in the
        // official namespace.
        Map<Integer, List<Mission>> acts = new LinkedHashMap<>();
        for (Mission mission : pack.missions().values()) {
            if (official(mission.id())) {
                acts.computeIfAbsent(mission.act(), key -> new ArrayList<>()).add(mission);
            }
        }
        for (var act : acts.entrySet()) {
            List<Mission> missions = act.getValue();
            Set<ContentId> sideSteps = new HashSet<>();
            for (Mission mission : missions) {
                // A mission naming itself as side-step is left out of the set. That keeps it
                // eligible as the opening, and validateMission reports the self-reference.
                if (mission.sideStep() != null && !mission.sideStep().equals(mission.id())) {
                    sideSteps.add(mission.sideStep());
                }
            }
            Set<ContentId> reached = new HashSet<>();
            // The opening is the lowest chapter-and-order mission that is not some other mission's
            // side-step. If every mission in the act is a side-step, the first one in map order is
            // used instead, so the search always has a start.
            Mission opening = missions.stream().filter(m -> !sideSteps.contains(m.id())).min(BY_ORDER)
                .orElse(missions.getFirst());
            // An iterative depth-first walk: missions are taken from the end of pending, and the
            // reached set stops a mission from being expanded twice, which also stops cycles from
            // looping.
            List<Mission> pending = new ArrayList<>(List.of(opening));
            while (!pending.isEmpty()) {
                Mission mission = pending.removeLast();
                if (!reached.add(mission.id())) {
                    continue;
                }
                for (Mission other : missions) {
                    // A mission leads to its side-step and to every mission requiring it.
                    if (other.id().equals(mission.sideStep()) || requiresMission(other, mission.id())) {
                        pending.add(other);
                    }
                }
            }
            // Each unreached mission gets its own error at /requires, so a broken chain reports
            // every mission beyond the break.
            for (Mission mission : missions) {
                if (!reached.contains(mission.id())) {
                    error(fileOf(ContentKind.MISSION, mission.id()), "/requires",
                        "Not reachable from the first mission of act " + act.getKey());
                }
            }
        }
    }

    /**
     * An act has at most one examination. It sits alone in the chapter
     * after the act's last chapter, requires every non-side-step mission
     * of the preceding chapter, and needs function tests, a constraint
     * objective and a long enough reference.
     */
    private void examinations() {
        // Acts are keyed by the namespace string followed by the act number. This also collects
        // examinations from non-official namespaces, unlike chapterSize and reachability.
        Map<String, List<Mission>> acts = new LinkedHashMap<>();
        // This set spans all namespaces. Unlike the one in reachability, it also contains missions
        // that name themselves as side-step.
        Set<ContentId> sideSteps = new HashSet<>();
        for (Mission mission : pack.missions().values()) {
            acts.computeIfAbsent(mission.id().namespace() + mission.act(), key -> new ArrayList<>())
                .add(mission);
            if (mission.sideStep() != null) {
                sideSteps.add(mission.sideStep());
            }
        }
        for (List<Mission> missions : acts.values()) {
            // Sorting by id makes the choice of "the" examination deterministic: the smallest id
            // is validated, and every other examination in the act is only reported as a
            // duplicate.
            List<Mission> exams = missions.stream().filter(PackValidator::examination)
                .sorted(Comparator.comparing(Mission::id)).toList();
            // The last chapter of the act not counting examinations. For example, non-exam
            // missions in chapters 1 to 3 give last = 3, so the exam belongs in chapter 4. An act
            // with only examinations gives 0, so the exam belongs in chapter 1.
            int last = missions.stream().filter(m -> !examination(m))
                .mapToInt(Mission::chapter).max().orElse(0);
            for (Mission exam : exams) {
                String file = fileOf(ContentKind.MISSION, exam.id());
                String position = "act" + exam.act() + ".ch" + exam.chapter();
                if (!exam.id().equals(exams.getFirst().id())) {
                    error(file, "/type", "Act " + exam.act() + " already has an examination: " + exams.getFirst().id());
                    continue;
                }
                // The exam sharing a chapter with other missions is reported first. The
                // expected-chapter error is only checked when the chapter is otherwise empty, so
                // one misplaced exam yields one chapter error, not two.
                if (missions.stream().anyMatch(o -> !examination(o) && o.chapter() == exam.chapter())) {
                    error(file, "/chapter", "An examination is alone in its chapter, but " + position + " has other missions");
                } else if (exam.chapter() != last + 1) {
                    error(file, "/chapter", "The examination of act " + exam.act() + " belongs in chapter " + (last + 1)
                        + ", not " + position);
                }
                // Every mission of the preceding chapter except side-steps.
                List<ContentId> missing = missions.stream()
                    .filter(m -> m.chapter() == exam.chapter() - 1 && !sideSteps.contains(m.id()))
                    .map(Mission::id).filter(id -> !requiresMission(exam, id)).sorted().toList();
                if (!missing.isEmpty()) {
                    error(file, "/requires", "The examination must require every mission of act" + exam.act() + ".ch"
                        + (exam.chapter() - 1) + "; missing " + missing);
                }
                // The reference check runs even after a placement error, so one exam can collect
                // several problems in a single run.
                examinationReference(file, exam);
                // These two objective checks are independent: an exam lacking both gets two errors
                // at /objectives.
                if (exam.objectives().stream().noneMatch(o -> o instanceof Objective.FunctionTests)) {
                    error(file, "/objectives", "An examination needs a function_tests objective");
                }
                if (exam.objectives().stream().noneMatch(PackValidator::constrains)) {
                    error(file, "/objectives", "An examination needs a constraint objective: "
                        + "max_cycles, max_memory, max_lines, required_constructs, "
                        + "forbidden_constructs, no_ub or invariants");
                }
            }
        }
    }

    private void examinationReference(String file, Mission exam) {
        // Files are resolved under the root of the mission's own namespace, not the pack root.
        Path root = pack.contentRoot(exam.id().namespace());
        Path reference = ContentPackLoader.resolveContentFile(root, exam.tests().reference());
        // Skips quietly when the file is missing, because validateMission has already run
        // checkFile on the same reference.
        if (reference == null || !Files.isRegularFile(reference)) {
            return; // the file check already reported it
        }
        try {
            // Lines are counted by the compiler's sourceLines, not by raw line breaks. The file is
            // decoded as UTF-8.
            int lines = telretra.lang.compile.Compiler.sourceLines(Files.readString(reference, StandardCharsets.UTF_8));
            if (lines < EXAMINATION_MIN_LINES) {
                error(file, "/tests/reference", "An examination reference needs at least " + EXAMINATION_MIN_LINES
                    + " source lines, it has " + lines);
            }
        } catch (IOException error) {
            // A read failure becomes a problem on the same pointer instead of an exception, so the
            // rest of the validation goes on.
            error(file, "/tests/reference", "Cannot read " + exam.tests().reference());
        }
    }

    private static boolean examination(Mission mission) {
        return mission.type() == Mission.Type.EXAMINATION;
    }

    private static boolean constrains(Objective objective) {
        // These seven objective kinds limit how the program is written or how it runs, not what it
        // produces in the world. One of them is what an examination needs besides function_tests.
        return objective instanceof Objective.MaxCycles || objective instanceof Objective.MaxMemory
            || objective instanceof Objective.MaxLines
            || objective instanceof Objective.RequiredConstructs
            || objective instanceof Objective.ForbiddenConstructs
            || objective instanceof Objective.NoUndefinedBehaviour
            || objective instanceof Objective.Invariants;
    }

    /** Within a namespace, no two missions share act, chapter and order;
     *  the later id in id order is reported. */
    private void uniquePositions() {
        // Maps a position key to the first mission id that claimed it. The key includes namespace,
        // act, chapter and order, for example "telretra:act1.ch2/3".
        Map<String, ContentId> taken = new HashMap<>();
        // Sorting by id makes the report point at the larger id, whatever the pack map's order.
        List<Mission> inIdOrder = pack.missions().values().stream().sorted(Comparator.comparing(Mission::id)).toList();
        for (Mission mission : inIdOrder) {
            String position = "act" + mission.act() + ".ch" + mission.chapter();
            // putIfAbsent returns the id already stored, or null if this mission is the first at
            // that position.
            ContentId first = taken.putIfAbsent(
                mission.id().namespace() + ":" + position + "/" + mission.order(), mission.id());
            if (first != null) {
                error(fileOf(ContentKind.MISSION, mission.id()), "/order",
                    "Order " + mission.order() + " of " + position + " is already taken by " + first);
            }
        }
    }

    // ---- arenas ----------------------------------------------------------

    private void validateArena(Arena arena) {
        // "area" is kept for the arena bounds, so a declared region of that name is rejected.
        if (arena.regions().containsKey("area")) {
            error(fileOf(ContentKind.ARENA, arena.id()), "/regions/area",
                "Region name 'area' is reserved for the arena bounds");
        }
        // Wheat in an embedded layout needs a light level of at least 8.
        arena.embeddedLayout().map(Arena.Layout::pattern).ifPresent(pattern ->
            pattern.blocks().forEach((pos, state) -> {
                // Only wheat is measured. Every other block is given Crops.MIN_LIGHT so that it
                // passes. A wheat block is reported when Crops.layoutLight at its position is
                // below that minimum.
                int light = state.id().equals(Crops.WHEAT) ? Crops.layoutLight(pattern, pos) : Crops.MIN_LIGHT;
                if (light < Crops.MIN_LIGHT) {
                    // The pointer names the layer by y and the row by z, with no column, so wheat
                    // blocks in the same row share a pointer.
                    error(fileOf(ContentKind.ARENA, arena.id()), "/layout/layers/" + pos.y() + "/" + pos.z(),
                        "Wheat at " + pos + " has light " + light + ", it needs at least 8");
                }
            }));
    }

    // ---- missions --------------------------------------------------------

    private void validateMission(Mission mission) {
        String file = fileOf(ContentKind.MISSION, mission.id());
        Path root = pack.contentRoot(mission.id().namespace());
        // This flag decides which stricter rules apply: draft text, the hint count, the intro
        // dialogue, anti-solution notes and explanations.
        boolean official = official(mission.id());
        checkText(file, "/title", mission.title(), official);
        checkText(file, "/brief", mission.brief(), official);
        for (int i = 0; i < mission.hints().size(); i++) {
            checkText(file, "/hints/" + i, mission.hints().get(i), official);
        }
        // Non-official missions may have any number of hints, including none.
        if (official && mission.hints().size() != OFFICIAL_HINTS) {
            error(file, "/hints", "An official mission has " + OFFICIAL_HINTS + " hints, not " + mission.hints().size());
        }
        // The id is computed from the mission id by Dialogue.introOf. Only its presence among the
        // pack's dialogues is checked here.
        ContentId intro = Dialogue.introOf(mission.id());
        if (official && !pack.dialogues().containsKey(intro)) {
            error(file, "", "An official mission needs its intro dialogue " + intro);
        }
        checkReferences(file, "/requires", mission.requires());
        checkReferences(file, "/unlocks", mission.unlocks());
        // A mission unlocks at most one skill node.
        long nodes = mission.unlocks().stream().filter(r -> r.kind() == ContentReference.Kind.SKILL).count();
        if (nodes > 1) {
            error(file, "/unlocks", "A mission unlocks at most one skill node, not " + nodes);
        }
        for (int i = 0; i < mission.curriculum().size(); i++) {
            String tag = mission.curriculum().get(i);
            // Curriculum tags are matched against the notion ids by exact string equality, with a
            // linear scan of pack.curriculum for each tag.
            if (pack.curriculum().stream().noneMatch(notion -> notion.id().equals(tag))) {
                error(file, "/curriculum/" + i, "Unknown curriculum notion '" + tag + "'");
            }
        }
        if (!pack.profiles().containsKey(mission.languageProfile())) {
            error(file, "/language_profile", "Unknown language profile " + mission.languageProfile());
        }
        // When the template arena is unknown, the fit checks are skipped, so missing spawns or
        // regions are not reported until the arena exists.
        Arena arena = pack.arenas().get(mission.arena().template());
        if (arena == null) {
            error(file, "/arena/template", "Unknown arena " + mission.arena().template());
        } else {
            // identity keeps the mission's own pointers, such as /bots/0/spawn.
            checkArenaFit(file, arena, mission, UnaryOperator.identity());
        }
        for (int i = 0; i < mission.bots().size(); i++) {
            Mission.Bot bot = mission.bots().get(i);
            String pointer = "/bots/" + i;
            AutomatonDefinition model = pack.automata().get(bot.type());
            if (model == null) {
                error(file, pointer + "/type", "Unknown automaton " + bot.type());
            } else {
                try {
                    // Builds an inventory only to test it: the constructor throwing
                    // IllegalArgumentException is what signals that the bot's items exceed the
                    // model's slots.
                    Inventory.of(model.inventorySlots(), bot.inventory());
                } catch (IllegalArgumentException overflow) {
                    error(file, pointer + "/inventory", "The inventory does not fit the "
                        + model.inventorySlots() + " slots of " + bot.type());
                }
            }
            // A bot without a start file is allowed. When one is named, it must exist under the
            // mission's namespace root.
            if (bot.start() != null) {
                checkFile(file, pointer + "/start", root, bot.start());
            }
        }
        for (int i = 0; i < mission.objectives().size(); i++) {
            Objective objective = mission.objectives().get(i);
            String pointer = "/objectives/" + i;
            // The switch covers every objective kind explicitly, so the kinds without
            // mission-level checks still appear as empty cases.
            switch (objective) {
                case Objective.RegionMatches matches -> {
                    if (!pack.targets().containsKey(matches.target())) {
                        error(file, pointer + "/target", "Unknown target " + matches.target());
                    }
                }
                case Objective.RequiredConstructs required -> checkConstructs(file, pointer + "/features/", required.features());
                case Objective.ForbiddenConstructs forbidden -> checkConstructs(file, pointer + "/features/", forbidden.features());
                case Objective.FunctionTests tests -> {
                    checkCases(file, pointer + "/visible/", tests.visible());
                    checkCases(file, pointer + "/hidden/", tests.hidden());
                    // Function tests need an objective that main itself drives.
                    if (mission.objectives().stream().noneMatch(PackValidator::drivenByMain)) {
                        error(file, pointer, "function_tests needs an objective main drives: "
                            + "region_matches, chest_contains, entity_present, entity_absent, "
                            + "console_output or bot_inventory");
                    }
                }
                case Objective.ChestContains unused -> { }
                case Objective.EntityPresent unused -> { }
                case Objective.EntityAbsent unused -> { }
                case Objective.MaxCycles unused -> { }
                case Objective.MaxMemory unused -> { }
                case Objective.MaxLines unused -> { }
                case Objective.NoUndefinedBehaviour unused -> { }
                case Objective.Invariants unused -> { }
                case Objective.BotInventory unused -> { }
                case Objective.ConsoleOutput console -> {
                    // Bot indexes are zero-based: with 2 bots, bot 2 and above do not exist. A
                    // negative index is not caught here.
                    if (console.bot() >= mission.bots().size()) {
                        error(file, pointer + "/bot", "Bot " + console.bot() + " does not exist, the mission has "
                            + mission.bots().size() + " bots");
                    }
                }
            }
        }
        List<String> protectedRegions = mission.constraints().protectedRegions();
        // Protected regions are only accepted if the arena resets on retry.
        if (!protectedRegions.isEmpty() && !mission.arena().resetOnRetry()) {
            error(file, "/constraints/protected_regions", "Protected regions need reset_on_retry");
        }
        // A variant's arena must pass the same fit checks as the template.
        Set<String> variantIds = new HashSet<>();
        // Each variant needs a unique id. Only variants that name an arena get the fit and layout
        // checks.
        for (int i = 0; i < mission.variants().size(); i++) {
            Mission.Variant variant = mission.variants().get(i);
            if (!variantIds.add(variant.id())) {
                error(file, "/variants/" + i + "/id", "Duplicate variant id '" + variant.id() + "'");
            }
            if (variant.arena() == null) {
                continue;
            }
            String pointer = "/variants/" + i + "/arena";
            Arena variantArena = pack.arenas().get(variant.arena());
            if (variantArena == null) {
                error(file, pointer, "Unknown arena " + variant.arena());
                continue;
            }
            // Every fit problem of a variant is reported at the variant's arena pointer, because
            // the lambda ignores the pointer it is given.
            checkArenaFit(file, variantArena, mission, ignored -> pointer);
            if (variantArena.embeddedLayout().isEmpty()) {
                error(file, pointer, "Variant arena needs an embedded layout");
            }
        }
        // allMatch is true on an empty list, so a mission with no variants at all is also reported
        // here.
        if (mission.variants().stream().allMatch(Mission.Variant::hidden)) {
            error(file, "/variants", "A mission needs at least one visible variant");
        }
        ContentId sideStep = mission.sideStep();
        Mission stepped = sideStep == null ? null : pack.missions().get(sideStep);
        // The conditions are tested in order (self, unknown, requires its parent), so only the
        // first that applies is reported.
        if (sideStep != null && sideStep.equals(mission.id())) {
            error(file, "/side_step", "A mission cannot be its own side-step");
        } else if (sideStep != null && stepped == null) {
            error(file, "/side_step", "Unknown side-step mission " + sideStep);
        } else if (stepped != null && requiresMission(stepped, mission.id())) {
            error(file, "/side_step", "A side-step cannot require its parent");
        }
        for (int i = 0; i < mission.stars().size(); i++) {
            // The star condition tree is walked recursively, and every construct it names is
            // checked under the same pointer.
            checkConstruct(file, "/stars/" + i + "/cond", mission.stars().get(i).condition());
        }
        checkFile(file, "/tests/reference", root, mission.tests().reference());
        List<Mission.AntiSolution> anti = mission.tests().anti();
        // Fewer than MIN_ANTI_SOLUTIONS is an error, even though each anti-solution present is
        // still checked below.
        if (anti.size() < MIN_ANTI_SOLUTIONS) {
            error(file, "/tests/anti", "A mission needs at least " + MIN_ANTI_SOLUTIONS + " anti-solutions, not " + anti.size());
        }
        for (int i = 0; i < anti.size(); i++) {
            checkFile(file, "/tests/anti/" + i + "/file", root, anti.get(i).file());
            String code = anti.get(i).code();
            // A named diagnostic code must exist.
            if (code != null && DiagnosticCode.byId(code).isEmpty()) {
                error(file, "/tests/anti/" + i + "/code", "Unknown diagnostic code " + code);
            }
            if (official && anti.get(i).note().contains(PEDAGOGY_MARKER)) {
                error(file, "/tests/anti/" + i + "/note", "Anti-solution note is still a draft ('" + PEDAGOGY_MARKER + "')");
            }
            MessageKey explanation = anti.get(i).explanation();
            // A present explanation is checked like any text, and strictly for official content.
            // An absent one is only an error for official missions.
            if (explanation != null) {
                checkText(file, "/tests/anti/" + i + "/explanation", explanation, official);
            } else if (official) {
                error(file, "/tests/anti/" + i, "Official anti-solution needs an explanation");
            }
        }
    }

    private void validateProfile(LanguageProfileData profile, Map<ContentId, LanguageProfile> converted) {
        String file = fileOf(ContentKind.LANGUAGE_PROFILE, profile.id());
        ContentId parent = profile.parent();
        // An unknown parent is reported here. findCycle skips dangling parents, so this is the
        // only report for them.
        if (parent != null && !pack.profiles().containsKey(parent)) {
            error(file, "/extends", "Unknown parent profile " + parent);
        }
        // An unlock key names a feature, a header or a function.
        for (var unlock : profile.unlocks().entrySet()) {
            // Each unlock is checked twice: the target profile must exist, and the key must be a
            // known feature, header or function.
            if (!pack.profiles().containsKey(unlock.getValue())) {
                error(file, "/unlocks/" + unlock.getKey(), "Unknown profile " + unlock.getValue());
            }
            String key = unlock.getKey();
            if (LanguageFeature.byId(key).isEmpty() && !ProfileConverter.isKnownHeader(key)
                    && !ProfileConverter.isKnownFunction(key)) {
                error(file, "/unlocks/" + key, "'" + key + "' is no known feature, header or function");
            }
        }
        for (int i = 0; i < profile.features().size(); i++) {
            String feature = profile.features().get(i);
            if (LanguageFeature.byId(feature).isEmpty()) {
                error(file, "/features/" + i, "Unknown language feature '" + feature + "'");
            }
        }
        for (int i = 0; i < profile.headers().size(); i++) {
            String header = profile.headers().get(i);
            if (!ProfileConverter.isKnownHeader(header)) {
                error(file, "/headers/" + i, "Unknown header '" + header + "'");
            }
        }
        for (int i = 0; i < profile.functions().size(); i++) {
            String function = profile.functions().get(i);
            if (!ProfileConverter.isKnownFunction(function)) {
                error(file, "/functions/" + i, "Unknown function '" + function + "'");
            }
        }
        // May be null if conversion produced no entry for this id. The allows check below is then
        // skipped.
        LanguageProfile runtime = converted.get(profile.id());
        for (var alternative : profile.alternatives().entrySet()) {
            String pointer = "/alternatives/" + alternative.getKey();
            if (LanguageFeature.byId(alternative.getKey()).isEmpty()) {
                error(file, pointer, "Unknown language feature '" + alternative.getKey() + "'");
            }
            // The suggested alternative is checked even when the key feature itself is unknown.
            // That case gives two errors on one pointer.
            var suggested = LanguageFeature.byId(alternative.getValue());
            if (suggested.isEmpty()) {
                error(file, pointer, "Unknown language feature '" + alternative.getValue() + "'");
            } else if (runtime != null && !runtime.allows(suggested.get())) {
                // A suggested alternative must be allowed by the profile itself.
                error(file, pointer, "The alternative '" + alternative.getValue() + "' is not allowed by this profile");
            }
        }
    }

    private void validateAutomaton(AutomatonDefinition automaton) {
        String file = fileOf(ContentKind.AUTOMATON, automaton.id());
        String displayKey = AutomatonDefinition.displayKeyOf(automaton.id());
        // The display key must equal the value derived from the automaton id.
        if (!automaton.display().value().equals(displayKey)) {
            error(file, "/display", "The display key of this automaton is " + displayKey);
        }
        // The declared functions must be exactly those the converter knows for this model.
        List<String> expected = ProfileConverter.functionsOf(automaton.id());
        for (int i = 0; i < automaton.functions().size(); i++) {
            String function = automaton.functions().get(i);
            if (!expected.contains(function)) {
                error(file, "/functions/" + i, "'" + function + "' is no role function of " + automaton.id());
            }
        }
        // ... and every expected function must be declared.
        List<String> missing = new ArrayList<>(expected);
        // removeAll drops every declared name, leaving only the expected functions that were never
        // declared.
        missing.removeAll(automaton.functions());
        if (!missing.isEmpty()) {
            error(file, "/functions", automaton.id() + " must declare its role functions " + missing);
        }
    }

    private void validateSkillNode(SkillTreeNode node) {
        String file = fileOf(ContentKind.SKILL_TREE_NODE, node.id());
        // Skill node titles only need to be catalogued. There is no draft check because checkKey
        // is used, not checkText.
        checkKey(file, "/title", node.title());
        for (int i = 0; i < node.prerequisites().size(); i++) {
            ContentId prerequisite = node.prerequisites().get(i);
            if (!pack.skillNodes().containsKey(prerequisite)) {
                error(file, "/prerequisites/" + i, "Unknown skill node " + prerequisite);
            }
        }
        for (int i = 0; i < node.unlocks().codex().size(); i++) {
            ContentId codex = node.unlocks().codex().get(i);
            if (!pack.codexEntries().containsKey(codex)) {
                error(file, "/unlocks/codex/" + i, "Unknown codex entry " + codex);
            }
        }
    }

    private void validateQuest(Quest quest) {
        String file = fileOf(ContentKind.QUEST, quest.id());
        // Quest text is always checked for draft keys.
        checkText(file, "/title", quest.title(), true);
        checkText(file, "/text", quest.text(), true);
        checkText(file, "/hint", quest.hint(), true);
        // The length counts the full string form of the id, not just the path.
        if (quest.id().toString().length() > MAX_QUEST_ID) {
            error(file, "", "A quest id is at most 128 characters");
        }
        // Two quests may not share an order; the later id is reported.
        pack.quests().values().stream()
            .filter(other -> other.order() == quest.order() && other.id().compareTo(quest.id()) < 0)
            .findFirst().ifPresent(first -> error(file, "/order", "Order " + quest.order() + " is already taken by " + first.id()));
        for (int i = 0; i < quest.codex().size(); i++) {
            ContentReference grant = quest.codex().get(i);
            // The length limit is tested first, then the kind, then whether the entry exists, so
            // each grant gets at most one of these errors.
            if (grant.toString().length() > MAX_QUEST_ID) {
                error(file, "/codex/" + i, "A quest grant is at most 128 characters");
            } else if (grant.kind() != ContentReference.Kind.CODEX) {
                error(file, "/codex/" + i, "A quest grants codex: references only, not " + grant);
            } else if (!pack.codexEntries().containsKey(grant.target())) {
                error(file, "/codex/" + i, "Unknown codex entry " + grant.target());
            }
        }
        for (int i = 0; i < quest.requires().size(); i++) {
            ContentId required = quest.requires().get(i);
            if (!pack.quests().containsKey(required)) {
                error(file, "/requires/" + i, "Unknown quest " + required);
            }
        }
        // The "/reward" pointer is what lets checkStacks accept the Telretra reward items.
        checkStacks(file, "/reward", quest.reward());
        // A subject is only valid on an install event. A quest of any other event must leave it
        // null.
        if (quest.subject() != null && quest.event() != Quest.Event.INSTALL) {
            error(file, "/subject", "Only an install quest names a subject");
        }
        Quest.Run run = quest.run();
        // A quest without a run ends here, so all run checks below assume run is non-null.
        if (run == null) {
            return;
        }
        checkStacks(file, "/run/inventory", run.inventory());
        // The sandbox id is exempt from both the existence check and the official act 1 check.
        boolean sandbox = run.profile().equals(Quest.Run.SANDBOX);
        if (!sandbox && !pack.profiles().containsKey(run.profile())) {
            error(file, "/run/profile", "Unknown language profile " + run.profile());
        } else if (!sandbox && (!official(run.profile()) || !run.profile().path().startsWith("act1.ch"))) {
            // Besides the sandbox, a run may only use an official act 1 profile.
            error(file, "/run/profile",
                "A run uses " + Quest.Run.SANDBOX + " or an official act 1 profile, not " + run.profile());
        }
        AutomatonDefinition model = pack.automata().get(run.model());
        if (model == null) {
            error(file, "/run/model", "Unknown automaton " + run.model());
        } else {
            try {
                // As for mission bots, a constructor exception is what shows that the run
                // inventory does not fit.
                Inventory.of(model.inventorySlots(), run.inventory());
            } catch (IllegalArgumentException overflow) {
                error(file, "/run/inventory", "The inventory does not fit the " + model.inventorySlots() + " slots of "
                    + run.model());
            }
        }
        checkFile(file, "/run/reference", pack.contentRoot(quest.id().namespace()), run.reference());
        // The run's arena is named after the quest and is its own template.
        if (!run.arena().id().equals(quest.id())) {
            error(file, "/run/arena/id", "The run arena is named after its quest, " + quest.id());
        }
        if (!run.arena().template().equals(quest.id())) {
            error(file, "/run/arena/template", "The run arena is its own template, " + quest.id());
        }
        // The run is checked against its arena as a mission.
        checkArenaFit(file, run.arena(), run.asMission(quest),
            pointer -> pointer.startsWith("/bots/") ? "/run/arena/spawns" : pointer);
        for (int i = 0; i < run.objectives().size(); i++) {
            Objective objective = run.objectives().get(i);
            String pointer = "/run/objectives/" + i;
            // A run may be judged only on region matches, entity presence or absence, and bot
            // inventory. Every other kind goes to default and is an error.
            switch (objective) {
                case Objective.RegionMatches matches -> {
                    if (!pack.targets().containsKey(matches.target())) {
                        error(file, pointer + "/target", "Unknown target " + matches.target());
                    }
                }
                case Objective.EntityPresent present -> { }
                case Objective.EntityAbsent absent -> { }
                case Objective.BotInventory inventory -> { }
                default -> error(file, pointer, "A quest run cannot judge a " + objective.type() + " objective");
            }
        }
        // A run's arena is at most 16 blocks along each axis.
        BlockPos size = run.arena().size();
        // Each axis is tested on its own. For example, 16x17x4 fails because of y.
        if (size.x() > 16 || size.y() > 16 || size.z() > 16) {
            error(file, "/run/arena/size", "A run arena is at most 16 blocks along each axis, not " + size.x() + "x"
                + size.y() + "x" + size.z());
        }
    }

    /** A stack holds 1 to 64 of a vanilla item; a reward may also give
     *  one of the Telretra reward items. */
    private void checkStacks(String file, String pointer, Map<ContentId, Integer> stacks) {
        // The pointer string also tells whether these stacks are a reward, so the same helper
        // serves both reward and run inventory.
        boolean reward = pointer.equals("/reward");
        stacks.forEach((item, count) -> {
            // An item outside the minecraft namespace is accepted only in a reward, and then only
            // if it is one of the two listed items. Otherwise the message lists those items when
            // the stacks are a reward.
            if (!item.namespace().equals("minecraft") && !(reward && TELRETRA_REWARDS.contains(item))) {
                error(file, pointer, "Only minecraft items can be given here, not " + item + (reward
                    ? TELRETRA_REWARDS.stream().map(ContentId::toString).collect(Collectors.joining(", ", " (or ", ")")) : ""));
            }
            // Counts outside 1 to Inventory.MAX_STACK are reported, for example 0 or a negative
            // count.
            if (count < 1 || count > Inventory.MAX_STACK) {
                error(file, pointer, "A stack of " + item + " holds 1 to 64, not " + count);
            }
        });
    }

    private void validateCodexEntry(CodexEntry entry) {
        String file = fileOf(ContentKind.CODEX_ENTRY, entry.id());
        Path root = pack.contentRoot(entry.id().namespace());
        boolean official = official(entry.id());
        checkKey(file, "/title", entry.title());
        // The body is checked by checkCodexBody against the localized texts, not by checkKey
        // against the English catalogue.
        checkCodexBody(file, entry, official);
        checkKey(file, "/sections/idea", entry.sections().idea());
        checkKey(file, "/sections/example", entry.sections().example());
        checkKey(file, "/sections/pitfalls", entry.sections().pitfalls());
        checkKey(file, "/sections/real_world", entry.sections().realWorld());
        // The two fields depend on each other. An example file needs expected_output only for
        // official entries, while expected_output always needs an example file.
        if (entry.exampleFile() != null) {
            checkFile(file, "/example_file", root, entry.exampleFile());
            if (official && entry.expectedOutput() == null) {
                error(file, "/expected_output", "Official Codex example needs expected_output");
            }
        }
        if (entry.expectedOutput() != null) {
            if (entry.exampleFile() == null) {
                error(file, "/expected_output", "expected_output needs example_file");
            }
            // The expected output file is checked for existence even when example_file is missing,
            // so both problems can be reported together.
            checkFile(file, "/expected_output", root, entry.expectedOutput());
        }
        for (int i = 0; i < entry.relatedNodes().size(); i++) {
            ContentId node = entry.relatedNodes().get(i);
            if (!pack.skillNodes().containsKey(node)) {
                error(file, "/related_nodes/" + i, "Unknown skill node " + node);
            }
        }
    }

    /** The Codex body must have a text in every locale of CODEX_HEADINGS.
     *  An official body must also be keyed after its entry, carry every
     *  heading of its locale and hold no draft marker. */
    private void checkCodexBody(String file, CodexEntry entry, boolean official) {
        String namespace = entry.id().namespace();
        MessageKey body = entry.body();
        // For official entries the body key must equal the entry path exactly.
        if (official && !body.value().equals(entry.id().path())) {
            error(file, "/body", "An official codex body key is the entry path, " + entry.id().path());
        }
        for (var headings : CODEX_HEADINGS.entrySet()) {
            String locale = headings.getKey().code();
            // Each locale that has headings is read from the namespace's text store. A missing
            // locale text is an error for any namespace.
            var text = pack.texts(namespace).read(headings.getKey(), body);
            if (text.isEmpty()) {
                // The message gives the expected Markdown location: dots in the key become
                // directory separators, so key a.b in en_us maps to
                // data/<namespace>/text/en_us/a/b.md.
                error(file, "/body", "No " + locale + " text for " + body + ": data/" + namespace + "/text/" + locale
                    + "/" + body.value().replace('.', '/') + ".md");
                continue;
            }
            if (!official) {
                continue;
            }
            for (String heading : headings.getValue()) {
                // Headings are matched as plain substrings anywhere in the text, so their order
                // and position in the text are not checked.
                if (!text.get().contains(heading)) {
                    error(file, "/body", "The " + locale + " text of " + body + " lacks the heading '" + heading + "'");
                }
            }
            if (text.get().contains(PEDAGOGY_MARKER)) {
                error(file, "/body", "The " + locale + " text of " + body + " is still a draft ('" + PEDAGOGY_MARKER + "')");
            }
        }
    }

    private void checkReferences(String file, String pointer, List<ContentReference> references) {
        for (int i = 0; i < references.size(); i++) {
            ContentReference reference = references.get(i);
            // The switch is exhaustive over the reference kinds. Recipe references always count as
            // known.
            boolean known = switch (reference.kind()) {
                case MISSION -> pack.missions().containsKey(reference.target());
                case SKILL -> pack.skillNodes().containsKey(reference.target());
                case CODEX -> pack.codexEntries().containsKey(reference.target());
                case RECIPE -> true; // recipes are not checked
            };
            if (!known) {
                error(file, pointer + "/" + i, "Unknown " + reference.kind().prefix() + " " + reference.target());
            }
        }
    }

    /**
     * The parts of a mission that must exist in the arena it runs on:
     * every bot spawns there, and every region it names is defined there.
     */
    private void checkArenaFit(String file, Arena arena, Mission mission, UnaryOperator<String> pointer) {
        for (int i = 0; i < mission.bots().size(); i++) {
            Mission.Bot bot = mission.bots().get(i);
            // Spawns are matched by name. Each bot's missing spawn is reported on its own.
            if (arena.spawn(bot.spawn()).isEmpty()) {
                error(file, pointer.apply("/bots/" + i + "/spawn"), "Arena " + arena.id() + " has no spawn '" + bot.spawn() + "'");
            }
        }
        // Only objectives that name a region are checked against the arena; other kinds fall to
        // default.
        for (int i = 0; i < mission.objectives().size(); i++) {
            String region = "/objectives/" + i + "/region";
            Objective objective = mission.objectives().get(i);
            switch (objective) {
                case Objective.RegionMatches matches -> {
                    checkRegion(file, pointer.apply(region), arena, matches.region());
                    // Checked after the region. checkTarget does nothing when the region is
                    // missing, so the problem is not reported twice.
                    checkTarget(file, pointer.apply("/objectives/" + i + "/target"), arena, matches);
                }
                case Objective.ChestContains chest -> checkRegion(file, pointer.apply(region), arena, chest.region());
                case Objective.EntityPresent present -> checkRegion(file, pointer.apply(region), arena, present.region());
                case Objective.EntityAbsent absent -> checkRegion(file, pointer.apply(region), arena, absent.region());
                default -> { }
            }
        }
        List<String> forbiddenRegions = mission.constraints().forbiddenRegions();
        for (int i = 0; i < forbiddenRegions.size(); i++) {
            checkRegion(file, pointer.apply("/constraints/forbidden_regions/" + i), arena, forbiddenRegions.get(i));
        }
        // Protected regions need an embedded layout to restore them from.
        List<String> protectedRegions = mission.constraints().protectedRegions();
        for (int i = 0; i < protectedRegions.size(); i++) {
            checkRegion(file, pointer.apply("/constraints/protected_regions/" + i), arena, protectedRegions.get(i));
        }
        // Each protected region must exist, and the arena also needs an embedded layout.
        if (!protectedRegions.isEmpty() && arena.embeddedLayout().isEmpty()) {
            error(file, pointer.apply("/constraints/protected_regions"), "Protected regions need an embedded layout in arena "
                + arena.id());
        }
    }

    private void checkRegion(String file, String pointer, Arena arena, String region) {
        if (arena.region(region).isEmpty()) {
            error(file, pointer, "Arena " + arena.id() + " has no region '" + region + "'");
        }
    }

    /** Every argument and expected result of a function test case must
     *  parse as a value. */
    private void checkCases(String file, String pointer, List<Objective.FunctionTestCase> cases) {
        for (int j = 0; j < cases.size(); j++) {
            // Copies the arguments so the expected value can be appended without changing the test
            // case. Each bad value gets its own error under the case index.
            List<String> values = new ArrayList<>(cases.get(j).arguments());
            values.add(cases.get(j).expected());
            for (String value : values) {
                if (Objective.FunctionTestCase.value(value).isEmpty()) {
                    error(file, pointer + j, "'" + value + "' is no integer value");
                }
            }
        }
    }

    /** Objectives that the program's main drives through the world. */
    private static boolean drivenByMain(Objective objective) {
        return objective instanceof Objective.RegionMatches
            || objective instanceof Objective.ChestContains
            || objective instanceof Objective.EntityPresent
            || objective instanceof Objective.EntityAbsent
            || objective instanceof Objective.ConsoleOutput
            || objective instanceof Objective.BotInventory;
    }

    private void checkConstructs(String file, String pointer, List<String> ids) {
        for (int i = 0; i < ids.size(); i++) {
            checkConstruct(file, pointer + i, ids.get(i));
        }
    }

    /** Checks every construct a star condition names; combinators recurse,
     *  measured conditions name none. */
    private void checkConstruct(String file, String pointer, StarCondition condition) {
        switch (condition) {
            case StarCondition.UsesFeature uses -> checkConstruct(file, pointer, uses.feature());
            case StarCondition.And and -> {
                checkConstruct(file, pointer, and.left());
                checkConstruct(file, pointer, and.right());
            }
            case StarCondition.Or or -> {
                checkConstruct(file, pointer, or.left());
                checkConstruct(file, pointer, or.right());
            }
            case StarCondition.Not not -> checkConstruct(file, pointer, not.operand());
            case StarCondition.CyclesAtMost unused -> { }
            case StarCondition.SourceLinesAtMost unused -> { }
            case StarCondition.ObjectivesComplete unused -> { }
        }
    }

    // A construct id must be well formed, and a called function must be known.
    private void checkConstruct(String file, String pointer, String id) {
        // The well-formedness test runs first. The called function is only looked up for ids that
        // are already well formed.
        if (!ConstructIds.isWellFormed(id)) {
            error(file, pointer, "Malformed construct id '" + id + "'");
        } else if (id.startsWith("calls:") && !ProfileConverter.isKnownFunction(id.substring("calls:".length()))) {
            error(file, pointer, "Unknown function in '" + id + "'");
        }
    }

    /**
     * The objective's region must be exactly the target pattern placed at
     * the region's minimum corner.
     */
    private void checkTarget(String file, String pointer, Arena arena, Objective.RegionMatches objective) {
        Target target = pack.targets().get(objective.target());
        if (target == null) {
            return; // the id check already reported
        }
        Optional<Region> region = arena.region(objective.region());
        // Places the target pattern with its minimum corner at the region's minimum and requires
        // the resulting region to equal the declared one. For example, a 3x1x3 target against a
        // 3x2x3 region fails, and the message gives both sizes.
        if (region.isPresent() && !target.pattern().regionAt(region.get().min()).equals(region.get())) {
            BlockPos size = target.pattern().size();
            Region extent = region.get();
            error(file, pointer, "Target " + objective.target() + " is " + size.x() + "x" + size.y() + "x" + size.z()
                + " but region '" + objective.region() + "' is " + extent.sizeX() + "x" + extent.sizeY() + "x"
                + extent.sizeZ());
        }
    }

    private void validateSnippet(Snippet snippet) {
        String file = fileOf(ContentKind.SNIPPET, snippet.id());
        // Snippet text is always checked for draft keys.
        checkText(file, "/title", snippet.title(), true);
        checkText(file, "/text", snippet.text(), true);
        // The literal 128 is the same limit as MAX_QUEST_ID.
        if (snippet.id().toString().length() > 128) {
            error(file, "", "A snippet id is at most 128 characters");
        }
        ContentId model = snippet.model();
        if (model != null && !pack.automata().containsKey(model)) {
            error(file, "/model", "Unknown automaton " + model);
        }
        // The pointer is empty, so the problem is attached to the snippet file as a whole.
        checkFile(file, "", pack.contentRoot(snippet.id().namespace()), snippet.codeFile());
    }

    // ---- shared machinery --------------------------------------------------

    private void checkFile(String file, String pointer, Path root, String relative) {
        // A null result from the resolver counts as missing, the same as a path that is not a
        // regular file.
        Path resolved = ContentPackLoader.resolveContentFile(root, relative);
        if (resolved == null || !Files.isRegularFile(resolved)) {
            // The message gives the namespace root relative to the pack root, not an absolute
            // path.
            error(file, pointer, "Missing file " + relative + " under " + ContentPackLoader.relativize(pack.root(), root));
        }
    }

    private void checkKey(String file, String pointer, MessageKey key) {
        // With an empty catalogue, keys are not checked.
        if (!pack.catalogueKeys().isEmpty() && !pack.catalogueKeys().contains(key.value())) {
            error(file, pointer, "Key " + key + " is not in the English catalogue");
        }
    }

    /**
     * A key must be catalogued; for official content it must also not be
     * a draft key.
     */
    private void checkText(String file, String pointer, MessageKey key, boolean official) {
        // Every key is checked for the catalogue first. The draft test applies only when official
        // is true.
        checkKey(file, pointer, key);
        if (!official) {
            return;
        }
        if (pack.draftKeys().contains(key.value())) {
            error(file, pointer, "Key " + key + " is still a draft ('" + PEDAGOGY_MARKER + "')");
        }
    }

    /** Depth-first search for cycles; reports each distinct cycle path once. */
    private <T> void detectCycles(ContentKind kind, Map<ContentId, T> objects,
                                  Function<T, List<ContentId>> edges, String property) {
        // Holds ids that have been fully explored with no cycle found. It is shared across start
        // points, so later searches stop early at them.
        Set<ContentId> done = new HashSet<>();
        for (var entry : objects.entrySet()) {
            List<ContentId> path = new ArrayList<>();
            Set<ContentId> onPath = new HashSet<>();
            // Each start id gets a fresh path and onPath, so a stale stack from an earlier search
            // cannot cause a false cycle.
            if (findCycle(entry.getKey(), objects, edges, done, onPath, path)) {
                // The last id of `path` closes the cycle; report from its first occurrence.
                ContentId start = path.get(path.size() - 1);
                int from = path.indexOf(start);
                String cycle = String.join(" -> ", path.subList(from, path.size()).stream().map(ContentId::toString).toList());
                error(fileOf(kind, entry.getKey()), "/" + property, "Cycle in " + property + ": " + cycle);
                // Marking every id on the path as done stops the same cycle from being reported
                // again from b or c. It also covers the lead-in a.
                done.addAll(path);
            }
        }
    }

    private <T> boolean findCycle(ContentId id, Map<ContentId, T> objects,
                                  Function<T, List<ContentId>> edges,
                                  Set<ContentId> done, Set<ContentId> onPath, List<ContentId> path) {
        // Ids already done are skipped before the on-path test.
        if (done.contains(id)) {
            return false;
        }
        // Meeting an id that is already on the current stack closes a cycle. The id is appended
        // again so the caller can find where the cycle begins.
        if (onPath.contains(id)) {
            path.add(id);
            return true;
        }
        T object = objects.get(id);
        if (object == null) {
            return false; // dangling references are reported by the per-kind checks
        }
        onPath.add(id);
        path.add(id);
        for (ContentId next : edges.apply(object)) {
            // On success the method returns at once without popping the path, so the caller sees
            // the full path that leads into the cycle.
            if (findCycle(next, objects, edges, done, onPath, path)) {
                return true;
            }
        }
        // Backtracking: a node whose edges lead to no cycle leaves the stack and is marked done.
        onPath.remove(id);
        path.remove(path.size() - 1);
        done.add(id);
        return false;
    }

    private static String fileOf(ContentKind kind, ContentId id) {
        // Builds the pack-relative JSON path from the namespace, the kind's directory and the id
        // path. For example, namespace telretra and path act1/m1 give
        // data/telretra/telretra/<directory>/act1/m1.json.
        return "data/" + id.namespace() + "/telretra/" + kind.directory() + "/" + id.path() + ".json";
    }

    private void error(String file, String pointer, String message) {
        // Every error goes through here. Warnings are added to problems directly.
        problems.add(ContentProblem.error(file, pointer, message));
    }
}
