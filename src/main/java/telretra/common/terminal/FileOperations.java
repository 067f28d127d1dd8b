package telretra.common.terminal;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import telretra.common.config.TelretraConfig;
import telretra.compat.RuntimeCompat;

/**
 * Refusal decisions for terminal file edits. Each check returns the reason an edit
 * must be refused, or an empty {@link Optional} when it may proceed.
 */
public final class FileOperations {

    /** Translation key for an oversize-project refusal in the terminal transcript. */
    public static final String TOO_LARGE_KEY = "ui.telretra.terminal.project_too_large";
    /** Translation key for an invalid-name refusal in the terminal transcript. */
    public static final String INVALID_NAME_KEY = "ui.telretra.terminal.invalid_file_name";

    /** The refusal reasons of the create, rename and delete checks. */
    public static final String INVALID_NAME = "invalid_name";
    public static final String EXISTS = "exists";
    public static final String TOO_MANY = "too_many";
    public static final String MAIN_PROTECTED = "main_protected";
    public static final String ABSENT = "absent";

    /** All refusal reasons. */
    public static final Set<String> KEYS = RuntimeCompat.setOf(
            INVALID_NAME, EXISTS, TOO_MANY, MAIN_PROTECTED, ABSENT);

    /** A refusal verdict that pairs the translation key with its arguments. */
    public record Refusal(String key, List<Object> arguments) {
        public Refusal {
            arguments = RuntimeCompat.listCopyOf(arguments);
        }
    }

    private FileOperations() {}

    /**
     * Decides whether a write of {@code chars} content into {@code path} for a project
     * with {@code files} may proceed. Returns an empty {@link Optional} when the edit
     * is admissible and a refusal carrier when it must not mutate the project.
     */
    public static Optional<Refusal> refuseWrite(
            Set<String> files, String path, int chars, TelretraConfig config) {
        // The name check runs first, so an invalid name is reported as such even when the content
        // is also oversize.
        if (!ProgramCompiler.isValidPath(path)) {
            return Optional.of(new Refusal(INVALID_NAME_KEY, RuntimeCompat.listOf(path)));
        }
        // A path already in the project may be rewritten even when the project is at its file
        // limit; only a new path counts against it. With a limit of 8 and 8 files, rewriting an
        // existing path passes and writing a new one is refused.
        if (chars > config.projectMaxFileChars()
                || (!files.contains(path) && files.size() >= config.projectMaxFiles())) {
            return Optional.of(new Refusal(TOO_LARGE_KEY, RuntimeCompat.listOf(
                    config.projectMaxFiles(), config.projectMaxFileChars())));
        }
        return Optional.empty();
    }

    /** Decides whether a creation of {@code path} is admissible for {@code files}. */
    public static Optional<String> refuseCreate(Set<String> files, String path) {
        if (!ProgramCompiler.isValidPath(path)) {
            return Optional.of(INVALID_NAME);
        }
        if (files.contains(path)) {
            return Optional.of(EXISTS);
        }
        // Creation is refused once the project holds 8 or more files. This limit does not come
        // from the config that the write check reads.
        if (files.size() >= 8) {
            return Optional.of(TOO_MANY);
        }
        return Optional.empty();
    }

    /** Decides whether a rename {@code from -> to} is admissible for {@code files}. */
    public static Optional<String> refuseRename(Set<String> files, String from, String to) {
        // This runs before the presence check, so renaming "main.c" always reports MAIN_PROTECTED,
        // even when no such file exists.
        if (from.equals("main.c")) {
            return Optional.of(MAIN_PROTECTED);
        }
        if (!files.contains(from)) {
            return Optional.of(ABSENT);
        }
        if (!ProgramCompiler.isValidPath(to)) {
            return Optional.of(INVALID_NAME);
        }
        // Renaming a file to its own name lands here and is refused as EXISTS.
        if (files.contains(to)) {
            return Optional.of(EXISTS);
        }
        return Optional.empty();
    }

    /** Decides whether deleting {@code path} is admissible for {@code files}. */
    public static Optional<String> refuseDelete(Set<String> files, String path) {
        // As in rename, protection of "main.c" takes precedence over absence.
        if (path.equals("main.c")) {
            return Optional.of(MAIN_PROTECTED);
        }
        if (!files.contains(path)) {
            return Optional.of(ABSENT);
        }
        return Optional.empty();
    }
}
