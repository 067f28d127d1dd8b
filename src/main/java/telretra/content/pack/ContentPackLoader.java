package telretra.content.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.ContentProblem;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.CurriculumNotion;
import telretra.content.model.Dialogue;
import telretra.content.model.LanguageProfileData;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.model.Target;
import telretra.content.schema.ContentKind;
import telretra.content.schema.ContentSchemas;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads a game content pack from disk into a {@link ContentPack} plus problems.
 *
 * <p>Walks the directory layout, lints each content file against its {@link ContentSchemas schema},
 * binds accepted files to model values, and merges the result. It then hands the pack to
 * {@link PackValidator} for the cross-file pass.
 *
 * <p>A bad file yields {@link ContentProblem}s rather than an exception, and every other file still
 * loads. Malformed JSON and schema failures halt only that file; the rest of the pack binds and
 * validates as usual.
 *
 * <p>Every directory under {@code data/} whose name is a valid namespace is loaded, whatever that
 * name is; a directory whose name is not a valid namespace is reported as a problem and skipped.
 */
public final class ContentPackLoader {
    private static final String TELRETRA_DIRECTORY = "telretra";
    private static final String DATA = "data";
    /** Subdirectory of a namespace's content root carrying the authored curriculum. */
    public static final String CURRICULUM_DIRECTORY = "curriculum";

    private final ContentSchemas schemas;

    /**
     * @param schemas the schemas the loader lints and validates against
     */
    public ContentPackLoader(final ContentSchemas schemas) {
        this.schemas = schemas;
    }

    /** Creates a loader using the discovered built-in schemas. */
    public ContentPackLoader() {
        this(ContentSchemas.load());
    }

    @RecordInfo({"pack", "problems"})
    public record Result(ContentPack pack, List<ContentProblem> problems) {

        public Result {
            problems = RuntimeCompat.listCopyOf(problems);
        }

        /** @return true when any returned problem is an error */
        public boolean hasErrors() {
            return problems.stream().anyMatch(ContentProblem::isError);
        }
    }

    private final JsonMapper mapper = JsonMapper.builder().build();

    /**
     * Loads the pack rooted at the given directory.
     *
     * @param packRoot the pack root directory
     * @return the loaded pack and every problem found, cross-file problems included
     */
    public Result load(final Path packRoot) {
        if (!Files.isDirectory(packRoot)) {
            throw new IllegalArgumentException(notDirectoryMessage(String.valueOf(packRoot)));
        }
        final List<ContentProblem> problems = new ArrayList<>();

        final PackDescriptor descriptor = loadDescriptor(packRoot, problems);

        final Map<ContentId, Mission> missions = new TreeMap<>();
        final Map<ContentId, Arena> arenas = new TreeMap<>();
        final Map<ContentId, LanguageProfileData> profiles = new TreeMap<>();
        final Map<ContentId, SkillTreeNode> skillNodes = new TreeMap<>();
        final Map<ContentId, CodexEntry> codexEntries = new TreeMap<>();
        final Map<ContentId, Dialogue> dialogues = new TreeMap<>();
        final Map<ContentId, AutomatonDefinition> automata = new TreeMap<>();
        final Map<ContentId, Target> targets = new TreeMap<>();
        final Map<ContentId, Quest> quests = new TreeMap<>();
        final Map<ContentId, Snippet> snippets = new TreeMap<>();
        final TreeSet<String> catalogueKeys = new TreeSet<>();
        final TreeSet<String> draftKeys = new TreeSet<>();
        final List<CurriculumNotion> curriculum = new ArrayList<>();

        for (final String namespace : namespaces(packRoot, problems)) {
            final Path contentRoot = packRoot.resolve(DATA).resolve(namespace).resolve(TELRETRA_DIRECTORY);

            loadKind(packRoot, contentRoot, namespace, ContentKind.MISSION, ContentBinder::bindMission, Mission::id, 1, missions, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.ARENA, ContentBinder::bindArena, Arena::id, 1, arenas, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.LANGUAGE_PROFILE, ContentBinder::bindProfile, LanguageProfileData::id, 1, profiles, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.SKILL_TREE_NODE, ContentBinder::bindSkillNode, SkillTreeNode::id, 1, skillNodes, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.CODEX_ENTRY, ContentBinder::bindCodexEntry, CodexEntry::id, 1, codexEntries, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.DIALOGUE, ContentBinder::bindDialogue, Dialogue::id, 1, dialogues, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.AUTOMATON, ContentBinder::bindAutomaton, AutomatonDefinition::id, 1, automata, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.TARGET, ContentBinder::bindTarget, Target::id, 1, targets, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.QUEST, ContentBinder::bindQuest, Quest::id, 1, quests, problems);
            loadKind(packRoot, contentRoot, namespace, ContentKind.SNIPPET, ContentBinder::bindSnippet, Snippet::id, 1, snippets, problems);

            final Map<String, String> english = loadCatalogue(packRoot, namespace, "en_us", problems);
            final Map<String, String> other = loadCatalogue(packRoot, namespace, "fr_fr", problems);
            catalogueKeys.addAll(english.keySet());
            for (final Map<String, String> catalogue : RuntimeCompat.listOf(english, other)) {
                catalogue.forEach((key, value) -> {
                    if (value.contains("TODO pedagogy")) {
                        draftKeys.add(key);
                    }
                });
            }

            curriculum.addAll(loadCurriculum(packRoot, contentRoot, problems));
        }

        final ContentPack pack = new ContentPack(packRoot, descriptor, missions, arenas,
                profiles,
                skillNodes, codexEntries, dialogues, automata, targets, quests, snippets, catalogueKeys, curriculum, draftKeys);
        problems.addAll(new PackValidator(pack).validate());
        problems.sort(ContentProblem.ORDER);
        return new Result(pack, problems);
    }

