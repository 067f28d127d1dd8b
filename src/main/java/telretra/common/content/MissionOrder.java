package telretra.common.content;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.Mission;
import telretra.content.progression.HintPolicy;
import telretra.content.progression.PlayerProgress;
import telretra.content.progression.ProgressionService;

/**
 * Every loaded mission in unlock order: act, then chapter, then order, then id. A side step is
 * available only once its parent allows it, on top of its own gates.
 */
public final class MissionOrder {

    /**
     * The id comes last so two missions with the same act, chapter and order still sort the same
     * way every time.
     */
    private static final Comparator<Mission> ORDER = Comparator.comparingInt(Mission::act)
            .thenComparingInt(Mission::chapter).thenComparingInt(Mission::order).thenComparing(Mission::id);

    private final List<Mission> missions;
    private final Map<ContentId, ContentId> parents = new HashMap<>();

    private MissionOrder(List<Mission> missions) {
        this.missions = missions;
        for (Mission mission : missions) {
            if (mission.sideStep() != null) {
                // Maps the side step to the mission that names it; if two missions name the same
                // side step, the later one in unlock order wins.
                parents.put(mission.sideStep(), mission.id());
            }
        }
    }

    public static MissionOrder of(Collection<Mission> missions) {
        // The sorted list is made once here, and missions() returns that list as is.
        return new MissionOrder(RuntimeCompat.streamToList(missions.stream().sorted(ORDER)));
    }

    public List<Mission> missions() {
        return missions;
    }

    /** The parent a side step unlocks after, or empty for a mission that stands alone. */
    public Optional<ContentId> parentOf(ContentId sideStep) {
        return Optional.ofNullable(parents.get(sideStep));
    }

    /** Whether the mission passes its gates and, for a side step, its parent has unlocked it. */
    public boolean available(PlayerProgress progress, Mission mission) {
        // A mission that is no one's side step gets true from orElse, so only its own gates apply.
        return ProgressionService.available(progress, mission)
                && parentOf(mission.id()).map(parent -> HintPolicy.sideStepUnlocked(progress, parent))
                .orElse(true);
    }
}
