/*
 * Exercises the editing features on an in-memory Workspace through one EditingService, built with
 * a language profile, the standard library index and the standard system headers. Positions are
 * zero-based line and character pairs. Each test opens files, builds the service, and then asks it
 * about a caret position. Because the workspace is held by the service, an update to a file is
 * seen by later requests without rebuilding the service.
 */
package telretra.lang.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;

class EditingServiceTest {

    /**
     * Every test shares the same library index and header supplier and varies only the profile.
     */
    private static EditingService service(Workspace workspace, LanguageProfile profile) {
        return EditingService.builder(workspace)
                .profile(profile)
                .library(LibraryIndexes.standard())
                .systemHeaders(StandardHeaders::new)
                .build();
    }

    @Test
    void completionListsTheAllowedFunctionsCountsTheLockedOnesAndSurvivesASyntaxError() {
        // All language features are on, but only two functions from the bot header are allowed.
        // Other functions the index knows for that header count as locked.
        LanguageProfile profile = LanguageProfile.builder("chapter")
                .features(EnumSet.allOf(LanguageFeature.class))
                .header("telretra/bot.h")
                .function("bot_move_forward")
                .function("bot_dig")
                .build();
        Workspace workspace = new Workspace();
        // The unfinished line makes the file fail to parse; completion still answers.
        workspace.open("main.c", "#include <telretra/bot.h>\nint steps = 3;\nint main(void) {\n    bot_\n}\n");
        EditingService service = service(workspace, profile);

        CompletionList bot = service.completion("main.c", new Position(3, 8));
        assertTrue(bot.labels().containsAll(List.of("bot_dig", "bot_move_forward")), bot.labels().toString());
        assertFalse(bot.labels().contains("bot_turn_left"), bot.labels().toString());
        // Locked functions are not listed by name; a single trailing summary item carries their
        // count instead.
        assertTrue(bot.items().getLast().isLockedSummary());
        assertTrue(bot.items().getLast().lockedCount() > 0);
        // The replace range spans the prefix "bot_" from character 4 to 8, so accepting an item
        // overwrites what was typed.
        assertEquals(new Range(new Position(3, 4), new Position(3, 8)), bot.replaceRange());

        // The same service answers for the new text, and "st" at character 6 matches the global
        // `steps`.
        workspace.update("main.c", "#include <telretra/bot.h>\nint steps = 3;\nint main(void) {\n    st\n}\n");
        assertTrue(service.completion("main.c", new Position(3, 6)).labels().contains("steps"));
    }

    @Test
    void hoverAndSignatureHelpDescribeTheCodeUnderTheCaret() {
        Workspace workspace = new Workspace();
        workspace.open("main.c", "int add(int a, int b) { return a + b; }\n"
                + "int main(void) {\n    long total = 1;\n    return add(1, total);\n}\n");
        EditingService service = service(workspace, LanguageProfile.everything());

        // In "    return add(1, total);" character 19 falls inside `total`, so the hover describes
        // the local and shows its declared type.
        Hover hover = service.hover("main.c", new Position(3, 19)).orElseThrow();
        assertTrue(hover instanceof Hover.SymbolHover symbol
                && symbol.kind() == SymbolKind.VARIABLE && symbol.declaration().equals("long total"),
                hover.toString());

        SignatureHelp help = service.signatureHelp("main.c", new Position(3, 19)).orElseThrow();
        assertEquals("int add(int a, int b)", help.signature().label());
        assertEquals(1, help.activeParameter());
        assertEquals(0, service.signatureHelp("main.c", new Position(3, 16)).orElseThrow().activeParameter());
        assertTrue(service.signatureHelp("main.c", new Position(2, 10)).isEmpty());
    }

    @Test
    void definitionFollowsACallIntoTheFileThatDefinesIt() {
        Workspace workspace = new Workspace();
        workspace.open("util.h", "int twice(int x);\n");
        workspace.open("util.c", "#include \"util.h\"\nint twice(int x) { return 2 * x; }\n");
        workspace.open("main.c", "#include \"util.h\"\nint main(void) { return twice(4); }\n");
        EditingService service = service(workspace, LanguageProfile.everything());

        // Character 26 lies inside `twice` in main.c. The answer skips the prototype in util.h and
        // lands on the definition in util.c, at characters 4 to 9 of its second line.
        Location location = service.definition("main.c", new Position(1, 26)).orElseThrow();
        assertEquals("util.c", location.path());
        assertEquals(new Range(new Position(1, 4), new Position(1, 9)), location.range());
    }
}
