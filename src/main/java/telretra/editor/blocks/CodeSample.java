/*
 * Turns a codex code sample into a block document for the editor. The sample is first projected as
 * a whole file and that result is checked. If the check fails, the sample is projected again as a
 * fragment that may use the prelude of the earlier samples on the page.
 */
package telretra.editor.blocks;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.Projector;
import telretra.lang.libc.StandardHeaders;

/**
 * A codex code sample as blocks. A sample that reads as a whole file (its includes, functions and
 * declarations) is projected as one; any other sample is a run of statements, projected as the
 * body of a function that follows the samples above it on the page.
 */
public final class CodeSample {

    /** The path samples are projected under. */
    static final String PATH = "sample.c";

    private CodeSample() {
    }

    /**
     * The blocks of {@code code}.
     *
     * @param code the sample's text
     * @param prelude the code of the samples above it on the same page, which it may build on
     */
    public static BlockDocument project(String code, String prelude) {
        BlockDocument file = Projector.project(PATH, code, StandardHeaders::new);
        // A projection with no items never counts as whole, so it always takes the fragment route.
        boolean whole = !file.items().isEmpty();
        for (Block item : file.items()) {
            // A single RAW item is enough to reject the whole-file reading, and the search stops
            // there.
            if (item.kind() == BlockKind.RAW) {
                whole = false;
                break;
            }
        }
        // Only the fragment projection sees the prelude; a sample that reads as a whole file is
        // returned without it.
        return whole ? file : Projector.projectFragment(PATH, code, StandardHeaders::new, prelude);
    }
}
