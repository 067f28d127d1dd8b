package telretra.editor.report;

import org.jspecify.annotations.Nullable;

/**
 * What the report's buttons do once the report has closed. The reference toggle stays within the
 * screen and needs no action.
 *
 * @param retry resets the mission for another attempt
 * @param hint reveals the next hint
 * @param proceed goes on to the mission board
 * @param codex opens the codex page the report names, or {@code null} when it names none
 */
public record ReportActions(Runnable retry, Runnable hint, Runnable proceed, @Nullable Runnable codex) {
}
