package telretra.editor.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.blocks.Place;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotShape;

/**
 * The drag state of one block gesture: where the press landed, whether
 * it has become a drag, and -- while it moves -- the place it would
 * drop at.  Pressing on a block takes that block and the blocks after
 * it in its statement list; alt takes just the one.  Pressing on a
 * palette entry drags a new block.
 *
 * <p>Below {@link #THRESHOLD} pixels the gesture is still a click and
 * {@link #release} is empty.  Release returns the single
 * {@link BlockEdit} to apply -- a {@link BlockEdit.Move} for a document
 * drag, an {@link BlockEdit.Insert} or {@link BlockEdit.Fill} for a
 * palette drop -- and a release over the palette removes the dragged
 * blocks.
 *
 * <p>A press arrives in screen pixels and converts through
 * {@link BlockLayout#layoutX}/{@link BlockLayout#layoutY}: targets are
 * in layout pixels.  If the document changes under the drag, it offers
 * no target and {@link #release} does nothing.
 */
public final class BlockDrag {

    /** The pixels of travel that make a press a drag rather than a click. */
    public static final int THRESHOLD = 4;

    /** Where a drop lands and how the indicator draws it. */
    public record Target(Place place, int x, int y, int width, int height) {}

    private final BlockLayout layout;
    private final BlockDocument document;

    /** The pressed block; absent for a palette drag. */
    private final @Nullable BlockPath source;

    /**
     * How many blocks the drag carries, the pressed one included: a
     * document drag without alt in a statement list is the pressed
     * block plus every block after it; otherwise it is one.
     */
    private final int count;

    /** The one-line spelling (palette drags). */
    private final String text;

    /** The kinds of the carried blocks, which a target slot must all accept. */
    private final List<BlockKind> kinds;

    /** Where the press landed: the drag decides from here. */
    private final int pressX;
    private final int pressY;

    /** Whether the gesture has moved far enough to be a drag. */
    private boolean dragging;

    /** Whether the pointer is over the palette: a drop there removes the dragged blocks. */
    private boolean overPalette;

    /** The insertion point while moving, absent over a dead spot. */
    private Optional<Target> target = Optional.empty();

    private BlockDrag(BlockLayout layout, @Nullable BlockPath source, int count, String text, List<BlockKind> kinds,
            int pressX, int pressY) {
        this.layout = layout;
        // The document as it was at press time; stale() compares the layout's current document
        // against it, so any edit during the drag cancels it.
        document = layout.document();
        this.source = source;
        this.count = count;
        this.text = text;
        // A copy, so a later change to the caller's list cannot change which slots accept this
        // drag.
        this.kinds = List.copyOf(kinds);
        this.pressX = pressX;
        this.pressY = pressY;
    }

    /**
     * The drag a press on the canvas starts, or none off every block.
     * The drag carries the pressed block and, unless alt is held, the
     * blocks after it in a statement list.
     */
    public static Optional<BlockDrag> press(BlockLayout layout, int screenX, int screenY, boolean alt) {
        BlockDocument document = layout.document();
        return layout.hit(screenX, screenY).map(hit -> {
            BlockPath path = hit.path();
            Slot holder = document
                    .slot(path.parent().orElse(null), path.slot())
                    .orElseThrow();
            // A statement list carries the pressed block and all after it: pressing index 2 of a
            // five-block list carries 3 blocks. Alt or any other slot shape carries just one.
            int count = alt || holder.shape() != SlotShape.STATEMENTS
                    ? 1
                    : holder.blocks().size() - path.index();
            List<BlockKind> kinds = new ArrayList<>();
            // Ends at index + count, which never passes the list's size, so the sublist is always
            // in range.
            for (Block block : holder.blocks().subList(path.index(), path.index() + count)) {
                kinds.add(block.kind());
            }
            // Document drags carry no text; only the palette's Insert or Fill uses it.
            return new BlockDrag(layout, path, count, "", kinds, screenX, screenY);
        });
    }

    /** The drag a press on a palette entry starts. */
    public static BlockDrag fromPalette(BlockLayout layout, PaletteEntry entry) {
        // Palette drags skip the click threshold, so the press point is never read.
        BlockDrag drag = new BlockDrag(layout, null, 1, entry.text(), List.of(entry.kind()), 0, 0);
        drag.dragging = true;
        return drag;
    }

    /** The pressed block, absent for a palette drag. */
    public Optional<BlockPath> source() {
        return Optional.ofNullable(source);
    }

    /** How many blocks the drag carries. */
    public int count() {
        return count;
    }

    /** Whether the drag has moved: false means the gesture is still a click. */
    public boolean dragging() {
        return dragging;
    }

