/*
 * Checks ProgressionService, HintPolicy and CodexAutoOpen on PlayerProgress values. attempted and
 * apply return new progress values, which the tests chain so that each step's result is the next
 * step's input. available looks at a mission's requires, firstUnlocks compares two progress
 * states, and HintPolicy decides from a mission's record whether hints are offered.
 */
package telretra.content.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.StarConditionParser;
import telretra.content.objective.MissionReport;
import telretra.content.objective.RunStatistics;
import telretra.i18n.MessageKey;

class ProgressionServiceTest {

    private static final ContentId FIRST = ContentId.parse("demo:m1");
    private static final ContentId SECOND = ContentId.parse("demo:m2");

    @Test
    void aFailedRunOffersAHintFromTheSecondAttemptOn() {
        // One recorded attempt at a mission with three hints offers none yet.
        PlayerProgress fresh = ProgressionService.attempted(PlayerProgress.empty(), FIRST);
        assertFalse(HintPolicy.offers(fresh.of(FIRST), 3));
        fresh = ProgressionService.attempted(fresh, FIRST);
        assertTrue(HintPolicy.offers(fresh.of(FIRST), 3));
        // The second attempt both offers a hint and unlocks the side step for that mission.
        assertTrue(HintPolicy.sideStepUnlocked(fresh, FIRST));
        // A mission without hints offers none.
        assertFalse(HintPolicy.offers(fresh.of(FIRST), 0));
    }

    @Test
    void aSuccessCompletesTheMissionAndOpensItsUnlocks() {
        Mission first = mission(FIRST, List.of(), List.of(ContentReference.parse("codex:demo:loops")));
        // SECOND requires FIRST, so it becomes available only once FIRST is completed.
        Mission second = mission(SECOND, List.of(ContentReference.mission(FIRST)), List.of());
        PlayerProgress start = PlayerProgress.empty();
        assertTrue(ProgressionService.available(start, first));
        assertFalse(ProgressionService.available(start, second));

        // A failed run counts as an attempt but completes nothing and unlocks nothing.
        PlayerProgress failed = ProgressionService.apply(start, first, report(false, 900));
        assertEquals(1, failed.of(FIRST).attempts());
        assertFalse(failed.completed(FIRST));
        assertEquals(Set.of(), ProgressionService.firstUnlocks(start, failed));

        PlayerProgress passed = ProgressionService.apply(failed, first, report(true, 700));
        PlayerProgress again = ProgressionService.apply(passed, first, report(true, 800));
        assertTrue(again.completed(FIRST));
        assertTrue(ProgressionService.available(again, second));
        // The record holds the lean star and three attempts in all (one failed, two passed). It
        // keeps 700 cycles, which is the first passing run's count and also lower than the later
        // 800.
        assertEquals(new PlayerProgress.MissionRecord(new TreeSet<>(Set.of("lean")), 3, 0, 700, 10),
                again.of(FIRST));
        // The first success unlocks the codex entry listed in FIRST's unlocks and the mission
        // reference of FIRST itself, in this order.
        assertEquals(List.of("codex:demo:loops", "mission:demo:m1"),
                ProgressionService.firstUnlocks(failed, passed).stream().map(Object::toString).toList());
        // Passing again unlocks nothing new, since both references were already open.
        assertEquals(Set.of(), ProgressionService.firstUnlocks(passed, again));
        // Given the newly opened references, entryFor picks the codex one and returns its id,
        // demo:loops.
        assertEquals(Optional.of(ContentId.parse("demo:loops")), CodexAutoOpen.entryFor(
                ProgressionService.firstUnlocks(failed, passed), true, null, MessageKey::value));
    }

    /**
     * Builds a report for FIRST with no objective outcomes and one lean star outcome equal to
     * succeeded, and only the cycle count varies.
     */
    private static MissionReport report(boolean succeeded, long cycles) {
        RunStatistics statistics = new RunStatistics(cycles, 0, 10, 0, 5, Set.of(), List.of(), List.of());
        return new MissionReport(FIRST, List.of(), List.of(new MissionReport.StarOutcome("lean", succeeded)),
                statistics, succeeded);
    }

    /**
     * Builds a one-bot mission with the given requires and unlocks, one MaxLines objective of 10,
     * and a lean star of at most 5000 cycles.
     */
    private static Mission mission(ContentId id, List<ContentReference> requires, List<ContentReference> unlocks) {
        return new Mission(1, id, 1, 1, 1, Mission.Type.REPAIR, new MessageKey("demo.title"),
                new MessageKey("demo.brief"), requires, unlocks, ContentId.parse("demo:basics"),
                new Mission.ArenaReference(ContentId.parse("demo:yard"), true, true),
                List.of(new Mission.Bot(ContentId.parse("demo:miner"), "main.c", 1, 16, Map.of(), null, "start")),
                List.of(new Objective.MaxLines(10)), new Mission.Constraints(100, List.of(), List.of()),
                List.of(new Mission.Star("lean", StarConditionParser.parse("cycles <= 5000"))),
                new Mission.Tests("main.c", List.of()), List.of(), List.of(Mission.Variant.DEFAULT), null, List.of());
    }
}
