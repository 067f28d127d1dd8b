package telretra.editor.screen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;
import telretra.compat.RecordInfo;
import telretra.editor.blocks.BlockDrag;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.BlockSelection;
import telretra.editor.blocks.Callee;
import telretra.editor.blocks.FieldEditor;
import telretra.editor.model.KeyCommand;
import telretra.editor.model.PaletteRow;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockChange;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Choice;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.PaletteCategory;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.blocks.Place;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotShape;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.LineMap;

/**
 * Pointer, selection, palette and menu state of the block screen; draws nothing.
 */
final class BlocksView {

    static final String VALUE_KEY = "ui.telretra.editor.blocks.value";

    private final Palette palette;
    private final LanguageProfile profile;
    private final Function<String, Optional<Callee>> callees;
    private final Supplier<List<PaletteEntry>> live;
    private final Supplier<List<PaletteRow>> library;
    private final BlockLayout layout;
    private final BlockSelection selection;

    /** Category by block kind. */
    private final Map<BlockKind, PaletteCategory> categories = new EnumMap<>(BlockKind.class);

    /** Category per called function name, for call blocks. */
    private final Map<String, PaletteCategory> callCategories = new HashMap<>();

    /** An in-flight pointer gesture, from press to release. */
    private @Nullable BlockDrag drag;

    /** What the in-flight gesture started on; kept so a click knows what it released over. */
    private BlockLayout.@Nullable Hit pressed;

    /** Whether the pointer has left the plane during the gesture. */
    private boolean outside;

    /** The open inline editor, or {@code null}. */
    private @Nullable FieldEditor field;

    /** Sidebar size as last drawn. */
    private int panelWidth;
    private int panelHeight;

    /** Palette rows: a header per category plus the open category's rows. */
    private List<Row> rows = List.of();

    /** Which category's rows are showing, or {@code null} for none. */
    private @Nullable PaletteCategory open;

    /** Whether the open category shows only what fits the focus. */
    private boolean fitting;

    /** Index of the selected row, and the first row shown. */
    private int row;
    private int rowScroll;

    /** Right-click menu, empty when closed. */
    private List<Action> menu = List.of();
    private int menuRow;
    private int menuX;
    private int menuY;

    /** Every compiler marker on the document, held so layout change can re-place them. */
    private List<Marker> markers = List.of();

    /** Markers resolved onto blocks, errors winning: rebuilt by place(). */
    private Map<BlockPath, Marker> marked = Map.of();

    /** Breakpoint lines and the line the debugger sits on; both 0-based. */
    private int stopLine = -1;
    private java.util.Set<Integer> breakpointLines = java.util.Set.of();

    /** Blocks on the stop line and on breakpointed lines, mapped by place(). */
    private java.util.Set<BlockPath> stopped = java.util.Set.of();
    private java.util.Set<BlockPath> breakpoints = java.util.Set.of();

    /**
     *
     * @param palette the palette this view opens sections from
     * @param profile what the user may write, judging which blocks are locked
     * @param document the opening document
     * @param catalog translation catalog resolver
     * @param callees callee lookup for block text and parameter names
     * @param live live entries added to the palette
     * @param library library programs listed under Automaton
     * @param width width measure in the screen's font
     * @param lineHeight line height in the screen's font
     */
    BlocksView(Palette palette, LanguageProfile profile, BlockDocument document,
            Function<String, Optional<String>> catalog, Function<String, Optional<Callee>> callees,
            Supplier<List<PaletteEntry>> live, Supplier<List<PaletteRow>> library,
            ToIntFunction<String> width, int lineHeight) {
        this.palette = palette;
        this.profile = profile;
        this.callees = callees;
        this.live = live;
        this.library = library;
        this.layout = new BlockLayout(document, width, lineHeight, catalog, callees);
        // The selection reads fold state from the layout.
        this.selection = new BlockSelection(document, layout::isFolded, callees);
        for (PaletteEntry entry : palette.entries()) {
            if (entry.kind() == BlockKind.CALL || entry.kind() == BlockKind.CALL_STATEMENT) {
                // putIfAbsent means the first palette entry naming a function or kind decides its
                // category.
                entry.functions().forEach(name -> callCategories.putIfAbsent(name, entry.category()));
            } else {
                categories.putIfAbsent(entry.kind(), entry.category());
            }
        }
        rebuildRows();
    }