    /** The descriptor, or a neutral placeholder when the file is missing or unusable. */
    private PackDescriptor loadDescriptor(final Path packRoot, final List<ContentProblem> problems) {
        final Path file = packRoot.resolve("pack.mcmeta");
        final PackDescriptor fallback =
                new PackDescriptor(1, 0, "", new ContentId("telretra", "unknown"), "0.0.0", "");
        if (!Files.isRegularFile(file)) {
            problems.add(ContentProblem.error("pack.mcmeta", "", "Missing pack descriptor pack.mcmeta"));
            return fallback;
        }
        final Optional<JsonNode> document = parse(file, "pack.mcmeta", problems);
        if (RuntimeCompat.optionalIsEmpty(document)) {
            return fallback;
        }
        final JsonNode telretraNode = document.get().path("telretra");
        if (!checkSchemaVersion(telretraNode.path("schemaVersion"), 1, "pack.mcmeta", "/telretra/schemaVersion", problems)) {
            return fallback;
        }
        final List<ContentProblem> schemaProblems =
                schemas.validate(ContentKind.PACK, "pack.mcmeta", document.get());
        problems.addAll(schemaProblems);
        if (!schemaProblems.isEmpty()) {
            return fallback;
        }
        try {
            return ContentBinder.bindDescriptor(document.get());
        } catch (final JsonCursor.BindException e) {
            problems.add(ContentProblem.error("pack.mcmeta", e.pointer(), e.problem()));
            return fallback;
        }
    }

    /**
     * Lists the namespaces a pack contains, as directory entries under {@code data/}, sorted.
     *
     * <p>An empty namespace directory is still a namespace; it simply loads no content.
     */
    private static List<String> namespaces(final Path packRoot, final List<ContentProblem> problems) {
        final Path data = packRoot.resolve(DATA);
        if (!Files.isDirectory(data)) {
            problems.add(ContentProblem.error(DATA, "", "Missing data/ directory"));
            return RuntimeCompat.listOf();
        }
        // A directory whose name is not a valid namespace is reported as a problem and skipped.
        final List<String> namespaces = new ArrayList<>();
        try (Stream<Path> children = Files.list(data)) {
            for (final Path child : RuntimeCompat.streamToList(children.filter(Files::isDirectory))) {
                final String name = withoutSlash(Objects.toString(child.getFileName(), ""));
                try {
                    new ContentId(name, TELRETRA_DIRECTORY);
                    namespaces.add(name);
                } catch (final IllegalArgumentException e) {
                    problems.add(ContentProblem.error(namespacePath(name), "", invalidNamespaceMessage(name)));
                }
            }
        } catch (final IOException e) {
            problems.add(ContentProblem.error(DATA, "", dataListingFailure(String.valueOf(data), e.getMessage())));
        }
        namespaces.sort(null);
        return namespaces;
    }

