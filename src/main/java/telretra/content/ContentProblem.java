package telretra.content;

import java.util.Comparator;

import telretra.compat.RecordInfo;

/**
 * One problem found in a content file: where it is, how severe it is, and what it says.
 */
@RecordInfo({"file", "pointer", "severity", "message"})
public record ContentProblem(
    String file,
    String pointer,
    ProblemSeverity severity,
    String message
) {
    public static ContentProblem error(String file, String pointer, String message) {
        return new ContentProblem(file, pointer, ProblemSeverity.ERROR, message);
    }

    public static ContentProblem warning(String file, String pointer, String message) {
        return new ContentProblem(file, pointer, ProblemSeverity.WARNING, message);
    }

    public static ContentProblem note(String file, String pointer, String message) {
        return new ContentProblem(file, pointer, ProblemSeverity.NOTE, message);
    }

    /** Whether this problem's severity rejects the content. */
    public boolean isError() {
        return severity.rejects();
    }

    /** Orders problems by file, pointer, descending severity, then message. */
    public static final Comparator<ContentProblem> ORDER =
        Comparator.comparing(ContentProblem::file)
            .thenComparing(ContentProblem::pointer)
            .thenComparing(ContentProblem::severity, Comparator.reverseOrder())
            .thenComparing(ContentProblem::message);
}
