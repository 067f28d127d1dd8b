package telretra.content.schema;

import java.util.List;

import telretra.compat.RuntimeCompat;

/**
 * Eleven authored file kinds, each with its content directory and schema file.
 *
 * <p>Each kind names its schema by file name only. Identity and resolution go through a shared
 * {@link com.networknt.schema.SchemaRegistry} keyed by {@link #schemaId()}.
 */
public enum ContentKind {
    PACK("", "pack.schema.json"),
    MISSION("missions", "mission.schema.json"),
    ARENA("arenas", "arena.schema.json"),
    LANGUAGE_PROFILE("profiles", "profile.schema.json"),
    SKILL_TREE_NODE("skill_tree", "skill_tree_node.schema.json"),
    CODEX_ENTRY("codex", "codex_entry.schema.json"),
    DIALOGUE("dialogue", "dialogue.schema.json"),
    AUTOMATON("automata", "automaton.schema.json"),
    TARGET("targets", "target.schema.json"),
    QUEST("quests", "quest.schema.json"),
    SNIPPET("snippets", "snippet.schema.json");

    /** The fixed base every content schema and the shared common schema register under. */
    public static final String SCHEMA_ID_BASE = "https://schemas.example/schema/content/v1/";

    /** Classpath prefix the schema files are shipped under. */
    public static final String SCHEMA_RESOURCE_BASE = "telretra/content/schema/";

    private static final List<ContentKind> DIRECTORY_KINDS = RuntimeCompat.listOf(
            MISSION, ARENA, LANGUAGE_PROFILE, SKILL_TREE_NODE, CODEX_ENTRY, DIALOGUE,
            AUTOMATON, TARGET, QUEST, SNIPPET);

    /** Every kind except {@link #PACK}: the kinds that live under a directory. */
    public static List<ContentKind> directoryKinds() {
        return DIRECTORY_KINDS;
    }

    private final String directory;

    private final String schemaFile;

    ContentKind(String directory, String schemaFile) {
        this.directory = directory;
        this.schemaFile = schemaFile;
    }

    public String directory() {
        return directory;
    }

    /** The schema's file name within the schema directory. */
    public String schemaFile() {
        return schemaFile;
    }

    /** The fixed {@code $id} this kind's schema resolves under. */
    public String schemaId() {
        return SCHEMA_ID_BASE + schemaFile;
    }

    public String schemaResource() {
        return SCHEMA_RESOURCE_BASE + schemaFile;
    }
}