    /** Whether the pointer is over the palette. */
    public boolean overPalette() {
        return overPalette;
    }

    /** The insertion point while moving, absent over a dead spot. */
    public Optional<Target> target() {
        return target;
    }

    /**
     * Move to a screen point.  Nothing moves until the travel passes
     * {@link #THRESHOLD}.  A point over the palette, or a drag whose
     * document has changed, gets no target.
     */
    public void move(int screenX, int screenY, boolean overPalette) {
        // Travel of exactly THRESHOLD on both axes is still a click. Once dragging is set, later
        // small moves never turn the gesture back into a click.
        if (!dragging && Math.abs(screenX - pressX) <= THRESHOLD && Math.abs(screenY - pressY) <= THRESHOLD) {
            return;
        }
        dragging = true;
        this.overPalette = overPalette;
        this.target = overPalette || stale()
                ? Optional.empty()
                : find(layout.layoutX(screenX), layout.layoutY(screenY));
    }

    /** Whether the document changed under the drag. */
    private boolean stale() {
        return !document.equals(layout.document());
    }

    /**
     * The edit the finished drag makes, or none when it never became a
     * drag, went stale, or has no target.  A drop over the palette
     * removes the dragged blocks.
     */
    public Optional<BlockEdit> release() {
        if (!dragging || stale()) {
            return Optional.empty();
        }
        BlockPath from = source;
        if (overPalette) {
            // A palette drag dropped back on the palette has nothing to remove.
            return from == null ? Optional.empty() : Callee.removal(document, from, count, layout.callees());
        }
        return target.map(drop -> {
            Place place = drop.place();
            BlockPath owner = place.owner();
            if (from != null) {
                // The flag tells the edit whether it moves a run of blocks or a single one.
                return new BlockEdit.Move(from, count > 1, place);
            }
            // At top level (null owner) or in a list slot the new block is inserted. A
            // single-block slot is filled instead.
            return owner == null
                            || document
                                    .slot(owner, place.slot())
                                    .orElseThrow()
                                    .shape()
                                    .isList()
                    ? new BlockEdit.Insert(place, text)
                    : new BlockEdit.Fill(owner, place.slot(), text);
        });
    }

