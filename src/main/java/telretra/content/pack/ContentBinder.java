/*
 * Converts parsed JSON documents of a content pack into model records. Each package-level bindX
 * method wraps a document root in a JsonCursor and reads required fields, optional fields with
 * fallbacks, and nested lists through small private helpers. Those helpers turn text into
 * ContentId, MessageKey, ContentReference, BlockPos and item-count maps. Objectives, arenas,
 * layouts and quest runs are bound by shared helpers, so changing one changes every document kind
 * that reaches it. Four error texts are produced by call sites that are linked lazily and cached
 * in the Linkage cells, and the bootstrap handle that links them is cached there too.
 */
package telretra.content.pack;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.CurriculumNotion;
import telretra.content.model.Dialogue;
import telretra.content.model.LanguageProfileData;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.model.StarCondition;
import telretra.content.model.StarConditionParser;
import telretra.content.model.Target;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.Region;
import telretra.i18n.MessageKey;

import tools.jackson.databind.JsonNode;

/**
 * Binds parsed pack JSON documents into content records.
 */
final class ContentBinder {
    /**
     * Private, so the class is reached only through its static binders.
     */
    private ContentBinder() {
    }

    /**
     * schemaVersion, id, version and license come from the "telretra" object, while pack_format and
     * description come from "pack".
     */
    static PackDescriptor bindDescriptor(final JsonNode document) {
        // The descriptor is split across two top-level objects, so both sections are taken from
        // the same root before any field is read.
        final JsonCursor cursor = JsonCursor.root(document);
        final JsonCursor pack = cursor.field("pack");
        final JsonCursor telretraSection = cursor.field("telretra");

        // Constructor arguments are evaluated left to right, so the first missing or malformed
        // field in this order is the one reported.
        return new PackDescriptor(
                telretraSection.field("schemaVersion").integer(),
                pack.field("pack_format").integer(),
                pack.field("description").string(),
                contentId(telretraSection.field("id")),
                telretraSection.field("version").string(),
                telretraSection.field("license").string()
        );
    }

    /**
     * Binds one mission document. Absent variants fall back to a one-element list holding
     * Mission.Variant.DEFAULT, an absent side_step becomes null, and absent requires, unlocks and
     * curriculum go through listOr. Bots, objectives, stars, hints and tests.anti have no fallback
     * and are read with field(...).list.
     */
    static Mission bindMission(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);
        // The arena, constraints and tests sub-objects are resolved before the lambda and then
        // read inside it. Arena flags instanced and reset_on_retry default to true when missing.
        final JsonCursor arena = cursor.field("arena");
        final JsonCursor constraints = cursor.field("constraints");
        final JsonCursor tests = cursor.field("tests");

