package telretra.editor.codex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import telretra.common.content.MissionOrder;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.i18n.MessageKey;

/** Every codex entry as a row: locked entries may name the mission that unlocks them, and an about row always comes last. */
public final class CodexIndexModel {
    public static final String TITLE_KEY = "ui.telretra.codex.title";
    public static final String LOCKED_BY_KEY = "ui.telretra.codex.locked_by";
    public static final String LOCKED_KEY = "ui.telretra.codex.locked";
    public static final String COUNT_KEY = "ui.telretra.codex.count";

    private CodexIndexModel() {}

    /** One codex-index row; {@code lockedBy} is the title of the first mission that unlocks a locked entry, if any. */
    public record Row(ContentId id, String title, boolean unlocked, @Nullable String lockedBy) {}

    public static final ContentId ABOUT_ID = new ContentId("telretra", "about");
    public static final String ABOUT_KEY = "ui.telretra.codex.about";

    /** Builds the index rows; {@code unlocked} tests a serialized codex reference against the player's unlocks. */
    public static List<Row> of(Collection<CodexEntry> entries, Collection<Mission> missions, Predicate<String> unlocked,
                               Function<MessageKey, String> localize) {
        // Missions are searched in MissionOrder order, so lockedBy names the earliest mission that
        // unlocks the entry.
        List<Mission> ordered = MissionOrder.of(missions).missions();
        List<Row> rows = new ArrayList<>();
        for (CodexEntry entry : entries) {
            ContentReference ref = new ContentReference(ContentReference.Kind.CODEX, entry.id());
            // The predicate sees the reference's string form, not the ContentId.
            boolean open = unlocked.test(ref.toString());
            // Stays null for unlocked entries and for locked ones that no mission unlocks.
            String lockedBy = open ? null : ordered.stream().filter(m -> m.unlocks().contains(ref))
                    .findFirst().map(m -> localize.apply(m.title())).orElse(null);
            rows.add(new Row(entry.id(), localize.apply(entry.title()), open, lockedBy));
        }
        // False sorts before true, so negating puts unlocked rows first; ties sort by id.
        rows.sort(Comparator.comparing((Row r) -> !r.unlocked()).thenComparing(Row::id));
        // Appended after sorting, so the about row is always last and always unlocked.
        rows.add(new Row(ABOUT_ID, localize.apply(new MessageKey(ABOUT_KEY)), true, null));
        return RuntimeCompat.listCopyOf(rows);
    }
}
