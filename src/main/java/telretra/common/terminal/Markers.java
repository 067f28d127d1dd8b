package telretra.common.terminal;

import java.util.ArrayList;
import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.content.compile.ProgramCompilation;

/**
 * Pure conversion of an analysis report into the markers of one file.
 * The {@link ProgramCompilation.Entry entries} already carry location, length,
 * code, severity and rendered message; this only filters by path.
 */
public final class Markers {

    private Markers() {}

    /** The markers of {@code report} for {@code selectedPath}, including entries without a path. */
    public static List<Marker> of(ProgramCompilation.Report report, String selectedPath) {
        List<Marker> markers = new ArrayList<>();
        for (ProgramCompilation.Entry entry : report.entries()) {
            // Entries with an empty path are not tied to a file, so they are kept for every
            // selected file. Entries keep the report's order.
            if (!entry.path().isEmpty() && !entry.path().equals(selectedPath)) {
                continue;
            }
            markers.add(new Marker(entry.line(), entry.column(), entry.length(),
                    entry.code(), entry.error(), entry.rendered()));
        }
        return RuntimeCompat.listCopyOf(markers);
    }
}