    /**
     *
     * @return the layout
     */
    BlockLayout layout() {
        return layout;
    }

    /**
     *
     * @return the selection
     */
    BlockSelection selection() {
        return selection;
    }

    /**
     *
     * @return callee lookup
     */
    Function<String, Optional<Callee>> callees() {
        return callees;
    }

    /**
     *
     * @return the document being edited
     */
    BlockDocument document() {
        return layout.document();
    }

    /**
     * Switch to a freshly accepted document, remapping the selection onto it.
     *
     * @param after reparsed document
     */
    void project(BlockDocument after) {
        // Layout first, then the selection, then place(): place() and the fitted rows read both
        // the new document and the remapped selection.
        layout.update(after);
        selection.remap(after);
        place();
    }

    /**
     * Keep selection across an edit that came from this screen.
     *
     * @param edit the edit applied
     * @param change the document before and after
     */
    void applied(BlockEdit edit, BlockChange change) {
        // Same order as project(): the layout, then the selection, then place().
        layout.update(change.after());
        selection.afterChange(edit, change);
        place();
    }

    /**
     * Resolve markers and debug lines onto the freshly laid-out trees.
     *
     * Marker and debug lines are 0-based; LineMap lines are 1-based. A marker
     * lands on the block covering its span; where two land on one block, an
     * error beats a non-error.
     */
    private void place() {
        BlockDocument document = layout.document();
        LineMap lines = LineMap.of(document.text());

        Map<BlockPath, Marker> found = new HashMap<>();

        for (Marker marker : markers) {
            // Markers are 0-based and LineMap is 1-based, so marker line 0 is LineMap line 1.
            int line = marker.line() + 1;

            // Markers past the last line are skipped rather than placed.
            if (line > lines.lineCount()) {
                continue;
            }

            // Clamped to the line's end, so a column past the end of a line that has since shrunk
            // still lands on that line. For example, with the line at offsets 40 to 50 and column
            // 15, start is 50, not 55.
            int start = Math.min(lines.lineStart(line) + marker.column(), lines.lineEnd(line));

            // A zero-length marker is widened to one character so the covering lookup gets a
            // non-empty span. When two markers land on one block, an error replaces a non-error;
            // otherwise the marker already there is kept.
            document.pathCovering(start, start + Math.max(1, marker.length()))
                    .ifPresent(path -> found.merge(path, marker, (a, b) ->
                            !a.error() && b.error() ? b : a));
        }

        marked = found;
        java.util.Set<BlockPath> stops = new java.util.HashSet<>();
        java.util.Set<BlockPath> points = new java.util.HashSet<>();

        if (stopLine >= 0) {
            stops.addAll(document.startingOnLine(lines, stopLine + 1));
        }

        for (int line : breakpointLines) {
            points.addAll(document.startingOnLine(lines, line + 1));
        }

        stopped = stops;
        breakpoints = points;

        // Fitted rows depend on the slot under the focus, and place() runs after every document
        // change, so open rows are rebuilt here to keep the fit current.
        if (open != null) {
            rebuildRows();
        }
    }

    /**
     * Adopt the compiler's markers, placing them on blocks now and on every layout after.
     *
     * @param next markers from the last compile
     */
    void setMarkers(List<Marker> next) {
        markers = List.copyOf(next);
        place();
    }

    /**
     *
     * @param stop the line the debugger is parked on, 0-based, or -1
     * @param breakpointsAt breakpointed lines, 0-based
     */
    void setDebugLines(int stop, java.util.Set<Integer> breakpointsAt) {
        // Compared before stopLine is overwritten. Only a changed stop line scrolls the view, so
        // resending the same lines does not pull the view back.
        boolean moved = stop != stopLine;
        stopLine = stop;
        breakpointLines = java.util.Set.copyOf(breakpointsAt);
        place();

        if (moved && !stopped.isEmpty()) {
            // Any one of the stopped blocks is revealed; the set's iteration order is unspecified.
            layout.reveal(stopped.iterator().next());
        }
    }

    /**
     * Diagnostic sitting on a block, errors winning; {@code null} for a clean one.
     *
     * @param path the block
     * @return its marker
     */
    @Nullable Marker marker(BlockPath path) {
        return marked.get(path);
    }

    /**
     * Whether the debugger is parked on this block.
     *
     * @param path the block
     * @return true on a block starting on the stop line
     */
    boolean stopped(BlockPath path) {
        return stopped.contains(path);
    }

