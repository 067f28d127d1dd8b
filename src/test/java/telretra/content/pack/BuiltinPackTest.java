/*
 * Loads the built-in resource pack from the test classpath and requires it to load and validate
 * without errors. It then runs MissionTester on every mission. Each reference solution must pass,
 * and every anti-solution must be accepted. The failure messages name the mission, the file, the
 * declared reason and the observed codes, so a failure points at the content to change.
 */
package telretra.content.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.content.ContentProblem;
import telretra.content.model.Mission;
import telretra.content.sim.MissionTester;
import telretra.lang.diag.MessageResolver;

class BuiltinPackTest {

    @Test
    void theBuiltinPackLoadsValidatesAndEveryMissionPasses() throws URISyntaxException {
        // The pack root is the folder that holds pack.mcmeta, found through the classpath
        // resource.
        Path root = Path.of(BuiltinPackTest.class.getResource("/resourcepacks/telretra-core/pack.mcmeta").toURI())
                .getParent();
        ContentPackLoader.Result result = new ContentPackLoader().load(root);
        assertFalse(result.hasErrors(), () -> "Problems: " + result.problems());
        ContentPack pack = result.pack();
        // Validation may still report warnings, and only errors fail the test.
        assertEquals(List.of(), new PackValidator(pack).validate().stream().filter(ContentProblem::isError).toList());
        assertFalse(pack.missions().isEmpty());

        MissionTester tester = new MissionTester(pack, MessageResolver.echoing());
        for (Mission mission : pack.missions().values()) {
            MissionTester.Report report = tester.test(mission);
            assertEquals(MissionTester.Observed.PASSED, report.reference().observed(),
                    () -> mission.id() + " reference: " + report.reference().variants());
            for (MissionTester.AntiResult anti : report.anti()) {
                // The failure message sets the reason the file declares against the outcome and
                // codes that were actually observed.
                assertTrue(anti.accepted(), () -> mission.id() + " " + anti.file() + " is declared " + anti.reason()
                        + " but was observed " + anti.observed() + " " + anti.codes());
            }
            // The overall verdict of the report is checked last, after the reference and anti
            // results.
            assertTrue(report.passed(), () -> mission.id() + ": " + report);
        }
    }
}
