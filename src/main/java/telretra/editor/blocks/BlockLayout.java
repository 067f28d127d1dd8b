package telretra.editor.blocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotRole;
import telretra.lang.blocks.SlotShape;

/**
 * Lays out the blocks of a document as boxes.
 *
 * <p>A box is laid out once per distinct top-level item: a block's rows, and the bodies beneath
 * them, derive from that item's own text, structure and fold state, and a box is reused while
 * those stay the same. The flat lists a renderer walks are derived once per layout.
 *
 * <pre>
 *   relayout: layout each item (reusing the boxes of items that did not change)
 *        -&gt; place the boxes: one flat, ordered list of every record to draw
 *        -&gt; scroll to fit the new size                              (scrollTo)
 *   paint:    walk that list and draw the records that reach the viewport
 *   hit:      walk down the box the pointer lands in and ask the innermost what is under it
 * </pre>
 */
public final class BlockLayout {

    // ===== Layout ===========================================================================

    static final int PAD = 4;
    static final int PAD_Y = 2;
    static final int GAP = 4;
    static final int INDENT = 12;
    // The width of an empty slot's placeholder.
    static final int SOCKET = 16;
    static final int ITEM_GAP = 6;
    private static final Pattern LINE_BREAK = Pattern.compile("\\r\\n?|\\n");
    private final ToIntFunction<String> width;
    private final int lineHeight;
    private final Function<String, Optional<String>> catalog;
    private final Function<String, Optional<Callee>> callees;

    /** Splits text on any line ending. */
    static List<String> lines(String text) {
        // The -1 limit keeps trailing empty strings, so "a\n" gives two lines. An empty text gives
        // one empty line. "\r\n" counts as a single break.
        return List.of(LINE_BREAK.split(text, -1));
    }

    /** The limits and the step of the zoom, in percent. */
    public static final int ZOOM_MIN = 50;

