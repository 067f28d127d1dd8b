/*
 * Loads the dig content pack from the test resources, requires it to load with no problems, and
 * runs the mission tester on mission dig:m1. The reference solution must pass with exactly the
 * star lean, and the three anti-solutions must each fail in the way declared, in their listed
 * order.
 */
package telretra.content.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ContentPackLoader;
import telretra.lang.diag.MessageResolver;

class MissionTesterTest {

    @Test
    void theReferencePassesAndEachAntiSolutionFailsAsItDeclares() throws URISyntaxException {
        // The pack root is the folder holding pack.mcmeta, found through the class path so the
        // test does not depend on the working directory.
        Path root = Path.of(MissionTesterTest.class.getResource("dig/pack.mcmeta").toURI()).getParent();
        ContentPackLoader.Result loaded = new ContentPackLoader().load(root);
        assertEquals(List.of(), loaded.problems());
        ContentPack pack = loaded.pack();

        MissionTester.Report report = new MissionTester(pack, MessageResolver.echoing())
                .test(pack.missions().get(ContentId.parse("dig:m1")));

        assertEquals(MissionTester.Observed.PASSED, report.reference().observed(), report.reference()::toString);
        assertEquals(List.of("lean"), report.reference().stars());
        // one.c leaves a stone (wrong result), spin.c runs into the tick limit, place.c calls a locked function.
        assertEquals(List.of(MissionTester.Observed.WRONG_RESULT, MissionTester.Observed.TIMEOUT,
                        MissionTester.Observed.COMPILE_ERROR),
                report.anti().stream().map(MissionTester.AntiResult::observed).toList());
        // Index 2 is the third anti-solution, place.c, whose compile error must carry only the
        // code E3101.
        assertEquals(java.util.Set.of("E3101"), report.anti().get(2).codes());
        assertTrue(report.passed(), report::toString);
    }
}