        // Constraints get their own nested build around the constraints cursor, while the arena
        // and tests records are built directly inside the mission's lambda.
        return cursor.build(() -> new Mission(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                cursor.field("act").integer(),
                cursor.field("chapter").integer(),
                cursor.field("order").integer(),
                cursor.field("type").parse(Mission.Type::fromJson),
                messageKey(cursor.field("title")),
                messageKey(cursor.field("brief")),
                cursor.listOr("requires", ContentBinder::reference),
                cursor.listOr("unlocks", ContentBinder::reference),
                contentId(cursor.field("language_profile")),
                new Mission.ArenaReference(
                        contentId(arena.field("template")),
                        arena.boolOr("instanced", true),
                        arena.boolOr("reset_on_retry", true)
                ),
                cursor.field("bots").list(ContentBinder::bot),
                cursor.field("objectives").list(ContentBinder::objective),
                constraints.build(() -> new Mission.Constraints(
                        constraints.field("max_ticks").integer(),
                        constraints.listOr("forbidden_regions", JsonCursor::string),
                        constraints.listOr("protected_regions", JsonCursor::string)
                )),
                cursor.field("stars").list(ContentBinder::star),
                new Mission.Tests(
                        tests.field("reference").string(),
                        tests.field("anti").list(ContentBinder::antiSolution)
                ),
                cursor.field("hints").list(ContentBinder::messageKey),
                cursor.optionalField("variants")
                        .map(fields -> fields.list(ContentBinder::variant))
                        .orElse(RuntimeCompat.listOf(Mission.Variant.DEFAULT)),
                cursor.optionalField("side_step").map(ContentBinder::missionReference).orElse(null),
                cursor.listOr("curriculum", JsonCursor::string)
        ));
    }

    /**
     * Accepts only references whose kind is MISSION and returns just the target id. Text that
     * parses to any other kind is rejected with the message from missionReferenceMessage, thrown
     * from inside cursor.parse.
     */
    private static ContentId missionReference(final JsonCursor cursor) {
        return cursor.parse(text -> {
            ContentReference reference = ContentReference.parse(text);
            if (reference.kind() != ContentReference.Kind.MISSION) {
                throw new IllegalArgumentException(missionReferenceMessage(text));
            }
            return reference.target();
        });
    }

    /**
     * Variant fields: stdin defaults through listOr, expected is null when absent (not an empty
     * list), hidden is required, and arena is an optional ContentId or null.
     */
    private static Mission.Variant variant(final JsonCursor cursor) {
        return cursor.build(() -> new Mission.Variant(
                cursor.field("id").string(),
                cursor.listOr("stdin", JsonCursor::string),
                cursor.optionalField("expected")
                        .map(fields -> fields.list(JsonCursor::string))
                        .orElse(null),
                cursor.field("hidden").bool(),
                cursor.optionalField("arena").map(ContentBinder::contentId).orElse(null)
        ));
    }

    /**
     * Bots keep ram_kib as a raw integer in KiB. Unlike bindAutomaton, no conversion to bytes
     * happens here. An absent inventory becomes the map returned by RuntimeCompat.mapOfVarargs()
     * with no arguments.
     */
    private static Mission.Bot bot(final JsonCursor cursor) {
        return cursor.build(() -> new Mission.Bot(
                contentId(cursor.field("type")),
                cursor.field("entry").string(),
                cursor.field("cpu_tier").integer(),
                cursor.field("ram_kib").integer(),
                cursor.optionalField("inventory")
                        .map(ContentBinder::itemCounts)
                        .orElse(RuntimeCompat.mapOfVarargs()),
                cursor.optionalField("start").map(JsonCursor::string).orElse(null),
                cursor.field("spawn").string()
        ));
    }

    /**
     * Dispatches on the string in "type" to one Objective record per known value. Each branch
     * reads only the fields its record needs, so extra fields in a document are ignored.
     */
    private static Objective objective(final JsonCursor cursor) {
        // The type is read before build so the default branch can name it and point at the type
        // field itself.
        final String type = cursor.field("type").string();

        return cursor.build(() -> switch (type) {
            // Tolerance defaults to 0 when missing, and display settings come from the shared
            // display helper.
            case "region_matches" -> new Objective.RegionMatches(
                    cursor.field("region").string(),
                    contentId(cursor.field("target")),
                    cursor.integerOr("tolerance", 0),
                    display(cursor)
            );
            case "chest_contains" -> new Objective.ChestContains(
                    cursor.field("region").string(),
                    itemCounts(cursor.field("items")),
                    display(cursor)
            );
            // Count defaults to 1, so an entity_present objective without "count" requires a
            // single entity.
            case "entity_present" -> new Objective.EntityPresent(
                    contentId(cursor.field("entity")),
                    cursor.field("region").string(),
                    cursor.integerOr("count", 1),
                    display(cursor)
            );
            // Unlike entity_present, entity_absent takes no count and no display settings.
            case "entity_absent" -> new Objective.EntityAbsent(
                    contentId(cursor.field("entity")),
                    cursor.field("region").string()
            );
            case "function_tests" -> new Objective.FunctionTests(
                    cursor.field("function").string(),
                    cursor.field("visible").list(ContentBinder::testCase),
                    cursor.field("hidden").list(ContentBinder::testCase)
            );
            // Cycle and memory limits are read as long, while max_lines uses a plain integer.
            case "max_cycles" ->
                    new Objective.MaxCycles(cursor.field("cycles").longInteger());
            case "max_memory" ->
                    new Objective.MaxMemory(cursor.field("bytes").longInteger());
            case "max_lines" ->
                    new Objective.MaxLines(cursor.field("lines").integer());
            case "required_constructs" ->
                    new Objective.RequiredConstructs(cursor.field("features").list(JsonCursor::string));
            case "forbidden_constructs" ->
                    new Objective.ForbiddenConstructs(cursor.field("features").list(JsonCursor::string));
            case "no_ub" -> new Objective.NoUndefinedBehaviour();
            case "invariants" ->
                    new Objective.Invariants(cursor.field("expressions").list(JsonCursor::string));
            // Bot index defaults to 0, and match defaults to EXACT when the "match" key is absent.
            case "console_output" -> new Objective.ConsoleOutput(
                    cursor.integerOr("bot", 0),
                    cursor.field("expected").list(JsonCursor::string),
                    cursor.optionalField("match")
                            .map(field -> field.parse(Objective.ConsoleOutput.Match::fromJson))
                            .orElse(Objective.ConsoleOutput.Match.EXACT)
            );
            case "bot_inventory" -> new Objective.BotInventory(
                    contentId(cursor.field("item")),
                    cursor.field("count").integer()
            );
            // Any type string not listed above, including a differently cased known one, ends here
            // with a BindException at the type field's pointer.
            default -> throw new JsonCursor.BindException(
                    cursor.field("type").pointer(),
                    unknownObjectiveMessage(type)
            );
        });
    }

    /**
     * Without a display object the shared Objective.Display.DEFAULT is returned. With one,
     * hologram defaults to true and marker to OUTLINE. A marker name is upper-cased with
     * Locale.ROOT before valueOf, so "outline" and "Outline" both match, and an unknown name makes
     * valueOf throw inside parse.
     */
    private static Objective.Display display(final JsonCursor cursor) {
        return cursor.optionalField("display")
                .map(display -> new Objective.Display(
                        display.boolOr("hologram", true),
                        display.optionalField("marker")
                                .map(marker -> marker.parse(name -> Objective.Display.Marker
                                        .valueOf(name.toUpperCase(Locale.ROOT))))
                                .orElse(Objective.Display.Marker.OUTLINE)
                ))
                .orElse(Objective.Display.DEFAULT);
    }

    /**
     * Both the arguments list and the expected string are required, and the expected value stays a
     * single string.
     */
    private static Objective.FunctionTestCase testCase(final JsonCursor cursor) {
        return new Objective.FunctionTestCase(
                cursor.field("arguments").list(JsonCursor::string),
                cursor.field("expected").string()
        );
    }

    /**
     * Star conditions are source text compiled by StarConditionParser while the pack is being
     * bound, so a malformed condition fails pack loading rather than scoring.
     */
    private static Mission.Star star(final JsonCursor cursor) {
        final JsonCursor condition = cursor.field("cond");
        final String source = condition.string();

        final StarCondition parsed;
        try {
            parsed = StarConditionParser.parse(source);
        } catch (final StarConditionParser.ParseException exception) {
            // The parser's ParseException is rethrown as a BindException at the cond field's
            // pointer, prefixed through invalidStarMessage.
            throw new JsonCursor.BindException(condition.pointer(), invalidStarMessage(exception.getMessage()));
        }

        return new Mission.Star(cursor.field("id").string(), parsed);
    }

    /**
     * Code is null when absent and explanation is null when absent. File, reason and note are
     * required, and reason must be accepted by AntiSolutionReason.fromJson.
     */
    private static Mission.AntiSolution antiSolution(final JsonCursor cursor) {
        return cursor.build(() -> new Mission.AntiSolution(
                cursor.field("file").string(),
                cursor.field("reason").parse(Mission.AntiSolutionReason::fromJson),
                cursor.optionalField("code").map(JsonCursor::string).orElse(null),
                cursor.field("note").string(),
                cursor.optionalField("explanation").map(ContentBinder::messageKey).orElse(null)
        ));
    }

    /**
     * Top-level arena documents and the arena nested in a quest run both go through the same arena
     * helper.
     */
    static Arena bindArena(final JsonNode document) {
        return arena(JsonCursor.root(document));
    }

    /**
     * Regions and spawns are collected into LinkedHashMaps, so their iteration order follows the
     * property order that properties() yields. A region maps its name to a box built from the
     * "min" and "max" triples.
     */
    private static Arena arena(final JsonCursor cursor) {
        final Map<String, Region> regions = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonCursor> region : cursor.field("regions").properties()) {
            final JsonCursor box = region.getValue();
            regions.put(region.getKey(), new Region(
                    vec3(box.field("min")),
                    vec3(box.field("max"))
            ));
        }

        // A spawn needs a position triple and a facing accepted by Direction.fromJson.
        final Map<String, Arena.SpawnPoint> spawns = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonCursor> spawn : cursor.field("spawns").properties()) {
            final JsonCursor point = spawn.getValue();
            spawns.put(spawn.getKey(), new Arena.SpawnPoint(
                    vec3(point.field("position")),
                    point.field("facing").parse(Direction::fromJson)
            ));
        }

        // The layout is optional for arenas, and an arena without one carries null.
        final Arena.Layout layout = cursor.optionalField("layout")
                .map(ContentBinder::layout)
                .orElse(null);

        return cursor.build(() -> new Arena(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                contentId(cursor.field("template")),
                vec3(cursor.field("size")),
                regions,
                spawns,
                layout
        ));
    }

    /**
     * The id is read and then discarded, and only the notions list is returned. A failure while
     * reading id still aborts the bind before any notion is read.
     */
    static java.util.List<CurriculumNotion> bindCurriculum(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);
        cursor.field("id").string();
        return cursor.field("notions").list(notion -> notion.build(() -> new CurriculumNotion(
                notion.field("id").string(),
                notion.field("label_fr").string(),
                notion.field("label_en").string(),
                notion.field("since_chapter").string()
        )));
    }

    /**
     * Unlike arenas, targets require a layout, bound before the record through the shared layout
     * helper.
     */
    static Target bindTarget(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);
        final Arena.Layout layout = layout(cursor.field("layout"));
        return cursor.build(() -> new Target(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                layout
        ));
    }

    /**
     * The optional run, including its nested arena, is bound before the quest's own fields, so
     * errors inside run are reported first. Event, icon and subject become null when absent.
     */
    static Quest bindQuest(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);
        final Quest.Run run = cursor.optionalField("run").map(ContentBinder::run).orElse(null);

        return cursor.build(() -> new Quest(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                cursor.field("order").integer(),
                messageKey(cursor.field("title")),
                messageKey(cursor.field("text")),
                messageKey(cursor.field("hint")),
                itemCounts(cursor.field("reward")),
                cursor.listOr("codex", ContentBinder::reference),
                cursor.optionalField("event").map(field -> field.parse(Quest.Event::fromJson)).orElse(null),
                run,
                cursor.listOr("requires", ContentBinder::contentId),
                cursor.optionalField("icon").map(ContentBinder::contentId).orElse(null),
                cursor.optionalField("subject").map(ContentBinder::contentId).orElse(null)
        ));
    }

    /**
     * The model is optional (null when absent), and rarity must be accepted by
     * Snippet.Rarity.fromJson.
     */
    static Snippet bindSnippet(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);
        return cursor.build(() -> new Snippet(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                messageKey(cursor.field("title")),
                messageKey(cursor.field("text")),
                cursor.optionalField("model").map(ContentBinder::contentId).orElse(null),
                cursor.field("rarity").parse(Snippet.Rarity::fromJson)
        ));
    }

    /**
     * The arena is required here and is bound before the other run fields. Max_ticks defaults to
     * 1200 when absent, and an absent inventory becomes the empty map from mapOfVarargs().
     */
    private static Quest.Run run(final JsonCursor cursor) {
        final Arena arena = arena(cursor.field("arena"));

        return cursor.build(() -> new Quest.Run(
                contentId(cursor.field("model")),
                contentId(cursor.field("profile")),
                cursor.field("reference").string(),
                cursor.optionalField("inventory")
                        .map(ContentBinder::itemCounts)
                        .orElse(RuntimeCompat.mapOfVarargs()),
                cursor.integerOr("max_ticks", 1200),
                cursor.field("objectives").list(ContentBinder::objective),
                arena
        ));
    }

    /**
     * Builds a character palette and a list of text layers. Each palette key must be exactly one
     * char, and its value must be accepted by BlockState.of.
     */
    private static Arena.Layout layout(final JsonCursor cursor) {
        final Map<Character, BlockState> palette = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonCursor> entry : cursor.field("palette").properties()) {
            final String symbol = entry.getKey();
            // The length check counts UTF-16 units, so "#" maps to '#', while "ab" or a character
            // outside the Basic Multilingual Plane (two units) is rejected at that entry's
            // pointer.
            if (symbol.length() != 1) {
                throw new JsonCursor.BindException(
                        entry.getValue().pointer(),
                        paletteSymbolMessage(symbol)
                );
            }
            palette.put(symbol.charAt(0), entry.getValue().parse(BlockState::of));
        }

        // Layers are a list of lists of strings. The rows are not checked against the palette or
        // against each other here.
        final java.util.List<java.util.List<String>> layers =
                cursor.field("layers").list(layer -> layer.list(JsonCursor::string));

        return cursor.build(() -> new Arena.Layout(palette, layers));
    }

    /**
     * Binds a language profile. Extends is null when absent, while features, headers and functions
     * are required lists.
     */
    static LanguageProfileData bindProfile(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);

        // Both unlock and alternative maps start empty and stay empty when their object is absent.
        // Each unlock value must parse as a ContentId, and each alternative value is kept as a
        // plain string.
        final Map<String, ContentId> unlocks = new LinkedHashMap<>();
        cursor.optionalField("unlocks").ifPresent(field -> {
            for (final Map.Entry<String, JsonCursor> entry : field.properties()) {
                unlocks.put(entry.getKey(), contentId(entry.getValue()));
            }
        });

        final Map<String, String> alternatives = new LinkedHashMap<>();
        cursor.optionalField("alternatives").ifPresent(field -> {
            for (final Map.Entry<String, JsonCursor> entry : field.properties()) {
                alternatives.put(entry.getKey(), entry.getValue().string());
            }
        });

        return cursor.build(() -> new LanguageProfileData(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                cursor.optionalField("extends").map(ContentBinder::contentId).orElse(null),
                cursor.field("features").list(JsonCursor::string),
                cursor.field("headers").list(JsonCursor::string),
                cursor.field("functions").list(JsonCursor::string),
                unlocks,
                alternatives
        ));
    }

    /**
     * Without an "unlocks" object the node gets SkillTreeNode.Unlocks.NONE. With one, each of its
     * five lists falls back through listOr separately.
     */
    static SkillTreeNode bindSkillNode(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);

        final SkillTreeNode.Unlocks unlocks = cursor.optionalField("unlocks")
                .map(field -> new SkillTreeNode.Unlocks(
                        field.listOr("features", JsonCursor::string),
                        field.listOr("headers", JsonCursor::string),
                        field.listOr("functions", JsonCursor::string),
                        field.listOr("codex", ContentBinder::contentId),
                        field.listOr("recipes", ContentBinder::contentId)
                ))
                .orElse(SkillTreeNode.Unlocks.NONE);

        return cursor.build(() -> new SkillTreeNode(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                cursor.field("tree").parse(SkillTreeNode.Tree::fromJson),
                messageKey(cursor.field("title")),
                cursor.field("cost").integer(),
                cursor.listOr("prerequisites", ContentBinder::contentId),
                unlocks
        ));
    }

    /**
     * All four sections (idea, example, pitfalls, real_world) are required message keys.
     * Example_file and expected_output are null when absent.
     */
    static CodexEntry bindCodexEntry(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);
        final JsonCursor sections = cursor.field("sections");

        return cursor.build(() -> new CodexEntry(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                messageKey(cursor.field("title")),
                messageKey(cursor.field("body")),
                new CodexEntry.Sections(
                        messageKey(sections.field("idea")),
                        messageKey(sections.field("example")),
                        messageKey(sections.field("pitfalls")),
                        messageKey(sections.field("real_world"))
                ),
                cursor.optionalField("example_file").map(JsonCursor::string).orElse(null),
                cursor.listOr("related_nodes", ContentBinder::contentId),
                cursor.optionalField("expected_output").map(JsonCursor::string).orElse(null)
        ));
    }

    /**
     * Skippable defaults to true, and lines must be a list of message keys.
     */
    static Dialogue bindDialogue(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);
        return cursor.build(() -> new Dialogue(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                cursor.field("speaker").parse(Dialogue.Speaker::fromJson),
                cursor.field("lines").list(ContentBinder::messageKey),
                cursor.boolOr("skippable", true)
        ));
    }

    /**
     * Binds an automaton definition. The hardware object is required, and visual_states falls back
     * through listOr.
     */
    static AutomatonDefinition bindAutomaton(final JsonNode document) {
        final JsonCursor cursor = JsonCursor.root(document);
        final JsonCursor hardware = cursor.field("hardware");

        // ram_kib is read as long and multiplied by 1024L into bytes, for example 64 becomes
        // 65536. Reading it as long keeps large values from overflowing int. cpu_tier goes through
        // CpuTier.of.
        return cursor.build(() -> new AutomatonDefinition(
                cursor.field("schemaVersion").integer(),
                contentId(cursor.field("id")),
                messageKey(cursor.field("display")),
                new AutomatonModel.Hardware(
                        CpuTier.of(hardware.field("cpu_tier").integer()),
                        hardware.field("ram_kib").longInteger() * 1024L,
                        hardware.field("sensor_radius").integer(),
                        hardware.field("antenna_range").integer()
                ),
                cursor.field("inventory_slots").integer(),
                cursor.field("functions").list(JsonCursor::string),
                cursor.listOr("visual_states", JsonCursor::string)
        ));
    }

    /**
     * All id-valued fields go through ContentId.parse inside cursor.parse, so a parse failure
     * surfaces through the cursor.
     */
    private static ContentId contentId(final JsonCursor cursor) {
        return cursor.parse(ContentId::parse);
    }

    /**
     * Any string becomes a MessageKey through its constructor. Whether a key exists is not checked
     * at this point.
     */
    private static MessageKey messageKey(final JsonCursor cursor) {
        return cursor.parse(MessageKey::new);
    }

    private static ContentReference reference(final JsonCursor cursor) {
        return cursor.parse(ContentReference::parse);
    }

    /**
     * Reads a position from an array of exactly three integers in x, y, z order. For example [1,
     * 2] or [1, 2, 3, 4] is rejected at the array's pointer.
     */
    private static BlockPos vec3(final JsonCursor cursor) {
        final java.util.List<JsonCursor> elements = cursor.elements();
        if (elements.size() != 3) {
            throw new JsonCursor.BindException(cursor.pointer(), "Expected [x, y, z]");
        }
        return new BlockPos(
                elements.get(0).integer(),
                elements.get(1).integer(),
                elements.get(2).integer()
        );
    }

    /**
     * Keys are item ids and values are counts, kept in property order in a LinkedHashMap.
     */
    private static Map<ContentId, Integer> itemCounts(final JsonCursor cursor) {
        final Map<ContentId, Integer> counts = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonCursor> entry : cursor.properties()) {
            final ContentId item;
            // A key that ContentId.parse rejects with IllegalArgumentException is reported at that
            // entry's value pointer. The reported text is the exception message, or "Invalid item"
            // when the message is null.
            try {
                item = ContentId.parse(entry.getKey());
            } catch (final IllegalArgumentException exception) {
                throw new JsonCursor.BindException(entry.getValue().pointer(), exception.getMessage() == null
                        ? "Invalid item"
                        : exception.getMessage());
            }
            // Counts are read with integer(), and no range check such as positive-only is applied
            // here.
            counts.put(item, entry.getValue().integer());
        }
        return counts;
    }

    /**
     * Holds one lazily linked result per cell, either a value or the LinkageError raised while
     * producing it.
     */
    private static final class Linkage {
        /**
         * Five cells are in use: 0 for mission-reference text, 1 for the bootstrap handle, 2 for
         * unknown-objective text, 3 for star-condition text and 4 for palette-symbol text.
         */
        static final AtomicReferenceArray<Linkage>
                cells = new AtomicReferenceArray<>(5);
        /**
         * Exactly one of value and error is meaningful in practice. get() checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a cell survives, because compareAndSet succeeds only
         * from null. Reading the cell back gives every racing caller the same winner, whether it
         * holds a value or a failure.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every call, so a cell whose linking failed is never
         * retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Arguments follow the bootstrap parameter order: lookup, name, MethodType and recipe. The
         * result must be a CallSite whose target type equals arguments[2], so the later
         * invokeExact calls can rely on a (String)String target.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. If the cause is already a
         * LinkageError, that cause is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The error starts as IncompatibleClassChangeError, and each matching exception kind
            // below replaces it, so an exception of none of the three kinds keeps the generic
            // error.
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
            // The cause chain keeps the underlying cause when present, and the reflective
            // exception itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping, by casting it to the inferred
         * T. The method never returns, and its RuntimeException return type lets callers write
         * throw Linkage.pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Looks up RuntimeCompat.makeConcatWithConstants once and caches either the handle or the
     * failure in cell 1. Every message method obtains its bootstrap from here.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Both lookup failures are stored as well, so a missing or inaccessible bootstrap
                // makes this and every later call throw the same LinkageError.
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (final ReflectiveOperationException failed) {
                linked = Linkage.keep(1, null, Linkage.failure(failed));
            } catch (final LinkageError failed) {
                linked = Linkage.keep(1, null, failed);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list (Lookup, String, MethodType, String, Object[]) returning CallSite matches
     * the shape of StringConcatFactory.makeConcatWithConstants.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {
                MethodHandles.Lookup.class, String.class, MethodType.class,
                String.class, Object[].class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Every message site takes one String and returns a String, which is the exact type that
     * invokeExact uses below.
     */
    private static MethodType concatType() {
        final Class<?>[] parameters = { String.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Produces the error text for a reference that is not a mission, via the call site cached in
     * cell 0. In the StringConcatFactory recipe format, (char) 1 marks the slot for the single
     * argument.
     */
    private static String missionReferenceMessage(final String text) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Only linkage errors are cached here. site() converts other bootstrap failures
                // into BootstrapMethodError, which is itself a LinkageError.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatType(),
                        "Expected a mission: reference, got '" + (char) 1 + "'"), null);
            } catch (final LinkageError failed) {
                linked = Linkage.keep(0, null, failed);
            }
        }
        try {
            // The cast to String and the single String argument make the call descriptor
            // (String)String, which matches the type that site() checked, so invokeExact does not
            // throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (final Throwable thrown) {
            // Any throwable from the target, or a cached LinkageError from get(), propagates
            // unchanged through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as missionReferenceMessage, using cell 2 and a recipe that quotes the
     * unrecognised objective type.
     */
    private static String unknownObjectiveMessage(final String value) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatType(),
                        "Unknown objective type '" + (char) 1 + "'"), null);
            } catch (final LinkageError failed) {
                linked = Linkage.keep(2, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme using cell 3. The parser's message is appended after the fixed prefix with no
     * quoting.
     */
    private static String invalidStarMessage(final String value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatType(),
                        "Invalid star condition: " + (char) 1), null);
            } catch (final LinkageError failed) {
                linked = Linkage.keep(3, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme using cell 4. The offending palette key is quoted in the produced text.
     */
    private static String paletteSymbolMessage(final String value) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatType(),
                        "Palette symbols are single characters, got '" + (char) 1 + "'"), null);
            } catch (final LinkageError failed) {
                linked = Linkage.keep(4, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

}