    public static final int ZOOM_MAX = 200;
    public static final int ZOOM_STEP = 10;
    /** How a block is drawn. */
    public enum Shape {
        /** A function's head row; what its body hangs beneath. */
        HAT,
        /** A block with a body. */
        CONTAINER,
        /** A statement that does something. */
        STATEMENT,
        /** An expression that has a value. */
        VALUE,
        /** Something used where a condition goes. */
        CONDITION,
        /** A directive. */
        DIRECTIVE,
        /** A comment. */
        COMMENT,
        /** Text the editor could not make sense of. */
        RAW
    }
    /** What a piece of a row shows. */
    public enum PieceKind {
        WORD,
        HINT,
        FIELD,
        EMPTY
    }
    /** One square of a box: where it sits in the box's frame, and the field or slot it stands for. */
    public record Piece(PieceKind kind, int x, int y, int width, int height, String text,
                        List<String> lines, int index) {

        public Piece {
            // List.copyOf rejects null elements, so lines must not contain null.
            lines = List.copyOf(lines);
        }
    }
    /** Where a slot's children sit, in their block's frame. */
    public record Mouth(int slot, int x, int y, int width, int height) {}
    /**
     * A block's layout: the pieces of its rows, the mouths of its bodies and the boxes of its
     * children, placed in the frame of the item that holds it.
     *
     * <p>The steps walk from the item shown to this block.</p>
     */
    public record Box(List<Integer> steps, BlockKind kind, Shape shape, int x, int y, int width,
                      int height, List<Piece> pieces, List<Mouth> mouths, List<Box> children) {

        public Box {
            steps = List.copyOf(steps);
            pieces = List.copyOf(pieces);
            mouths = List.copyOf(mouths);
            children = List.copyOf(children);
        }

        boolean contains(int px, int py) {
            // The right and bottom edges are excluded, so two frames sharing an edge never both
            // claim a point on it.
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }
    /** One record to draw: its box, the path of the block that supplies it, and where its frame sits. */
    public record Placed(BlockPath path, Box box, int top) {}
    /** What a pointer landed on. */
    public enum Target {
        /** The block itself. */
        BLOCK,
        /** A text field of the block. */
        FIELD,
        /** An empty slot, or the mouth of a body. */
        SLOT
    }
    /** What a pointer landed on: the block, and which part of it. */
    public record Hit(BlockPath path, Target target, int index) {}
    /**
     * What a box lays out from: the item's text, its structure and whether it is folded, so that
     * the same text in another place still hits.
     */
    private record Key(String text, String structure, boolean folded) {}
    /**
     * The key holds only text, structure and fold state. If what width, catalog or callees return
     * changes, cached boxes stay stale until invalidate() clears them.
     */
    private Map<Key, Box> cache = new HashMap<>();
    // What is on screen: every record worth drawing, each item's records contiguous and ordered
    // outer-before-inner, so a renderer walking them paints a parent before the children it holds.
    private BlockDocument document;
    private List<Box> items = List.of();
    private int[] tops = {};
    private List<Placed> drawn = List.of();
    private int[] firstDrawn = {0};
    private Map<BlockPath, Placed> byPath = Map.of();
    private int contentWidth;
    private int contentHeight;
    // The items whose bodies are folded to their headers, by item index: a record of what the
    // viewer has open, not of what the text holds.
    private final Set<Integer> folded = new TreeSet<>();
    // The scale the blocks are drawn at, in percent.
    private int zoom = 100;
    // Where the visible window starts, in layout pixels.
    private int scrollX;
    private int scrollY;
    private int viewportWidth;
    private int viewportHeight;
    public BlockLayout(BlockDocument document, ToIntFunction<String> width, int lineHeight,
                       Function<String, Optional<String>> catalog, Function<String, Optional<Callee>> callees) {
        this.document = document;
        this.width = width;
        this.lineHeight = lineHeight;
        this.catalog = catalog;
        this.callees = callees;
        // Lays out immediately. Until setViewport is called, the view size is 0 and the scroll
        // stays at 0.
        relayout();
    }
    /** The document these blocks are drawn from. */
    public BlockDocument document() {
        return document;
    }
    /** Looks callees up by name. */
    Function<String, Optional<Callee>> callees() {
        return callees;
    }
    /** Lay the new state out, reusing every box whose block did not change. */
    public void update(BlockDocument next) {
        // A fold survives the edit when its item's start still begins a top-level item that can fold.
        Set<Integer> kept = new TreeSet<>();
        var change = BlockSelection.Change.of(document.text(), next.text());
        for (int item : folded) {
            // Folded indexes refer to the old document. Each is mapped through its item's start,
            // because indexes shift when items are added or removed.
            int start = change.map(document.items().get(item).start(), true);
            next.outermostStartingAt(start)
                    .filter(path -> path.steps().size() == 1)
                    .filter(path -> isFoldable(next.items().get(path.index())))
                    .ifPresent(path -> kept.add(path.index()));
        }
        // The folds are replaced before relayout(), which reads them to build keys.
        document = next;
        folded.clear();
        folded.addAll(kept);
        relayout();
    }
    /** Drop every cached box and lay every block out again. */
    public void invalidate() {
        cache.clear();
        relayout();
    }
    // ===== Frames ===========================================================================

    public Box item(int item) {
        return items.get(item);
    }

    public int top(int item) {
        return tops[item];
    }

    public int contentWidth() {
        return contentWidth;
    }

    public int contentHeight() {
        return contentHeight;
    }
    // ===== Folds ============================================================================

    /** Whether an item has a body that can fold. */
    public boolean isFoldable(int item) {
        // The bounds check lets callers pass any index; one out of range cannot fold.
        return item >= 0 && item < document.items().size()
                && isFoldable(document.items().get(item));
    }

    public boolean isFolded(int item) {
        return folded.contains(item);
    }

    /** Open or close an item; an item that cannot fold stays open. */
    public void toggleFold(int item) {
        // An item that was folded opens. An item that was open closes only if it can fold. The
        // layout is redone either way.
        if (!folded.remove(item) && isFoldable(item)) folded.add(item);
        relayout();
    }

    private static boolean isFoldable(Block block) {
        // A typedef or a variable folds when its type holds a body.
        return switch (block.kind()) {
            case FUNCTION, STRUCT, UNION, ENUM -> hasBody(block);
            case TYPEDEF, VARIABLE -> block.slot(SlotRole.TYPE)
                    .stream()
                    .flatMap(type -> type.blocks().stream())
                    .anyMatch(BlockLayout::hasBody);
            default -> false;
        };
    }

    private static boolean hasBody(Block block) {
        return block.slots().stream().anyMatch(slot -> slot.shape().isVertical());
    }
    // ===== Viewport =========================================================================

    public int zoom() {
        return zoom;
    }

    /** Step the zoom by whole steps, within its limits. */
    public void zoomBy(int steps) {
        // Clamped after stepping. For example, zoom 190 stepped by 2 becomes 200, not 210.
        zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom + steps * ZOOM_STEP));
        // A new zoom changes how much fits, so the current scroll is clamped again.
        scrollTo(scrollX, scrollY);
    }

    public int scrollX() {
        return scrollX;
    }

    public int scrollY() {
        return scrollY;
    }

    public void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        scrollTo(scrollX, scrollY);
    }

    /** Show what fits, but never scroll past the content's edge. */
    public void scrollTo(int x, int y) {
        // Max is applied after min, so content smaller than the view pins the scroll to 0 instead
        // of going negative.
        scrollX = Math.max(0, Math.min(x, contentWidth - viewWidth()));
        scrollY = Math.max(0, Math.min(y, contentHeight - viewHeight()));
    }

    /** Scroll the least that brings a box into view: one off screen enters, one already on it does not move. */
    public void reveal(BlockPath path) {
        placed(path).ifPresent(at -> {
            Box box = at.box();
            scrollTo(least(scrollX, viewWidth(), box.x(), box.width()),
                    least(scrollY, viewHeight(), at.top() + box.y(), box.height()));
        });
    }

    private static int least(int scroll, int view, int start, int size) {
        if (start < scroll) return start;
        // A box taller or wider than the view is aligned to its start rather than its end. For
        // example, with scroll 0 and view 100, a box at 150 of size 30 scrolls to 80, but a box of
        // size 200 scrolls to 150.
        return start + size > scroll + view ? Math.min(start, start + size - view) : scroll;
    }

    /** How much of the content fits on screen at the current zoom. */
    private int viewWidth() {
        // Integer division: a viewport of 1000 at zoom 150 shows 666 layout pixels.
        return viewportWidth * 100 / zoom;
    }

    private int viewHeight() {
        return viewportHeight * 100 / zoom;
    }
    // ===== Conversion =======================================================================

    /** The layout column under a screen column. */
    int layoutX(int screenX) {
        // floorDiv rounds toward negative infinity, so points left of the origin stay left of it.
        // For example, -1 at zoom 200 gives -1, not 0.
        return Math.floorDiv(screenX * 100, zoom) + scrollX;
    }

    /** The layout row under a screen row. */
    int layoutY(int screenY) {
        return Math.floorDiv(screenY * 100, zoom) + scrollY;
    }

    public int screenX(int layoutX) {
        // Rounds up, where layoutX rounds down: -floorDiv(-v, 100) is the ceiling of v / 100. For
        // example, an offset of 3 at zoom 150 gives 450 / 100 = 4.5, which becomes 5.
        return -Math.floorDiv(-(layoutX - scrollX) * zoom, 100);
    }

    public int screenY(int layoutY) {
        return -Math.floorDiv(-(layoutY - scrollY) * zoom, 100);
    }
    // ===== Records that reach the viewport ==================================================

    /**
     * Every record a renderer should draw: the frames the viewport reaches, found without
     * inspecting a single one that lies above or below it. Ordered with each item's records
     * contiguous and outer records before the children they hold.
     */
    public void visible(List<Placed> into) {
        into.clear();
        int left = scrollX;
        int right = scrollX + viewWidth();
        int top = scrollY;
        int bottom = scrollY + viewHeight();
        // Items are skipped by binary search on tops. The loop stops at the first item starting at
        // or below the bottom edge.
        for (int i = firstItemEndingAfter(top); i < items.size() && tops[i] < bottom; i++) {
            // firstDrawn has one more entry than there are items, so i + 1 is always a valid end
            // bound.
            for (int d = firstDrawn[i]; d < firstDrawn[i + 1]; d++) {
                Placed at = drawn.get(d);
                Box box = at.box();
                int y = at.top() + box.y();
                // A frame that only touches an edge of the viewport is not drawn.
                if (y < bottom && y + box.height() > top
                        && box.x() < right && box.x() + box.width() > left) {
                    into.add(at);
                }
            }
        }
    }

    /** The record a path names, if it is laid out. */
    public Optional<Placed> placed(BlockPath path) {
        return Optional.ofNullable(byPath.get(path));
    }
    // ===== Pointing =========================================================================

    /**
     * What a pointer landed on, if it landed on a frame. Only the frames at the pointer are
     * inspected — the chain from the item down to the innermost record it entered — and that
     * innermost record is asked what the pointer is over.
     */
    public Optional<Hit> hit(int screenX, int screenY) {
        int x = layoutX(screenX);
        int y = layoutY(screenY);
        List<Placed> chain = chainAt(x, y);
        if (chain.isEmpty()) return Optional.empty();
        Placed at = chain.get(chain.size() - 1);
        // Pieces and mouths are in the item's frame. Items sit at x 0, so only y needs shifting.
        int local = y - at.top();
        // Fields and empty sockets are tested before mouths, so they win over the body they
        // overlap. Words and hints fall through.
        for (Piece piece : at.box().pieces()) {
            if (inside(x, local, piece.x(), piece.y(), piece.width(), piece.height())) {
                if (piece.kind() == PieceKind.FIELD)
                    return Optional.of(new Hit(at.path(), Target.FIELD, piece.index()));
                if (piece.kind() == PieceKind.EMPTY)
                    return Optional.of(new Hit(at.path(), Target.SLOT, piece.index()));
            }
        }
        for (Mouth mouth : at.box().mouths()) {
            if (inside(x, local, mouth.x(), mouth.y(), mouth.width(), mouth.height()))
                return Optional.of(new Hit(at.path(), Target.SLOT, mouth.slot()));
        }
        return Optional.of(new Hit(at.path(), Target.BLOCK, -1));
    }

    /** The records containing a point, outer first. */
    List<Placed> chainAt(int x, int y) {
        int item = firstItemEndingAfter(y);
        // The item found may be past the end, or may not contain the point: the point could be in
        // an item gap or to the right of a narrow box.
        if (item >= items.size() || !items.get(item).contains(x, y - tops[item])) return List.of();
        List<Placed> chain = new ArrayList<>();
        for (Box box = items.get(item); box != null; ) {
            chain.add(placed(item, box));
            Box inner = null;
            for (Box child : box.children()) {
                // Children are laid out in the item's frame, not their parent's, so every level is
                // tested against the same item-relative y. The first child containing the point
                // wins.
                if (child.contains(x, y - tops[item])) { inner = child; break; }
            }
            box = inner;
        }
        return List.copyOf(chain);
    }

    static boolean inside(int px, int py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
    // ===== Implementation ===================================================================

    /** The first item whose frame ends after a line: the only one that can contain it. */
    int firstItemEndingAfter(int y) {
        int low = 0, high = items.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            // The test is monotone because items are stacked downward in order. A y that falls in
            // the gap after an item resolves to the next item, and the caller must still check
            // that the item contains the point.
            if (tops[middle] + items.get(middle).height() <= y) low = middle + 1; else high = middle;
        }
        return low;
    }

    private Placed placed(int item, Box box) {
        List<Integer> steps = new ArrayList<>();
        steps.add(item);
        steps.addAll(box.steps());
        // Every record of an item shares the item's top. The box's own y is relative to it.
        return new Placed(new BlockPath(steps), box, tops[item]);
    }

    /** Recompute the box of every item that changed, then the list derived from it. */
    private void relayout() {
        String text = document.text();
        List<Block> blocks = document.items();
        Map<Key, Box> next = new HashMap<>();
        List<Box> laid = new ArrayList<>(blocks.size());
        tops = new int[blocks.size()];
        int y = 0;
        contentWidth = 0;
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            // Items with the same text, structure and fold state share one box.
            Key key = new Key(text.substring(block.start(), block.end()),
                    structure(block), folded.contains(i));
            // A key already laid out in this pass is checked before the old cache, so identical
            // items share one box. The cache is then replaced by this pass's keys, and boxes no
            // longer shown are dropped.
            Box box = next.get(key);
            if (box == null) box = cache.get(key);
            if (box == null) {
                // Top-level boxes have empty steps and sit at 0,0 in the item's own frame. That
                // keeps a box independent of which item holds it, and placed() prefixes the item
                // index.
                box = layout(block, text, List.of(), shape(block, document.shape()), 0, 0,
                        key.folded());
            }
            next.put(key, box);
            laid.add(box);
            tops[i] = y;
            y += box.height() + ITEM_GAP;
            contentWidth = Math.max(contentWidth, box.width());
        }
        cache = next;
        items = List.copyOf(laid);
        // Drops the gap added after the last item. An empty document gives 0 rather than
        // -ITEM_GAP.
        contentHeight = Math.max(0, y - ITEM_GAP);
        place();
        // The content may have shrunk, so the scroll is clamped again.
        scrollTo(scrollX, scrollY);
    }

    /** Flatten the boxes into the single list of records the renderer and hit testing walk. */
    private void place() {
        List<Placed> all = new ArrayList<>();
        Map<BlockPath, Placed> byPath = new HashMap<>();
        firstDrawn = new int[items.size() + 1];
        Deque<Box> pending = new ArrayDeque<>();
        for (int i = 0; i < items.size(); i++) {
            firstDrawn[i] = all.size();
            // Children are pushed last to first, so they pop first to last. Each item's records
            // therefore come out parent first, then its children in slot order, depth first.
            // visible and the renderer rely on this order.
            for (pending.push(items.get(i)); !pending.isEmpty(); ) {
                Box box = pending.pop();
                Placed at = placed(i, box);
                all.add(at);
                byPath.put(at.path(), at);
                for (int c = box.children().size() - 1; c >= 0; c--) pending.push(box.children().get(c));
            }
        }
        firstDrawn[items.size()] = all.size();
        this.drawn = List.copyOf(all);
        this.byPath = byPath;
    }

    /**
     * The shape of a block and of everything in it: kinds, roles, slot shapes and spans relative
     * to the item's start, each block's entry followed by those of the blocks it holds.
     */
    private static String structure(Block block) {
        StringBuilder out = new StringBuilder();
        int origin = block.start();
        Deque<Block> pending = new ArrayDeque<>();
        pending.push(block);
        while (!pending.isEmpty()) {
            Block current = pending.pop();
            // Spans are taken relative to the item's start, so the same item moved elsewhere in
            // the text yields the same key.
            out.append(current.kind()).append('@').append(current.start() - origin)
                    .append('-').append(current.end() - origin);
            for (var field : current.fields()) {
                out.append('f').append(field.role()).append('@').append(field.start() - origin)
                        .append('-').append(field.end() - origin);
            }
            for (var slot : current.slots()) {
                out.append('s').append(slot.role()).append('/').append(slot.shape())
                        .append('@').append(slot.start() - origin).append('-').append(slot.end() - origin)
                        .append('#').append(slot.blocks().size());
                // Pushed in reverse so the entries come out in slot order, each block followed by
                // the blocks it holds.
                for (int b = slot.blocks().size() - 1; b >= 0; b--) pending.push(slot.blocks().get(b));
            }
            out.append(';');
        }
        return out.toString();
    }

    /**
     * What shape the viewer shows a block as: by its kind, or else by whether it has a body and
     * by the shape of the slot that holds it.
     */
    private static Shape shape(Block block, SlotShape holder) {
        return switch (block.kind()) {
            case FUNCTION -> Shape.HAT;
            case RAW -> Shape.RAW;
            case COMMENT -> Shape.COMMENT;
            case INCLUDE, DEFINE, UNDEF, CONDITIONAL_LINE, PRAGMA, EMBED, ERROR, WARNING, LINE
                    -> Shape.DIRECTIVE;
            default -> hasBody(block) ? Shape.CONTAINER
                    : holder.isVertical() ? Shape.STATEMENT
                    : holder == SlotShape.CONDITION ? Shape.CONDITION : Shape.VALUE;
        };
    }
    // ===== Box layout =======================================================================

    /** Build the exact drawing rectangles for a run of tokens and its bodies. */
    private Box layout(Block block, String text, List<Integer> steps, Shape shape,
                       int x, int y, boolean folded) {
        List<Piece> pieces = new ArrayList<>();
        List<Box> children = new ArrayList<>();
        List<int[]> mouths = new ArrayList<>();
        int right = x + PAD + PAD;
        int cursorY = y;
        for (var row : Sentence.rows(block)) {
            int rowTop = cursorY + PAD_Y;
            int cursorX = x + PAD;
            int rowHeight = lineHeight;
            for (var token : Sentence.tokens(block, row, text, catalog, callees)) {
                switch (token.kind()) {
                    case WORD, HINT -> {
                        int w = width.applyAsInt(token.text());
                        PieceKind kind = token.kind() == Sentence.Kind.WORD
                                ? PieceKind.WORD : PieceKind.HINT;
                        pieces.add(piece(kind, cursorX, rowTop, w, lineHeight, token.text(), -1));
                        cursorX += w + GAP;
                    }
                    case FIELD -> {
                        Field field = block.fields().get(token.index());
                        List<String> lines = lines(field.text());
                        int w = lines.stream().mapToInt(width).max().orElse(0);
                        int h = lines.size() * lineHeight;
                        pieces.add(new Piece(PieceKind.FIELD, cursorX, rowTop, w, h,
                                field.text(), lines, token.index()));
                        cursorX += w + GAP;
                        rowHeight = Math.max(rowHeight, h);
                    }
                    case SLOT -> {
                        Slot slot = block.slots().get(token.index());
                        if (slot.isEmpty()) {
                            pieces.add(piece(PieceKind.EMPTY, cursorX, rowTop, SOCKET,
                                    lineHeight, "", token.index()));
                            cursorX += SOCKET + GAP;
                        }
                        // A token for one entry lays out only that entry; otherwise the whole slot.
                        int from = Math.max(0, token.entry());
                        int to = token.entry() < 0 ? slot.blocks().size() : token.entry() + 1;
                        for (int b = from; b < to; b++) {
                            if (b > from) {
                                int w = width.applyAsInt(",");
                                // The comma is drawn in the gap left after the previous entry. For
                                // example, an entry ending at 100 leaves cursorX at 104. The comma
                                // starts at 100, and the next entry starts at 104 + w.
                                pieces.add(piece(PieceKind.WORD, cursorX - GAP, rowTop,
                                        w, lineHeight, ",", -1));
                                cursorX += w;
                            }
                            Block child = slot.blocks().get(b);
                            Box box = layout(child, text, append(steps, token.index(), b),
                                    shape(child, slot.shape()), cursorX, rowTop, folded);
                            children.add(box);
                            cursorX += box.width() + GAP;
                            rowHeight = Math.max(rowHeight, box.height());
                        }
                    }
                }
            }
            // Subtracting GAP drops the gap after the row's last token, and PAD adds the right
            // margin. A row with no tokens cannot shrink the box below the starting width of 2 *
            // PAD.
            right = Math.max(right, cursorX - GAP + PAD);
            cursorY = rowTop + rowHeight + PAD_Y;
            if (row.body() < 0) continue;
            // A folded block keeps its rows up to and including the first row with a body.
            // Everything after is dropped and no mouth is recorded.
            if (folded) break;
            Slot body = block.slots().get(row.body());
            int mouthTop = cursorY;
            for (int b = 0; b < body.blocks().size(); b++) {
                Block child = body.blocks().get(b);
                Box box = layout(child, text, append(steps, row.body(), b),
                        shape(child, body.shape()), x + INDENT, cursorY, false);
                children.add(box);
                cursorY += box.height();
                right = Math.max(right, box.x() + box.width());
            }
            // An empty body still takes one line, so its mouth has height to hit.
            if (body.isEmpty()) cursorY += lineHeight;
            mouths.add(new int[]{row.body(), mouthTop, cursorY - mouthTop});
        }
        int boxWidth = right - x;
        List<Mouth> laidMouths = new ArrayList<>();
        for (int[] mouth : mouths) {
            // The box width is only known once every row is laid out, so mouths are built here.
            // Each spans from the indent to the box's right edge.
            laidMouths.add(new Mouth(mouth[0], x + INDENT, mouth[1], boxWidth - INDENT, mouth[2]));
        }
        return new Box(steps, block.kind(), shape, x, y, boxWidth, cursorY - y,
                pieces, laidMouths, children);
    }

    private static Piece piece(PieceKind kind, int x, int y, int width, int height,
                               String text, int index) {
        return new Piece(kind, x, y, width, height, text, lines(text), index);
    }

    private static List<Integer> append(List<Integer> steps, int slot, int index) {
        List<Integer> longer = new ArrayList<>(steps);
        longer.add(slot);
        longer.add(index);
        return longer;
    }
}
