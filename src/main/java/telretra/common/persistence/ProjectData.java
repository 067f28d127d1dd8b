package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import telretra.common.terminal.ProgramCompiler;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.codec.Codecs;

/**
 * Storable state for one project.
 *
 * @param files validated project virtual paths to source text
 */
@RecordInfo("files")
public record ProjectData(SortedMap<String, String> files) {
    private static final Codec<Map<String, String>> FILES =
            Codec.unboundedMap(Codec.STRING, Codec.STRING);

    public static final int SCHEMA_VERSION = 1;

    public static final int MAX_FILE_CHARS = 32767;

    /**
     * Stamps "telretra_schema_version" at SCHEMA_VERSION with no migrations. Decoding goes through
     * parse, so a bad map becomes a codec failure instead of an exception. Encoding writes the
     * files directly because a constructed record has already passed validation.
     */
    public static final MapCodec<ProjectData> MAP_CODEC =
            Versioned.of(
                    "telretra_schema_version",
                    SCHEMA_VERSION,
                    RuntimeCompat.listOf(),
                    FILES.fieldOf("telretra_files").flatXmap(
                            ProjectData::parse,
                            project -> DataResult.success(project.files)));

    public static final Codec<ProjectData> CODEC = MAP_CODEC.codec();

    /**
     * Validates a map of project-virtual-path to source text: at most 8 files, valid paths, and
     * at most {@link #MAX_FILE_CHARS} characters per file.
     *
     * @param files validated project files
     */
    public ProjectData {
        // The count is checked before any path, so a map with 9 or more files fails without its
        // names being inspected.
        if (files.size() > 8) {
            throw new IllegalArgumentException(
                    files.size() + " files, at most 8");
        }

        for (var file : files.entrySet()) {
            if (!ProgramCompiler.isValidPath(file.getKey())) {
                throw new IllegalArgumentException(
                        "Invalid file name '" + file.getKey() + "'");
            }

            // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane
            // counts as 2 toward the limit.
            if (file.getValue().length() > MAX_FILE_CHARS) {
                throw new IllegalArgumentException(
                        file.getKey() + " has " + file.getValue().length() + " chars, at most " + MAX_FILE_CHARS);
            }
        }

        // The record holds its own sorted copy behind an unmodifiable view, so it cannot be
        // changed through the record or through the caller's map.
        files = Collections.unmodifiableSortedMap(new TreeMap<>(files));
    }

    /**
     * Creates canonical project data from already
     * de-serialized files.
     *
     * @param files source files
     *
     * @return project data
     */
    public static ProjectData of(Map<String, String> files) {
        // Accepts an unsorted map; the TreeMap orders paths by natural String order.
        return new ProjectData(new TreeMap<>(files));
    }

    /**
     * Validates de-serialized file names and bounds recoverably.
     *
     * @param files source files
     *
     * @return project data or a Codec failure
     */
    public static DataResult<ProjectData> parse(Map<String, String> files) {
        try {
            return DataResult.success(of(files));
        } catch (IllegalArgumentException e) {
            // getMessage may be null; String.valueOf turns that into "null" instead of throwing.
            return Codecs.fail(String.valueOf(e.getMessage()));
        }
    }

    /**
     * @return empty project data
     */
    public static ProjectData empty() {
        return of(RuntimeCompat.mapOfVarargs());
    }
}
