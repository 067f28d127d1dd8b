/*
 * Keeps player progress as line-based text, one file per source, under one directory. save encodes
 * the progress and moves it over the file through a sibling temporary file; load reads the file
 * back through decode. encode writes a header, a level line, one unlocked line per reference and
 * one record line per mission, and decode parses those line shapes back, skipping any it cannot
 * read.
 */
package telretra.content.lite;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.progression.PlayerProgress;

/**
 * Telretra Lite progress kept as one human-readable file per source.
 */
public final class FileProgressStore implements ProgressStore {

    /**
     * Written as the first line; decode does not check it and skips it like any unknown line.
     */
    private static final String HEADER = "telretra-lite-progress 1";

    private final Path directory;

    public FileProgressStore(Path directory) {
        this.directory = directory;
    }

    private Path fileOf(String source) {
        // Each character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "a.b" and "a/b" both map to "a_b.progress".
        return directory.resolve(source.replaceAll("[^A-Za-z0-9_-]", "_") + ".progress");
    }

    @Override
    public PlayerProgress load(String source) {
        Path file = fileOf(source);
        // A source that was never saved reads as empty progress rather than an error.
        if (!Files.isRegularFile(file)) {
            return PlayerProgress.empty();
        }
        try {
            return decode(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            /* An unreadable save degrades to an empty profile. */
            return PlayerProgress.empty();
        }
    }

    @Override
    public void save(String source, PlayerProgress progress) {
        Path file = fileOf(source);
        // Writing beside the target and then moving means a failure during the write leaves the
        // earlier file untouched.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(directory);
            Files.write(temporary, encode(progress).getBytes(StandardCharsets.UTF_8));
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Unlike load, which falls back to empty progress, a failed save reaches the caller as
            // an unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A mission line reads like "record <id> attempts=3 hints=0 cycles=42 ticks=7
     * stars=fast,small"; an empty star set writes "stars=".
     */
    static String encode(PlayerProgress progress) {
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        text.append("level ").append(progress.startingLevel()).append('\n');
        for (ContentReference reference : progress.unlocked()) {
            text.append("unlocked ").append(reference).append('\n');
        }
        for (Map.Entry<ContentId, PlayerProgress.MissionRecord> entry : progress.missions().entrySet()) {
            PlayerProgress.MissionRecord record = entry.getValue();
            text.append("record ").append(entry.getKey())
                    .append(" attempts=").append(record.attempts())
                    .append(" hints=").append(record.hintsUsed())
                    .append(" cycles=").append(record.bestCycles())
                    .append(" ticks=").append(record.bestTicks())
                    .append(" stars=").append(String.join(",", record.stars()))
                    .append('\n');
        }
        return text.toString();
    }

    static PlayerProgress decode(String text) {
        // Text without a level line keeps "novice" as the starting level.
        String level = "novice";
        Set<ContentReference> unlocked = new HashSet<>();
        Map<ContentId, PlayerProgress.MissionRecord> missions = new TreeMap<>();
        for (String line : text.split("\n", -1)) {
            String[] words = line.trim().split(" ", -1);
            // Errors are caught per line, so a lone "level" or a bad id drops only that line.
            try {
                switch (words[0]) {
                    case "level" -> level = words[1];
                    case "unlocked" -> unlocked.add(ContentReference.parse(words[1]));
                    // A repeated record for the same id overwrites the earlier one.
                    case "record" -> missions.put(ContentId.parse(words[1]), record(words));
                    default -> {
                        /* Unknown lines, the header among them, are
                         * skipped. */
                    }
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
                /* One damaged line must not forfeit the others. */
            }
        }
        return PlayerProgress.of(level, unlocked, missions);
    }

    private static PlayerProgress.MissionRecord record(String[] words) {
        Map<String, String> fields = new TreeMap<>();
        // A word without '=' gives indexOf of -1, and substring(0, -1) throws, so decode drops
        // that line.
        for (int i = 2; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            fields.put(words[i].substring(0, equals), words[i].substring(equals + 1));
        }
        Set<String> stars = new TreeSet<>();
        // Empty pieces, from "stars=" or an absent field, are skipped, so no stars gives an empty
        // set.
        for (String star : fields.getOrDefault("stars", "").split(",", -1)) {
            if (!star.isEmpty()) {
                stars.add(star);
            }
        }
        // An absent numeric field passes null to the parser, which throws NumberFormatException,
        // an IllegalArgumentException, so decode drops the whole record line.
        return PlayerProgress.MissionRecord.of(stars,
                Integer.parseInt(fields.get("attempts")),
                Integer.parseInt(fields.get("hints")),
                Long.parseLong(fields.get("cycles")),
                Long.parseLong(fields.get("ticks")));
    }
}
