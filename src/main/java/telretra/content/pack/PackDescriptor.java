package telretra.content.pack;

import telretra.content.ContentId;

/**
 * The content pack descriptor, describing a Telretra content pack.
 *
 * @param schemaVersion the descriptor schema version
 * @param packFormat the content pack format version
 * @param description a human readable description
 * @param id the content pack id
 * @param version the content pack version
 * @param license the content pack license
 */
public record PackDescriptor(int schemaVersion, int packFormat, String description, ContentId id,
        String version, String license) {

    /** The current descriptor schema version. */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /** The conventional descriptor file name. */
    public static final String FILE_NAME = "pack.mcmeta";
}