    /** Lints, binds and keys every JSON file of one kind, recording problems and skipping rejects. */
    private <T> void loadKind(final Path packRoot, final Path contentRoot, final String namespace,
                              final ContentKind kind, final Function<JsonNode, T> binder, final Function<T, ContentId> idOf,
                              final int currentVersion, final Map<ContentId, T> target, final List<ContentProblem> problems) {
        final Path directory = contentRoot.resolve(kind.directory());
        if (!Files.isDirectory(directory)) {
            return;
        }
        for (final Path file : jsonFiles(directory, packRoot, problems)) {
            final String relative = relativize(packRoot, file);
            final String withinKind = relativize(directory, file);
            final String idPath = withinKind.substring(0, withinKind.length() - ".json".length());
            final ContentId expectedId;
            try {
                expectedId = new ContentId(namespace, idPath);
            } catch (final IllegalArgumentException e) {
                problems.add(ContentProblem.error(relative, "", invalidIdMessage(e.getMessage())));
                continue;
            }
            final Optional<JsonNode> document = parse(file, relative, problems);
            if (RuntimeCompat.optionalIsEmpty(document)) {
                continue;
            }
            if (!checkSchemaVersion(document.get().path("schemaVersion"), currentVersion, relative, "/schemaVersion", problems)) {
                continue;
            }
            // A quest's embedded arena carries its own schemaVersion, checked separately.
            if (kind == ContentKind.QUEST) {
                final JsonNode embedded = document.get().path("run").path("arena");
                if (embedded.isObject() && !checkSchemaVersion(embedded.path("schemaVersion"), 1, relative, "/run/arena/schemaVersion", problems)) {
                    continue;
                }
            }
            final List<ContentProblem> schemaProblems = schemas.validate(kind, relative, document.get());
            problems.addAll(schemaProblems);
            if (!schemaProblems.isEmpty()) {
                continue;
            }
            final T bound;
            try {
                bound = binder.apply(document.get());
            } catch (final JsonCursor.BindException e) {
                problems.add(ContentProblem.error(relative, e.pointer(), e.problem()));
                continue;
            }
            final ContentId id = idOf.apply(bound);
            if (!id.equals(expectedId)) {
                problems.add(ContentProblem.error(relative, "", idMismatchMessage(String.valueOf(id), String.valueOf(expectedId))));
                continue;
            }
            target.put(id, bound);
        }
    }

    /** Lists every {@code .json} file beneath a directory, deterministically sorted. */
    private static List<Path> jsonFiles(final Path directory, final Path packRoot, final List<ContentProblem> problems) {
        // Sort by the full relative path, so the order does not depend on directory iteration.
        try (Stream<Path> walk = Files.walk(directory)) {
            return RuntimeCompat.streamToList(walk.filter(Files::isRegularFile)
                    .filter(path -> Objects.toString(path.getFileName(), "").endsWith(".json"))
                    .sorted(Comparator.comparing(path -> relativize(packRoot, path))));
        } catch (final IOException e) {
            problems.add(ContentProblem.error(relativize(packRoot, directory), "", walkFailureMessage(e.getMessage())));
            return RuntimeCompat.listOf();
        }
    }

    /** Reads and parses one file; a read or parse failure becomes a problem, not an exception. */
    private Optional<JsonNode> parse(final Path file, final String relative, final List<ContentProblem> problems) {
        try {
            final String text = RuntimeCompat.filesReadString(file, StandardCharsets.UTF_8);
            return Optional.of(mapper.readTree(text));
        } catch (final IOException e) {
            problems.add(ContentProblem.error(relative, "", readFailureMessage(e.getMessage())));
            return Optional.empty();
        } catch (final JacksonException e) {
            problems.add(ContentProblem.error(relative, "", parseFailureMessage(e.getOriginalMessage())));
            return Optional.empty();
        }
    }

    /**
     * Accepts only an integral schemaVersion equal to the current one; a missing, newer or older
     * version is reported as a problem.
     */
    private static boolean checkSchemaVersion(final JsonNode version, final int current, final String relative,
                                              final String pointer, final List<ContentProblem> problems) {
        if (!version.isIntegralNumber()) {
            problems.add(ContentProblem.error(relative, pointer, "Missing or non-integer schemaVersion"));
            return false;
        }
        final int value = version.intValue();
        if (value > current) {
            problems.add(ContentProblem.error(relative, pointer, newerSchemaMessage(value, current)));
            return false;
        }
        if (value < current) {
            problems.add(ContentProblem.error(relative, pointer, olderSchemaMessage(value, current)));
            return false;
        }
        return true;
    }