    /**
     * The first candidate place the dragged blocks accept, innermost
     * first; none if the drag would land in its own place.
     */
    private Optional<Target> find(int x, int y) {
        List<Target> candidates = new ArrayList<>();
        List<BlockLayout.Placed> chain = layout.chainAt(x, y);
        if (!chain.isEmpty()) {
            // An empty field of the deepest block under the point.
            BlockLayout.Placed deepest = chain.get(chain.size() - 1);
            for (BlockLayout.Piece piece : deepest.box().pieces()) {
                int top = deepest.top() + piece.y();
                if (piece.kind() == BlockLayout.PieceKind.EMPTY
                        && BlockLayout.inside(x, y, piece.x(), top, piece.width(), piece.height())) {
                    candidates.add(new Target(
                            new Place(deepest.path(), piece.index(), 0), piece.x(), top, piece.width(), piece.height()));
                }
            }
            // Innermost mouth first: the walk outward collects the
            // enclosing ones.
            for (int i = chain.size() - 1; i >= 0; i--) {
                BlockLayout.Placed at = chain.get(i);
                for (BlockLayout.Mouth mouth : at.box().mouths()) {
                    int top = at.top() + mouth.y();
                    // Half-open band: a point on the mouth's bottom edge belongs to whatever lies
                    // below it.
                    if (y >= top && y < top + mouth.height()) {
                        candidates.add(inMouth(at, mouth, y));
                    }
                }
                // An inline slot is reached through the child under the point.
                if (i + 1 < chain.size()) {
                    Target around = inline(at, chain.get(i + 1), x);
                    if (around != null) {
                        candidates.add(around);
                    }
                }
            }
        }
        // The top-level line is always the last candidate, tried only after every nested place
        // fails.
        candidates.add(topLevel(y));
        // The innermost legal place wins; the drag's own place refuses
        // the whole target rather than falling through to an outer one.
        for (Target candidate : candidates) {
            // Checked before accepts: a drop on its own place yields no target, not the next outer
            // candidate.
            if (ownPlace(candidate.place())) {
                return Optional.empty();
            }
            if (accepts(candidate.place())) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /** The insertion line in a mouth: before the first child whose middle is below the point. */
    private static Target inMouth(BlockLayout.Placed at, BlockLayout.Mouth mouth, int y) {
        // Only the blocks of this mouth.
        List<BlockLayout.Box> stacked = new ArrayList<>();
        for (BlockLayout.Box child : at.box().children()) {
            List<Integer> steps = child.steps();
            // The second-to-last step is the slot a child sits in within its parent, so this
            // assumes each child path has at least two steps.
            if (steps.get(steps.size() - 2) == mouth.slot()) {
                stacked.add(child);
            }
        }
        int index = 0;
        // The insertion index passes every child whose middle is above the point. With children of
        // height 20 at y 0 and 20, a point at y 25 gives index 1.
        while (index < stacked.size()
                && at.top() + stacked.get(index).y() + stacked.get(index).height() / 2 < y) {
            index++;
        }
        // Y is relative to the block's top. It is the next child's top, or else the last child's
        // bottom, or else the mouth's own top when the mouth is empty.
        int lineY = index < stacked.size()
                ? stacked.get(index).y()
                : stacked.isEmpty()
                        ? mouth.y()
                        : stacked.get(index - 1).y() + stacked.get(index - 1).height();
        return new Target(
                new Place(at.path(), mouth.slot(), index), mouth.x(), at.top() + lineY, mouth.width(), 0);
    }

    /** The caret before or after a child in a horizontal list slot, or none for other slots. */
    private @Nullable Target inline(BlockLayout.Placed at, BlockLayout.Placed child, int x) {
        BlockPath path = child.path();
        Slot slot = layout.document().slot(at.path(), path.slot()).orElseThrow();
        // Only horizontal lists get a caret; vertical lists are reached through their mouths.
        if (!slot.shape().isList() || slot.shape().isVertical()) {
            return null;
        }
        BlockLayout.Box box = child.box();
        // A point at or right of the child's middle inserts after it.
        boolean after = x >= box.x() + box.width() / 2;
        return new Target(
                new Place(at.path(), path.slot(), path.index() + (after ? 1 : 0)),
                after ? box.x() + box.width() : box.x(),
                child.top() + box.y(),
                0,
                box.height());
    }

    /** The line between top-level blocks nearest the point by mid-line; below the last one it appends. */
    private Target topLevel(int y) {
        int items = layout.document().items().size();
        int index = 0;
        while (index < items && layout.top(index) + layout.item(index).height() / 2 < y) {
            index++;
        }
        // The line sits 3 pixels above the next block, or 3 pixels below all content when it
        // appends.
        int lineY = index < items ? layout.top(index) - 3 : layout.contentHeight() + 3;
        return new Target(new Place(null, 0, index), 0, lineY, layout.contentWidth(), 0);
    }

    /** Whether the place's slot accepts every carried kind and the move is allowed. */
    private boolean accepts(Place place) {
        Optional<Slot> slot = document.slot(place.owner(), place.slot());
        // Every carried kind must fit, not just the pressed block's kind.
        if (slot.isEmpty() || !kinds.stream().allMatch(slot.get().shape()::accepts)) {
            return false;
        }
        BlockPath from = source;
        if (from == null) {
            return true;
        }
        // A moved block must come from a list and go to a list; leaving
        // its own list is allowed only when it is no fixed default.
        Slot holder = document.slot(from.parent().orElse(null), from.slot()).orElseThrow();
        // A block held in a single slot can't be dragged out, and a moved run can only enter a
        // list.
        return holder.shape().isList()
                && slot.get().shape().isList()
                && (sameList(place) || Callee.fixedDefault(document, from, layout.callees()).isEmpty());
    }

    /** Whether the place is in the list the dragged blocks come from. */
    private boolean sameList(Place place) {
        BlockPath from = Objects.requireNonNull(source);
        return Objects.equals(place.owner(), from.parent().orElse(null)) && place.slot() == from.slot();
    }

    /**
     * Whether the place lies inside one of the dragged blocks, or at
     * their current position in their own list: anywhere else is a
     * real move.
     */
    private boolean ownPlace(Place place) {
        BlockPath from = source;
        if (from == null) {
            return false;
        }
        List<Integer> moved = from.steps();
        // The depth of the moved blocks' own list level: owner paths sharing the steps above it
        // may lie inside the run.
        int depth = moved.size() - 1;
        BlockPath ownerPath = place.owner();
        List<Integer> owner = ownerPath == null ? List.of() : ownerPath.steps();
        // True when the owner's step at that depth falls within the carried range [index, index +
        // count), i.e. the drop lands in a dragged block.
        boolean inside = owner.size() > depth
                && owner.subList(0, depth).equals(moved.subList(0, depth))
                && owner.get(depth) >= from.index()
                && owner.get(depth) < from.index() + count;
        return inside
                || sameList(place)
                        && place.index() >= from.index()
                        && place.index() <= from.index() + count;
    }
}