    /**
     * Whether a breakpoint sits on this block's line.
     *
     * @param path the block
     * @return true on a block starting on a breakpointed line
     */
    boolean breakpoint(BlockPath path) {
        return breakpoints.contains(path);
    }

    /**
     * Whether the profile does not yet allow this block: it carries a feature
     * the profile lacks, includes a header the profile refuses, or calls a
     * function the profile has not unlocked.
     *
     * @param path the block
     * @return true when the block is beyond what the profile allows
     */
    boolean locked(BlockPath path) {
        Block block = document().resolve(path).orElse(null);

        // A path that no longer resolves reports unlocked.
        if (block == null) {
            return false;
        }

        for (LanguageFeature feature : block.features()) {
            if (!profile.allows(feature)) {
                return true;
            }
        }

        BlockKind kind = block.kind();
        boolean call = kind == BlockKind.CALL || kind == BlockKind.CALL_STATEMENT;

        for (Field field : block.fields()) {
            if (kind == BlockKind.INCLUDE && field.role() == FieldRole.HEADER
                    && !profile.allowsHeader(field.text())) {
                return true;
            }

            // A function absent from functionUnlocks never locks a call; only listed functions are
            // checked against the profile.
            if (call && field.role() == FieldRole.NAME
                    && profile.functionUnlocks().containsKey(field.text())
                    && !profile.allowsFunction(field.text())) {
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param path the block
     * @param kind its kind
     * @return its palette section; calls default to Functions
     */
    PaletteCategory category(BlockPath path, BlockKind kind) {
        if (kind != BlockKind.CALL && kind != BlockKind.CALL_STATEMENT) {
            return categories.getOrDefault(kind, PaletteCategory.RAW);
        }

        Block block = document().resolve(path).orElse(null);
        Field name = block == null ? null : block.field(FieldRole.NAME).orElse(null);
        return name == null
                ? PaletteCategory.FUNCTIONS
                : callCategories.getOrDefault(name.text(), PaletteCategory.FUNCTIONS);
    }

    /**
     * The focus the drawer frames itself on.
     *
     * @return first node, count, and part
     */
    Focus focus() {
        return new Focus(selection.first().orElse(null), selection.count(), selection.part());
    }

    /**
     * Focus shape for the drawer: the portable part of a selection.
     *
     * @param first first selected node, or {@code null}
     * @param count contiguous siblings from it
     * @param part the selection's part
     */
    @RecordInfo({"first", "count", "part"})
    record Focus(@Nullable BlockPath first, int count, int part) {
    }

    /**
     * Whether the node at these coordinates is inside the selection's range.
     *
     * @param steps a node being drawn, coordinates from the outer level down
     * @return true when it should be tinted
     */
    boolean selected(List<Integer> steps) {
        Optional<BlockPath> first = selection.first();

        if (first.isEmpty()) {
            return false;
        }

        List<Integer> head = first.get().steps();
        int last = head.size() - 1;

        // Only siblings at the first path's own depth are tinted. For example, with first [2,1]
        // and count 3, the paths [2,1], [2,2] and [2,3] match, while [2,4] and the descendant
        // [2,1,0] do not.
        if (steps.size() != head.size()) {
            return false;
        }

        for (int i = 0; i < last; i++) {
            if (!steps.get(i).equals(head.get(i))) {
                return false;
            }
        }

        int index = steps.get(last);
        return index >= head.get(last) && index < head.get(last) + selection.count();
    }

    /**
     * Begin a pointer gesture.
     *
     * @param x pointer x in content space
     * @param y pointer y in content space
     * @param alt whether alt was held
     */
    void press(int x, int y, boolean alt) {
        Optional<BlockLayout.Hit> hit = layout.hit(x, y);
        // Selection follows the press at once, before it is known whether this is a click or a
        // drag. A press on empty space clears it.
        hit.ifPresentOrElse(selection::select, selection::clear);
        pressed = hit.orElse(null);
        drag = BlockDrag.press(layout, x, y, alt).orElse(null);
        // Drops any palette entry left from an earlier gesture.
        dragged = null;
        menu = List.of();
    }

    /**
     * Where the pointer is during a drag.
     */
    enum Zone {
        /** Over the palette. */
        PALETTE,

        /** Over the block plane: the ordinary drag. */
        BLOCKS,

        /** Outside both: the gesture drops nothing on release. */
        OUTSIDE
    }

    /**
     * Continue the gesture; outside both zones it only marks the gesture as outside.
     *
     * @param x pointer x in content space
     * @param y pointer y in content space
     * @param zone where the pointer is
     */
    void drag(int x, int y, Zone zone) {
        BlockDrag moving = drag;
        // Recomputed on every move, so coming back into a zone clears it. While outside, the drag
        // is not moved and keeps its last in-zone position.
        outside = zone == Zone.OUTSIDE;

        if (moving != null && !outside) {
            moving.move(x, y, zone == Zone.PALETTE);
        }
    }

    /**
     * The gesture, once it has become a drag.
     *
     * @return the drag for the caller to paint, or {@code null} for click or nothing
     */
    @Nullable BlockDrag dragging() {
        BlockDrag moving = drag;
        return moving != null && moving.dragging() ? moving : null;
    }

    /**
     * Whether the pointer has left the plane since the press.
     *
     * @return true when the pointer is outside
     */
    boolean outside() {
        return outside;
    }

    /**
     * Finish the gesture, unless it left the plane.
     *
     * A click on a field opens it; a click on a slot fits the palette to it. A
     * drag from the palette that drops nothing while over the palette inserts
     * its entry at the selection.
     *
     * @return the edit to apply, if a drop made one
     */
    Optional<BlockEdit> release() {
        // Read before cancel(), which clears all three.
        BlockDrag ended = drag;
        BlockLayout.Hit hit = pressed;
        boolean cancelled = outside;

        cancel();

        // A gesture that was last seen outside both zones, or that never started a drag, ends with
        // no edit.
        if (ended == null || cancelled) {
            return Optional.empty();
        }

        if (ended.dragging()) {
            Optional<BlockEdit> drop = ended.release();

            // dragged is set only by dragFromPalette and cleared on press, so this fallback
            // applies only to palette drags. It inserts only when the drop made no edit and the
            // drag ended over the palette.
            if (drop.isEmpty() && ended.overPalette() && dragged != null) {
                return insertion(dragged);
            }

            return drop;
        }

        if (hit != null && hit.target() == BlockLayout.Target.FIELD) {
            openField(hit.path(), hit.index());
        } else if (hit != null && hit.target() == BlockLayout.Target.SLOT) {
            fitPalette();
        }

        return Optional.empty();
    }

    /**
     * Start a gesture that drags a palette entry.
     *
     * @param entry what was picked up
     */
    void dragFromPalette(PaletteEntry entry) {
        drag = BlockDrag.fromPalette(layout, entry);
        dragged = entry;
        // No hit is recorded, so releasing this gesture without dragging opens no field and fits
        // nothing.
        pressed = null;
    }

    /** The palette entry the current gesture began from, if any. */
    private @Nullable PaletteEntry dragged;

    /**
     * Drop an in-flight gesture.
     */
    void cancel() {
        drag = null;
        pressed = null;
        outside = false;
    }

    /**
     *
     * @return whether a gesture is in flight
     */
    boolean pressing() {
        return drag != null;
    }

    /**
     * Record this frame's sidebar measure.
     *
     * @param w sidebar width
     * @param h sidebar height
     */
    void setPanel(int w, int h) {
        panelWidth = w;
        panelHeight = h;
    }

    /** Sidebar width as last drawn. */
    int panelWidth() {
        return panelWidth;
    }

    /** Sidebar height as last drawn. */
    int panelHeight() {
        return panelHeight;
    }

    /**
     * Edit by key through the selection.
     *
     * @param key the command
     * @param shift whether shift was held
     * @return the edit, if there was one
     */
    Optional<BlockEdit> key(KeyCommand key, boolean shift) {
        return selection.key(key, shift);
    }

    /**
     * Open the inline editor over a field.
     *
     * A field the block does not have opens nothing.
     *
     * @param path the block
     * @param index which field
     */
    void openField(BlockPath path, int index) {
        BlockDocument document = layout.document();
        Optional<Block> block = document.resolve(path);

        if (block.isEmpty() || index < 0 || index >= block.get().fields().size()) {
            return;
        }

        String current = block.get().fields().get(index).text();
        // Locked alternatives are dropped, except the field's current text, so the editor can
        // still show the value it holds.
        List<String> choices = palette.alternatives(block.get(), index, profile).stream()
                .filter(choice -> !choice.locked() || choice.text().equals(current))
                .map(Choice::text).toList();
        // Empty when the editor declines to open, which leaves no editor open.
        field = FieldEditor.open(document, path, index, choices).orElse(null);
    }

    /**
     * Open the inline editor over the primary selection's focused field.
     *
     * @return whether an editor opened
     */
    boolean editSelection() {
        Optional<BlockPath> first = selection.first();

        if (first.isEmpty()) {
            return false;
        }

        Optional<Integer> focused = selection.field();
        // With no focused field, field 0 is opened.
        int index = focused.orElse(0);
        openField(first.get(), index);
        // Opening can still fail: the field may be out of range, or the editor may decline to
        // open.
        return field != null;
    }

    /**
     * The open inline editor, if any.
     *
     * @return editor for rendering and input, or {@code null}
     */
    @Nullable FieldEditor field() {
        return field;
    }

    /**
     * Close the inline editor.
     *
     * A stale editor stays open and commits nothing.
     *
     * @param commit whether to commit; false rejects, the way escape does
     * @return the edit, if any, and whether it was refused because the document moved
     */
    FieldResult closeField(boolean commit) {
        FieldEditor editor = field;

        // Rejecting closes the editor even if it is stale.
        if (editor == null || !commit) {
            field = null;
            return FieldResult.NOTHING;
        }

        // A stale editor is not cleared, so it stays open, and the caller is told the commit was
        // refused.
        if (editor.stale(layout.document())) {
            return new FieldResult(Optional.empty(), true);
        }

        field = null;
        return new FieldResult(editor.commit(layout.document()), false);
    }

    /**
     * What closing an editor produced.
     *
     * @param edit the edit to apply, if any
     * @param stale whether it was refused because the document moved meanwhile
     */
    @RecordInfo({"edit", "stale"})
    record FieldResult(Optional<BlockEdit> edit, boolean stale) {
        static final FieldResult NOTHING = new FieldResult(Optional.empty(), false);
    }

    /**
     * Palette rows.
     *
     * @return rows in display order
     */
    List<Row> rows() {
        return rows;
    }

    /** Row currently selected. */
    int row() {
        return row;
    }

    /** First row shown. */
    int rowScroll() {
        return rowScroll;
    }

    /**
     * Scroll keeping the selection on screen.
     *
     * @param visible visible row count
     */
    void scrollRows(int visible) {
        // The window is clamped first. With 5 rows and 8 visible, 5 - 8 is negative and becomes 0.
        rowScroll = Math.max(0, Math.min(rowScroll, rows.size() - visible));

        if (row < rowScroll) {
            rowScroll = row;
        } else if (row >= rowScroll + visible) {
            // For example, with row 12 and 8 visible, the scroll becomes 5, which shows rows 5 to
            // 12.
            rowScroll = row - visible + 1;
        }
    }

    /**
     * Move the row scroll window by whole rows.
     *
     * @param rows number of rows to move the window
     * @param visible palette height in rows
     */
    void wheelRows(int rows, int visible) {
        // Bounded to the range 0 through rows.size() - visible, the same as scrollRows.
        rowScroll = Math.max(0, Math.min(rowScroll + rows, this.rows.size() - visible));
    }

    /** The open category, or {@code null}. */
    @Nullable PaletteCategory open() {
        return open;
    }

    /** Whether fit is in force. */
    boolean fitting() {
        return fitting;
    }

    /**
     *
     * @param index row to select
     */
    void selectRow(int index) {
        // On an empty list the upper bound is -1, and max turns that into 0, so row is never
        // negative.
        row = Math.max(0, Math.min(index, rows.size() - 1));
    }

    /**
     * Move the row selection.
     *
     * @param delta rows to move
     */
    void moveRow(int delta) {
        selectRow(row + delta);
    }

    /**
     * Fit the palette to the focus.
     *
     * Opens the first category with an entry that fits and selects that entry.
     */
    void fitPalette() {
        // Set first: rebuildRows filters by the target slot only while fitting is on.
        fitting = true;
        // Fetched once, so the live entries are read once rather than once per category.
        List<PaletteEntry> entries = openEntries();

        // Categories are tried in enum declaration order. open must be set before each rebuild,
        // since only the open category lists entries.
        for (PaletteCategory category : PaletteCategory.values()) {
            open = category;
            rebuildRows(entries);

            // The first entry row is selected; headers, library rows and locked footers all have
            // no entry.
            if (rows.stream().anyMatch(r -> r.entry() != null)) {
                row = 0;
                while (row < rows.size() && rows.get(row).entry() == null) {
                    row++;
                }
                return;
            }
        }

        // Nothing fits: every category is closed, but fitting stays on.
        open = null;
        rebuildRows();
    }

    /** Leave fit. */
    void unfit() {
        fitting = false;
        rebuildRows();
        selectRow(row);
    }

    /**
     * Toggle the category under the selected row.
     *
     * @param index row index
     */
    void toggleCategory(int index) {
        PaletteCategory category = rows.get(index).category();
        // Toggling the open category closes it; the selection stays on that category's header.
        showCategory(category == open ? null : category, category);
    }

    /**
     * Open a category, leaving fit.
     *
     * @param category section to show
     */
    void openCategory(PaletteCategory category) {
        fitting = false;
        showCategory(category, category);
    }

    /** Show {@code shown}, then select the row headed by {@code header}. */
    private void showCategory(@Nullable PaletteCategory shown, PaletteCategory header) {
        open = shown;
        rebuildRows();

        for (int i = 0; i < rows.size(); i++) {
            // header() tells the header apart from entry rows of the same category. There is one
            // header per category, so no break is needed.
            if (rows.get(i).header() && rows.get(i).category() == header) {
                row = i;
            }
        }
    }

    /**
     * Set a category's open state, for keyboard expansion.
     *
     * @param index row index
     * @param expanded desired state
     */
    void setCategoryOpen(int index, boolean expanded) {
        // Toggles only when the current state differs from the one asked for, so repeating a key
        // press does nothing.
        if ((rows.get(index).category() == open) != expanded) {
            toggleCategory(index);
        }
    }

    /**
     * Insert an entry's block at the selection.
     *
     * @param entry chosen block
     * @return the insertion edit
     */
    Optional<BlockEdit> insertion(PaletteEntry entry) {
        return Optional.of(selection.insertAtSelection(entry.text()));
    }

    /**
     * Insert a library program at top level, before the selection's top-level
     * item, or at the end when nothing is selected.
     *
     * @param code the chosen row
     * @return the insertion edit
     */
    BlockEdit insertion(PaletteRow code) {
        // At is the top-level index of the first selected path, so the program goes before that
        // whole top-level item. Owner null with slot 0 is the same root slot that target() uses.
        int at = selection.first().map(path -> path.steps().get(0)).orElse(document().items().size());
        return new BlockEdit.Insert(new Place(null, 0, at), code.snippet());
    }

    /**
     * The shape of the slot the focus points into: the focused slot, the slot
     * holding the focused node, or the root slot when nothing is selected.
     *
     * @return the slot's shape, or empty when there is no such slot
     */
    private Optional<SlotShape> target() {
        BlockDocument document = layout.document();
        Optional<BlockPath> first = selection.first();

        if (first.isEmpty()) {
            // No selection: the root slot.
            return document.slot(null, 0).map(Slot::shape);
        }

        Optional<Integer> slot = selection.slot();

        if (slot.isPresent()) {
            return document.slot(first.get(), slot.get()).map(Slot::shape);
        }

        // No focused slot: the slot that holds the focused node.
        Place place = first.get().place();
        return document.slot(place.owner(), place.slot()).map(Slot::shape);
    }

    /**
     * Rebuild palette rows: a header per category, and under the open one its
     * entries, the library programs for Automaton, and a locked count. Fitted
     * rows keep only entries the slot under the focus accepts.
     */
    private void rebuildRows() {
        // A closed palette lists only headers, so nothing is fetched.
        rebuildRows(open == null ? List.of() : openEntries());
    }

    /** Visible palette entries plus the live ones. */
    private List<PaletteEntry> openEntries() {
        List<PaletteEntry> entries = new ArrayList<>(palette.visible(profile));
        entries.addAll(live.get());
        return entries;
    }

    private void rebuildRows(List<PaletteEntry> entries) {
        Optional<SlotShape> shape = fitting ? target() : Optional.empty();
        List<Row> next = new ArrayList<>();

        for (PaletteCategory category : PaletteCategory.values()) {
            // A bare header row: no entry, a locked count of 0, and no code.
            next.add(new Row(category, null, 0, null));

            if (category != open) {
                continue;
            }

            for (PaletteEntry entry : entries) {
                if (entry.category() != category) {
                    continue;
                }

                // While fitting, a missing target slot hides every entry.
                if (fitting && !(shape.isPresent() && shape.get().accepts(entry.kind()))) {
                    continue;
                }

                next.add(new Row(category, entry, 0, null));
            }

            // Library programs are not checked against the slot shape, so they are left out while
            // fitting.
            if (category == PaletteCategory.AUTOMATON && !fitting) {
                for (PaletteRow code : library.get()) {
                    next.add(new Row(category, null, 0, code));
                }
            }

            // The locked footer appears only under the open category, and only when its count is
            // non-zero. Row.header() relies on that.
            int locked = palette.locked(category, profile);

            if (locked > 0) {
                next.add(new Row(category, null, locked, null));
            }
        }

        rows = next;
        // Re-clamps the selected row to the new row count.
        selectRow(row);
    }

    /**
     * Entries in a section, for a header's count.
     *
     * @param category section to count
     * @return visible entries in {@code category}
     */
    long count(PaletteCategory category) {
        return palette.visible(profile).stream().filter(e -> e.category() == category).count();
    }

    /**
     * Open the context menu on the focused node.
     *
     * @param x popup left in content space
     * @param y popup top in content space
     */
    void openMenu(int x, int y) {
        Optional<BlockPath> first = selection.first();

        if (first.isEmpty()) {
            return;
        }

        List<Action> actions = new ArrayList<>(List.of(
                Action.DUPLICATE, Action.DELETE, Action.COMMENT));

        // The first selected path is expected to resolve; this throws if it does not.
        BlockKind kind = layout.document().resolve(first.get()).orElseThrow().kind();

        if (kind == BlockKind.CALL || kind == BlockKind.CALL_STATEMENT) {
            actions.add(Action.HELP);
        }

        actions.add(Action.BREAKPOINT);
        actions.add(Action.SHOW_C);
        menu = actions;
        menuRow = 0;
        // A panelWidth of 0 means no frame has been measured yet, so the position is left
        // unclamped.
        boolean drawn = panelWidth > 0;
        // Keeps x + 156 within the panel width, and never below 0.
        menuX = drawn ? Math.max(0, Math.min(x, panelWidth - 156)) : x;
        // The popup height is taken as 11 per item plus 2. For example, 6 items in a panel 200
        // high gives a top of at most 132.
        menuY = drawn ? Math.max(0, Math.min(y, panelHeight - actions.size() * 11 - 2)) : y;
    }

    /** Menu contents; empty when closed. */
    List<Action> menu() {
        return menu;
    }

    /** Selected menu item. */
    int menuRow() {
        return menuRow;
    }

    /** Popup left in content space. */
    int menuX() {
        return menuX;
    }

    /** Popup top in content space. */
    int menuY() {
        return menuY;
    }

    /**
     *
     * @param delta item steps
     */
    void moveMenu(int delta) {
        // Wraps both ways. For example, with 3 items at row 0, a delta of -1 gives row 2. The
        // max(1, ...) avoids taking a modulus by zero on an empty menu.
        menuRow = Math.floorMod(menuRow + delta, Math.max(1, menu.size()));
    }

    /**
     *
     * @param index item under the pointer
     */
    void selectMenu(int index) {
        // On an empty menu this gives 0, which closeMenu then refuses.
        menuRow = Math.max(0, Math.min(index, menu.size() - 1));
    }

    /**
     * Close the menu.
     *
     * @param accept run the selected item
     * @return the chosen action, when accepted
     */
    Optional<Action> closeMenu(boolean accept) {
        // The bound check covers a closed menu, where menuRow may still hold 0.
        Optional<Action> chosen = accept && menuRow < menu.size()
                ? Optional.of(menu.get(menuRow))
                : Optional.empty();
        menu = List.of();
        return chosen;
    }

    /**
     * Apply a menu action to the selection.
     *
     * @param action chosen action
     * @return the edit, if there is one
     */
    Optional<BlockEdit> edit(Action action) {
        Optional<BlockPath> first = selection.first();

        if (first.isEmpty()) {
            return Optional.empty();
        }

        return switch (action) {
            case DUPLICATE -> selection.key(KeyCommand.DUPLICATE, false);
            case DELETE -> selection.delete();
            case COMMENT -> comment(first.get());
            // HELP, BREAKPOINT and SHOW_C produce no edit here.
            default -> Optional.empty();
        };
    }

    /** Insert a comment block as a sibling after the selection, when its slot is a list. */
    private Optional<BlockEdit> comment(BlockPath at) {
        // The text comes from the first COMMENT-category entry in palette order. With no such
        // entry, there is no edit.
        return palette.entries().stream()
                .filter(entry -> entry.category() == PaletteCategory.COMMENT)
                .findFirst()
                .flatMap(entry -> {
                    Place place = at.place();
                    // The selected node's enclosing slot is expected to exist; this throws if it
                    // does not.
                    Slot holder = layout.document().slot(place.owner(), place.slot()).orElseThrow();
                    if (!holder.shape().isList()) {
                        return Optional.empty();
                    }
                    // Inserted after the last selected sibling. For example, index 2 with count 3
                    // gives index 5.
                    return Optional.of(new BlockEdit.Insert(new Place(
                            place.owner(), place.slot(), place.index() + selection.count()),
                            entry.text()));
                });
    }

    /**
     * The sentence a palette entry shows, ellipses for its gaps.
     *
     * @param entry the entry
     * @param catalog translation catalog resolver
     * @return sentence with each parameter gap as "…"
     */
    static String label(PaletteEntry entry, Function<String, Optional<String>> catalog) {
        // An untranslated key is shown as the key itself.
        String pattern = catalog.apply(entry.sentenceKey()).orElse(entry.sentenceKey());
        return Palette.PLACEHOLDER.matcher(pattern).replaceAll("\u2026");
    }

    /**
     * A called function reads as its declared sentence.
     *
     * @param entry the entry shown
     * @param catalog translation catalog resolver
     * @param callees callee lookup
     * @return the sentence when one is declared, otherwise the catalog template
     */
    static String label(PaletteEntry entry, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        String words = label(entry, catalog);

        // Only an entry naming exactly one function can borrow that callee's sentence. A missing
        // callee or an empty sentence keeps the catalog text.
        if ((entry.kind() == BlockKind.CALL || entry.kind() == BlockKind.CALL_STATEMENT)
                && entry.functions().size() == 1) {
            String sentence = callees.apply(entry.functions().iterator().next())
                    .map(Callee::sentence).orElse("");

            if (!sentence.isEmpty()) {
                words = Palette.PLACEHOLDER.matcher(sentence).replaceAll("\u2026");
            }
        }

        // Only value calls are wrapped in the value pattern; call statements are not.
        // String.replace fills every "%s" in the pattern.
        if (entry.kind() == BlockKind.CALL) {
            String shown = words;
            return catalog.apply("ui.telretra.editor.blocks.value")
                    .map(pattern -> pattern.replace("%s", shown))
                    .orElse(words);
        }

        return words;
    }

    /**
     * Every catalog key this view formats at draw time.
     *
     * @return keys for the editor catalog guard
     */
    static List<String> keys() {
        // A key formatted at draw time but not listed here is left out of the catalog guard.
        return List.of(
                "ui.telretra.editor.blocks.stale",
                "ui.telretra.editor.blocks.refused",
                "ui.telretra.editor.blocks.field_stale",
                "ui.telretra.editor.blocks.category",
                "ui.telretra.editor.blocks.fits",
                "ui.telretra.editor.blocks.zoom",
                "ui.telretra.editor.blocks.value",
                "ui.telretra.editor.blocks.archive",
                "ui.telretra.editor.blocks.menu.duplicate",
                "ui.telretra.editor.blocks.menu.delete",
                "ui.telretra.editor.blocks.menu.comment",
                "ui.telretra.editor.blocks.menu.help",
                "ui.telretra.editor.blocks.menu.breakpoint",
                "ui.telretra.editor.blocks.menu.show_c");
    }

    /* ------------------------------------------------------------- types */

    /** Context-menu items, shown only where they apply. */
    enum Action {
        DUPLICATE, DELETE, COMMENT, HELP, BREAKPOINT, SHOW_C
    }

    /**
     * One palette row: a header, an entry, a locked count footer, or a library program.
     *
     * @param category the section it belongs to
     * @param entry the entry to draw, or {@code null} for other rows
     * @param locked hidden-entry count under this category
     * @param code library program when this is a library row
     */
    @RecordInfo({"category", "entry", "locked", "code"})
    record Row(PaletteCategory category, @Nullable PaletteEntry entry, int locked,
               @Nullable PaletteRow code) {

        boolean header() {
            // A locked footer always has a count above 0, so this matches only bare header rows.
            return entry == null && locked == 0 && code == null;
        }
    }
}
