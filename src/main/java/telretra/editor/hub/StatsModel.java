/*
 * Counts the player's progress for the stats tab and stores one done/total row per counter. of()
 * walks missions, codex entries and skill nodes, checking each against the synced progress or the
 * codex-read predicate. The rows are added in display order. The mission, star and skill rows are
 * added only when the sync reports story enabled, so the model holds either two or five rows.
 * Quest figures come in ready-made from the caller.
 */
package telretra.editor.hub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import telretra.common.progression.ProgressSyncData;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.model.SkillTreeNode;

/** The stats tab readout: each counter as a done/total fraction. */
@RecordInfo("lines")
public record StatsModel(List<Line> lines) {

    /**
     * Label keys for the rows and for the stats screen's level header, current-level marker and
     * close button; StatsScreen passes each row's done and total to the row key as format
     * arguments.
     */
    public static final String MISSIONS_KEY = "ui.telretra.hub.stats.missions";
    public static final String STARS_KEY = "ui.telretra.hub.stats.stars";
    public static final String CODEX_KEY = "ui.telretra.hub.stats.codex";
    public static final String SKILLS_KEY = "ui.telretra.hub.stats.skills";
    public static final String QUESTS_KEY = "ui.telretra.hub.stats.quests";
    public static final String LEVEL_KEY = "ui.telretra.hub.stats.level";
    public static final String CURRENT_KEY = "ui.telretra.hub.stats.current";
    public static final String CLOSE_KEY = "ui.telretra.hub.close";

    /** One counter row: its label key and the fraction. */
    @RecordInfo({"key", "done", "total"})
    public record Line(String key, int done, int total) {}

    public StatsModel {
        lines = RuntimeCompat.listCopyOf(lines);
    }

    /** Builds every row from the given state; story counters vanish with story off. */
    public static StatsModel of(ProgressSyncData sync,
                                Collection<Mission> missions,
                                Collection<CodexEntry> entries,
                                Collection<SkillTreeNode> nodes,
                                Predicate<String> codex,
                                int questsDone, int questsTotal) {
        List<Line> lines = new ArrayList<>();
        if (sync.storyEnabled()) {
            int done = 0;
            int stars = 0;
            int max = 0;
            // A mission counts as done when its synced row says completed. Earned stars and
            // available stars are summed across every mission, so two three-star missions with
            // three and one stars earned give 4 of 6.
            for (Mission mission : missions) {
                var row = sync.row(mission.id().toString());
                done += row.completed() ? 1 : 0;
                stars += row.stars().size();
                max += mission.stars().size();
            }
            lines.add(new Line(MISSIONS_KEY, done, missions.size()));
            lines.add(new Line(STARS_KEY, stars, max));
        }
        // An entry counts as read when the predicate accepts the string form of a codex reference
        // built from Kind.CODEX and the entry id.
        long read = entries.stream()
            .filter(e -> codex.test(new ContentReference(ContentReference.Kind.CODEX, e.id()).toString()))
            .count();
        // The stream count is a long and is narrowed to int for the row.
        lines.add(new Line(CODEX_KEY, (int) read, entries.size()));
        // A node counts as known when the sync reports its skill reference string as unlocked.
        if (sync.storyEnabled()) {
            long known = nodes.stream()
                .filter(n -> sync.unlocked(ContentReference.skill(n.id()).toString()))
                .count();
            lines.add(new Line(SKILLS_KEY, (int) known, nodes.size()));
        }
        // The quests row always comes last, with the caller's counts used unchanged.
        lines.add(new Line(QUESTS_KEY, questsDone, questsTotal));
        return new StatsModel(lines);
    }
}