    /**
     * Reads the flat {@code token -> text} catalogue under {@code assets/<namespace>/lang/} for one
     * locale. A namespace with no catalogue for the locale yields an empty map (not an error).
     */
    private Map<String, String> loadCatalogue(final Path packRoot, final String namespace, final String locale, final List<ContentProblem> problems) {
        final Path file = packRoot.resolve("assets").resolve(namespace).resolve("lang").resolve(langFileName(locale));
        if (!Files.isRegularFile(file)) {
            return RuntimeCompat.mapOfVarargs();
        }
        final String relative = relativize(packRoot, file);
        final Optional<JsonNode> document = parse(file, relative, problems);
        if (RuntimeCompat.optionalIsEmpty(document)) {
            return RuntimeCompat.mapOfVarargs();
        }
        if (!document.get().isObject()) {
            problems.add(ContentProblem.error(relative, "", "A lang file is a JSON object of key to text"));
            return RuntimeCompat.mapOfVarargs();
        }
        final Map<String, String> catalogue = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : document.get().properties()) {
            if (!entry.getValue().isString()) {
                problems.add(ContentProblem.error(relative, keyPointer(entry.getKey()), "Catalogue values must be strings"));
                continue;
            }
            catalogue.put(entry.getKey(), entry.getValue().stringValue());
        }
        return catalogue;
    }

    /** Reads the authored curriculum a namespace holds under {@link #CURRICULUM_DIRECTORY}. */
    private List<CurriculumNotion> loadCurriculum(final Path packRoot, final Path contentRoot, final List<ContentProblem> problems) {
        final Path directory = contentRoot.resolve(CURRICULUM_DIRECTORY);
        if (!Files.isDirectory(directory)) {
            return RuntimeCompat.listOf();
        }
        final List<CurriculumNotion> notions = new ArrayList<>();
        final Set<String> ids = new HashSet<>();
        for (final Path file : jsonFiles(directory, packRoot, problems)) {
            final String relative = relativize(packRoot, file);
            final Optional<JsonNode> document = parse(file, relative, problems);
            if (RuntimeCompat.optionalIsEmpty(document)) {
                continue;
            }
            final List<CurriculumNotion> bound;
            try {
                bound = ContentBinder.bindCurriculum(document.get());
            } catch (final JsonCursor.BindException e) {
                problems.add(ContentProblem.error(relative, e.pointer(), e.problem()));
                continue;
            }
            for (int i = 0; i < bound.size(); i++) {
                if (!ids.add(bound.get(i).id())) {
                    problems.add(ContentProblem.error(relative, indexPointer(i), duplicateIdMessage(bound.get(i).id())));
                    continue;
                }
                notions.add(bound.get(i));
            }
        }
        return notions;
    }

    /** The forward-slash path of a file relative to a base directory, for problem pointers. */
    static String relativize(final Path packRoot, final Path file) {
        return withoutSlash(packRoot.toAbsolutePath().relativize(file.toAbsolutePath()).toString().replace('\\', '/'));
    }

    /** Drops one trailing slash from a name. */
    private static String withoutSlash(final String name) {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * Resolves a content reference to a file under a content root, or {@code null} when it escapes
     * the root (path traversal is not content).
     */
    static @Nullable Path resolveContentFile(final Path contentRoot, final String relative) {
        if (relative.contains("..")) {
            return null;
        }
        final Path resolved = contentRoot.resolve(relative);
        // An absolute reference would replace the root entirely.
        if (!resolved.normalize().startsWith(contentRoot.normalize())) {
            return null;
        }
        return resolved;
    }

    private static String notDirectoryMessage(final String packRoot) {
        return "Not a pack directory: " + packRoot;
    }

    private static String namespacePath(final String name) {
        return DATA + "/" + name;
    }

    private static String invalidNamespaceMessage(final String name) {
        return "Invalid namespace directory name '" + name + "'";
    }

    private static String dataListingFailure(final String data, final String detail) {
        return "Cannot list " + data + ": " + detail;
    }

    private static String invalidIdMessage(final String detail) {
        return "Invalid content id from the file path: " + detail;
    }

    private static String idMismatchMessage(final String id, final String expected) {
        return "The id " + id + " does not match its path, which gives " + expected;
    }

    private static String walkFailureMessage(final String detail) {
        return "Cannot walk the directory: " + detail;
    }

    private static String readFailureMessage(final String detail) {
        return "Cannot read the file: " + detail;
    }

    private static String parseFailureMessage(final String detail) {
        return "Malformed JSON: " + detail;
    }

    private static String newerSchemaMessage(final int found, final int current) {
        return "schemaVersion " + found + " is newer than the supported " + current;
    }

    private static String olderSchemaMessage(final int found, final int current) {
        return "schemaVersion " + found + " is older than the supported " + current;
    }

    private static String langFileName(final String locale) {
        return locale + ".json";
    }

    private static String keyPointer(final String key) {
        return "/" + key.replace("~", "~0").replace("/", "~1");
    }

    private static String indexPointer(final int i) {
        return "/notions/" + i;
    }

    private static String duplicateIdMessage(final String id) {
        return "Duplicate curriculum notion id '" + id + "'";
    }

}
