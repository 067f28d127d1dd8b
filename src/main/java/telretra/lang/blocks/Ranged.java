/*
 * Gives blocks, fields and slots a shared half-open text range and two static checks over lists of
 * them. checkInside walks the parts with a cursor that each part must not start before.
 * checkDisjoint compares every pair across two lists.
 */
package telretra.lang.blocks;

import java.util.List;

/** A part of a block document that covers a range of the text: a block, a field or a slot. */
interface Ranged {

    /** The inclusive start offset. */
    int start();

    /** The exclusive end offset. */
    int end();

    /**
     * Checks that the parts lie within {@code [start, end)}, in order and without overlapping.
     *
     * @throws IllegalArgumentException naming {@code what} when one does not
     */
    static void checkInside(List<? extends Ranged> parts, int start, int end, String what) {
        // The cursor starts at the range start and moves to each part's end, so parts may touch
        // but not overlap. In 0..8, parts 2..4 and 4..6 pass, while 2..5 and 4..6 fail.
        int cursor = start;
        for (Ranged part : parts) {
            if (part.start() > part.end()) {
                throw new IllegalArgumentException(what + " has a reversed range " + part.start() + ".." + part.end());
            }
            if (part.start() < cursor || part.end() > end) {
                throw new IllegalArgumentException(what + " at " + part.start() + ".." + part.end()
                        + " is out of order or outside " + start + ".." + end);
            }
            cursor = part.end();
        }
    }

    /**
     * Checks that no part of one list overlaps a part of the other; an empty part only overlaps a
     * part that holds it strictly inside.
     *
     * @throws IllegalArgumentException when two parts overlap
     */
    static void checkDisjoint(List<? extends Ranged> first, List<? extends Ranged> second) {
        for (Ranged a : first) {
            for (Ranged b : second) {
                // Strict comparisons let touching ranges pass: an empty part 3..3 clashes with
                // 2..5 but not with 3..5 or 2..3. Every pair is compared, so the cost grows with
                // the product of the list sizes.
                if (a.start() < b.end() && b.start() < a.end()) {
                    throw new IllegalArgumentException("Parts overlap at " + a.start() + ".." + a.end()
                            + " and " + b.start() + ".." + b.end());
                }
            }
        }
    }
}
