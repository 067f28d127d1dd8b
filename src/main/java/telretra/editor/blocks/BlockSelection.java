package telretra.editor.blocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import telretra.common.terminal.TextImport;
import telretra.editor.model.KeyCommand;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockChange;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Place;
import telretra.lang.blocks.Slot;

/**
 * The element selected in a block editor, and the editing operations aimed at it: a
 * <em>part</em> (a field or an operand slot) focused inside one block, or otherwise a
 * contiguous sibling <em>run</em> in one container.
 */
public final class BlockSelection {
  private final java.util.function.IntPredicate folded;
  private final java.util.function.Function<String, java.util.Optional<Callee>> callees;
  private BlockDocument document;
  private @org.jspecify.annotations.Nullable BlockPath first;
  private int count;
  // index into Sentence.parts of the focused field/slot, -1 = no focus
  private int part = -1;
  // a Move the editor just returned, pending its echo so the selection follows the block
  private BlockEdit.@org.jspecify.annotations.Nullable Move pending;

  /**
   * @param document the initial document
   * @param folded   whether a top-level item is folded (drops to a whole-item selection)
   * @param callees  looks up a callee by name
   */
  public BlockSelection(
      BlockDocument document,
      java.util.function.IntPredicate folded,
      java.util.function.Function<String, java.util.Optional<Callee>> callees) {
    this.document = document;
    this.folded = folded;
    this.callees = callees;
  }

  /** @return the document the selection indexes into */
  public BlockDocument document() {
    return document;
  }

  /** @return the first selected block's path, if anything is selected */
  public java.util.Optional<BlockPath> first() {
    return java.util.Optional.ofNullable(first);
  }

  /** @return the number of siblings in the selected run (0 when empty) */
  public int count() {
    // clear() leaves count untouched, so a null first is what marks an empty selection.
    return first == null ? 0 : count;
  }

  /** @return the focused part's index into {@link Sentence#parts}, or -1 */
  public int part() {
    return part;
  }

  /** @return the focused field's index, when one is focused */
  public java.util.Optional<Integer> field() {
    return focusedPart().filter(p -> !p.slot()).map(Sentence.Part::index);
  }

  /** @return the focused operand slot's index, when one is focused */
  public java.util.Optional<Integer> slot() {
    return focusedPart().filter(Sentence.Part::slot).map(Sentence.Part::index);
  }

  private java.util.Optional<Sentence.Part> focusedPart() {
    return part < 0
        ? java.util.Optional.empty()
        : block().map(b -> Sentence.parts(b).get(part));
  }

  /** Selects a sibling run starting at {@code first}. */
  public void select(BlockPath first, int count) {
    // A folded item has no visible children: a whole-item selection is all there is,
    // whatever the requested depth below it.
    boolean hidden = first.steps().size() > 1 && folded.test(first.steps().get(0));
    this.first = hidden ? BlockPath.item(first.steps().get(0)) : first;
    // A run is never shorter than one block.
    this.count = hidden ? 1 : Math.max(1, count);
    part = -1;
  }

  /** Selects what a click landed on, focusing its field or operand slot if any. */
  public void select(BlockLayout.Hit hit) {
    select(hit.path(), 1);
    if (hit.target() != BlockLayout.Target.BLOCK) {
      var wanted = new Sentence.Part(hit.target() == BlockLayout.Target.SLOT, hit.index());
      // A target that is not among the block's parts leaves no focus (-1) rather than a stale
      // index.
      part = block().map(b -> Sentence.parts(b).indexOf(wanted)).orElse(-1);
    }
  }

  /** Deselects everything. */
  public void clear() {
    first = null;
    part = -1;
  }

  /** The first selected block, if anything is selected. */
  private java.util.Optional<Block> block() {
    return first == null ? java.util.Optional.empty() : document.resolve(first);
  }

  /**
   * Follows a committed edit — a change or a {@link BlockEdit.Move} — with the
   * selection onto the resulting block.
   *
   * @param edit   the edit that was applied
   * @param change what it did to the document
   */
  public void afterChange(BlockEdit edit, BlockChange change) {
    BlockDocument after = change.after();
    int start = change.focusStart();
    int end = change.focusEnd();
    document = after;

    var exact = after.pathOf(start, end);
    // An exact path is selected as a single block. Otherwise fall back to the outermost block
    // starting at the focus start, then to a path covering the range, and widen the run until it
    // reaches end.
    var found =
        exact.isPresent()
            ? exact
            : after.outermostStartingAt(start).or(() -> after.pathCovering(start, end));

    // Retire the pending Move in every outcome, or a later identical edit inherits it.
    var move = edit.equals(pending) ? pending : null;
    pending = null;
    if (found.isEmpty()) {
      clear();
    } else if (move != null) {
      // The focus lands on the neighbour that moved; the selected run sits just after it
      // when the neighbour moved before the run, just before it otherwise.
      var block = found.get();
      int sibling = move.block().index();
      int target = move.target().index();
      boolean down = sibling > target;
      // Either way run comes out as the run's length. MOVE_DOWN on a run at 3..4 moves neighbour 5
      // to place 3, so down is true, run is 2, and the run now starts at 3 + 1 = 4. MOVE_UP on the
      // same run moves neighbour 2 to place 5, so run is 5 - 2 - 1 = 2; the neighbour lands at 4
      // and the run starts at 4 - 2 = 2.
      int run = down ? sibling - target : target - sibling - 1;
      select(sibling(block, down ? block.index() + 1 : block.index() - run), run);
    } else {
      select(found.get(), exact.isPresent() ? 1 : siblingsBefore(found.get(), end));
    }
  }

  /**
   * Re-anchors the selection onto the equivalent block in a changed document by source
   * offset, clearing it when nothing matches.
   *
   * @param after the changed document
   */
  public void remap(BlockDocument after) {
    var range = range();
    var before = document;
    document = after;
    pending = null;
    if (range.isEmpty()) {
      clear();
      return;
    }
    var change = Change.of(before.text(), after.text());
    int start = change.map(range.get()[0], true);
    // The end maps as a range end and is never allowed before the start.
    int end = Math.max(start, change.map(range.get()[1], false));
    // When no path spans from the forward-mapped start, retry from the start mapped
    // without crossing the changed region.
    int kept = Math.min(end, change.map(range.get()[0], false));
    var exact = after.pathOf(start, end).or(() -> after.pathOf(kept, end));
    var found = exact.isPresent() ? exact : after.outermostStartingAt(start);
    found.ifPresentOrElse(
        b -> select(b, exact.isPresent() ? 1 : siblingsBefore(b, end)), this::clear);
  }

  /**
   * Follows a caret move with a point selection on the block near it.
   *
   * @param after the current document
   * @param caret the caret offset
   */
  public void followCaret(BlockDocument after, int caret) {
    document = after;
    pending = null;
    after.pathNearCaret(caret)
        .ifPresentOrElse(path -> select(path, 1), this::clear);
  }

  /** @return the selected run's source range, when it is nonempty */
  private java.util.Optional<int[]> range() {
    if (first == null) return java.util.Optional.empty();
    List<Block> siblings = siblings(first);
    int from = first.index();
    // Clamped to the slot's size; a start index past the last sibling yields no range.
    int to = Math.min(siblings.size(), from + count) - 1;
    return from <= to
        ? java.util.Optional.of(
            new int[] {siblings.get(from).start(), siblings.get(to).end()})
        : java.util.Optional.empty();
  }

  /** @return the selected run's source text, or an empty string */
  public String copyText() {
    return range().map(r -> document.text().substring(r[0], r[1])).orElse("");
  }

  /** @return the edit that deletes the selection, if anything is selected */
  public java.util.Optional<BlockEdit> delete() {
    if (first == null) return java.util.Optional.empty();
    var focused = focusedPart();
    if (focused.isEmpty()) {
      // With nothing focused the whole run is removed.
      return Callee.removal(document, first, count, callees);
    }
    var held = focused.get();
    var owner = first;
    // With a focus, only an operand slot holding one block (not a list, not empty) yields an edit,
    // which removes that block. A focused field yields none.
    return block()
        .filter(b -> held.slot())
        .map(b -> b.slots().get(held.index()))
        .filter(s -> !s.shape().isList() && !s.isEmpty())
        .flatMap(s -> Callee.removal(document, owner.child(held.index(), 0), 1, callees));
  }

  /**
   * @param imported the imported clipboard text
   * @return the edit putting the imported text at the selection
   */
  public java.util.Optional<BlockEdit> paste(TextImport.Text imported) {
    return java.util.Optional.of(insertAtSelection(imported.text()));
  }

  /** @return the edit putting {@code text} at the selection */
  public BlockEdit insertAtSelection(String text) {
    if (first == null) {
      // With no selection the text is appended after the last top-level item.
      return new BlockEdit.Insert(new Place(null, 0, document.items().size()), text);
    }
    BlockPath at = first;
    var slot = slot();
    if (slot.isPresent()) {
      var held = document.slot(at, slot.get()).orElseThrow();
      // A list slot takes the text at its end, an empty slot is filled, and an occupied single
      // slot has its block replaced.
      return held.shape().isList()
          ? new BlockEdit.Insert(new Place(at, slot.get(), held.blocks().size()), text)
          : held.isEmpty()
              ? new BlockEdit.Fill(at, slot.get(), text)
              : new BlockEdit.Replace(at.child(slot.get(), 0), text);
    }
    // In a list the text goes right after the run; elsewhere it replaces the first selected block.
    return holder(at).shape().isList()
        ? new BlockEdit.Insert(
            new Place(at.parent().orElse(null), at.slot(), at.index() + count), text)
        : new BlockEdit.Replace(at, text);
  }

  /**
   * Applies a command that needs no text, updating the selection as a side effect.
   *
   * @param command what to do
   * @param shift   whether the motion extends the selection
   * @return the edit it makes, if any
   */
  public java.util.Optional<BlockEdit> key(KeyCommand command, boolean shift) {
    // No selection yet: an arrow key seeds one — first block on Down, last on Up
    // (reading order, so past any fold that hides the adjacent block).
    if (first == null) {
      if (command == KeyCommand.DOWN || command == KeyCommand.UP) {
        List<BlockPath> order = readingOrder();
        if (!order.isEmpty()) {
          select(order.get(command == KeyCommand.DOWN ? 0 : order.size() - 1), 1);
        }
      }
      return java.util.Optional.empty();
    }
    BlockPath at = first;
    switch (command) {
      case UP, DOWN -> vertical(at, command == KeyCommand.DOWN ? 1 : -1, shift);
      case LEFT -> left(at);
      case RIGHT -> right(at);
      case ESCAPE -> {
        // Escape drops a focused part first; only a second press clears the selection.
        if (part >= 0) part = -1;
        else clear();
      }
      case DELETE, BACKSPACE -> {
        return delete();
      }
      // A multi-block run is duplicated by inserting a copy of its source text right after it.
      case DUPLICATE -> {
        // Duplicate acts on whole blocks only, not on a focused field or slot.
        return part >= 0
            ? java.util.Optional.empty()
            : java.util.Optional.of(
                count == 1
                    ? new BlockEdit.Duplicate(at)
                    : new BlockEdit.Insert(
                        new Place(at.parent().orElse(null), at.slot(), at.index() + count),
                        copyText()));
      }
      case MOVE_UP, MOVE_DOWN -> {
        return moveSibling(at, command == KeyCommand.MOVE_DOWN);
      }
      default -> {}
    }
    return java.util.Optional.empty();
  }

  /**
   * Moves the selection (or the focused part) one step up or down — or grows it by a
   * sibling, so shift+Down on a statement list selects the next statement too.
   */
  private void vertical(BlockPath at, int delta, boolean grow) {
    if (part >= 0) {
      // The focus moves between focusable parts; at either end it stays where it is.
      Block block = block().orElseThrow();
      int next = nextFocusable(block, part, delta);
      part = next < 0 ? part : next;
      return;
    }
    List<Block> siblings = siblings(at);
    if (grow && holder(at).shape().isList()) {
      // Shift grows the run downward by one sibling, or upward by re-anchoring one sibling earlier
      // with count + 1. At the slot's ends nothing changes.
      if (delta > 0 && at.index() + count < siblings.size()) {
        count++;
      } else if (delta < 0 && at.index() > 0) {
        select(sibling(at, at.index() - 1), count + 1);
      }
      return;
    }
    // Horizontal slots step to the adjacent sibling as a single block.
    if (!holder(at).shape().isVertical()) {
      int index = at.index() + delta;
      if (index >= 0 && index < siblings.size()) select(sibling(at, index), 1);
      return;
    }
    // Step through reading order from the run's last block going down, its first going up.
    List<BlockPath> order = readingOrder();
    BlockPath from = delta > 0 ? sibling(at, at.index() + count - 1) : at;
    // A node that isn't in reading order (e.g. hidden by a fold) steps from its nearest
    // listed ancestor instead.
    int found = order.indexOf(from);
    for (var up = from.parent(); found < 0 && up.isPresent(); up = up.get().parent()) {
      found = order.indexOf(up.get());
    }
    int index = found + delta;
    if (found >= 0 && index >= 0 && index < order.size()) select(order.get(index), 1);
  }

  private void left(BlockPath at) {
    if (part >= 0) {
      part = -1; // escape the focused part
    } else {
      at.parent().ifPresent(parent -> select(parent, 1));
    }
  }

  private void right(BlockPath at) {
    Block block = block().orElseThrow();
    if (part < 0) {
      // With nothing focused, Right focuses the first focusable part. The result is -1 when there
      // is none, which leaves the block itself selected.
      int next = nextFocusable(block, -1, 1);
      part = next;
      return;
    }
    var focused = Sentence.parts(block).get(part);
    // Right on a filled slot descends into its first block; on a field or an empty slot it does
    // nothing.
    if (focused.slot() && !block.slots().get(focused.index()).isEmpty()) {
      select(at.child(focused.index(), 0), 1);
    }
  }

  private static int nextFocusable(Block block, int from, int delta) {
    List<Sentence.Part> parts = Sentence.parts(block);
    // Scanning starts one step past from, so from = -1 with delta 1 begins at part 0.
    for (int p = from + delta; p >= 0 && p < parts.size(); p = p + delta) {
      if (Sentence.focusable(block, parts.get(p))) return p;
    }
    return -1;
  }

  /**
   * Moves the selected run one place among its siblings in a list slot, by moving the
   * neighbouring block across it.
   */
  private java.util.Optional<BlockEdit> moveSibling(BlockPath at, boolean down) {
    int size = siblings(at).size();
    // Moves apply only to whole blocks in a list slot.
    if (part >= 0 || !holder(at).shape().isList()) return java.util.Optional.empty();
    Place parent = at.place();
    BlockEdit.Move move;
    // Down moves the sibling after the run to the run's start; up moves the sibling before it to
    // just past the run's end. Either way the run shifts by one place.
    if (down && at.index() + count < size) {
      move = new BlockEdit.Move(
          sibling(at, at.index() + count), false,
          new Place(parent.owner(), parent.slot(), at.index()));
    } else if (!down && at.index() > 0) {
      move = new BlockEdit.Move(
          sibling(at, at.index() - 1), false,
          new Place(parent.owner(), parent.slot(), at.index() + count));
    } else {
      return java.util.Optional.empty();
    }
    // Remembered so afterChange can recognise this Move's echo and keep the run selected.
    pending = move;
    return java.util.Optional.of(move);
  }

  /**
   * @return the top-level items and the blocks of vertical slots outside folded items, in
   *         reading order: containers before their contents
   */
  List<BlockPath> readingOrder() {
    List<BlockPath> order = new ArrayList<>();
    Deque<Visit> visits = new ArrayDeque<>();
    // Pushed in reverse so they pop in document order, giving a pre-order walk.
    for (int i = document.items().size() - 1; i >= 0; i--) {
      visits.push(new Visit(BlockPath.item(i), true));
    }
    while (!visits.isEmpty()) {
      var visit = visits.pop();
      var path = visit.path();
      if (visit.listed()) order.add(path);
      // Folded top-level items are listed, but their contents are skipped.
      if (path.steps().size() == 1 && folded.test(path.index())) continue;
      Block block = document.resolve(path).orElseThrow();
      for (int s = block.slots().size() - 1; s >= 0; s--) {
        var slot = block.slots().get(s);
        for (int b = slot.blocks().size() - 1; b >= 0; b--) {
          // Blocks of non-vertical slots are walked but not listed, so vertical slots nested
          // inside them still appear.
          visits.push(new Visit(path.child(s, b), slot.shape().isVertical()));
        }
      }
    }
    return order;
  }

  private record Visit(BlockPath path, boolean listed) {}

  private Slot holder(BlockPath path) {
    // A null parent stands for the document's top-level items.
    return document.slot(path.parent().orElse(null), path.slot()).orElseThrow();
  }

  private List<Block> siblings(BlockPath path) {
    return holder(path).blocks();
  }

  /** @return the sibling path of {@code path} at {@code index} in the same slot */
  static private BlockPath sibling(BlockPath path, int index) {
    // Top-level paths have no parent, so their siblings are plain item paths.
    return path.parent()
        .map(p -> p.child(path.slot(), index))
        .orElseGet(() -> BlockPath.item(index));
  }

  private int siblingsBefore(BlockPath path, int end) {
    List<Block> siblings = siblings(path);
    // Counts the run from path through every following sibling that starts before end. The result
    // is always at least 1, even when path itself ends past end.
    int n;
    for (n = 1; path.index() + n < siblings.size() && siblings.get(path.index() + n).start() < end; n++) {}
    return n;
  }

  /**
   * The one changed region between two texts, from common affixes: enough to carry
   * offsets across an edit that reports no region.
   *
   * @param prefix      the prefix length the texts share
   * @param suffixStart where the shared suffix begins in the old text
   * @param delta       the length the text grew by
   */
  record Change(int prefix, int suffixStart, int delta) {
    /** @return the change between {@code before} and {@code after} */
    static Change of(String before, String after) {
      int limit = Math.min(before.length(), after.length());
      int prefix = 0;
      for (; prefix < limit && before.charAt(prefix) == after.charAt(prefix); prefix++) {}
      int suffix = 0;
      while (suffix < limit
          && before.charAt(before.length() - 1 - suffix)
              == after.charAt(after.length() - 1 - suffix)) {
        suffix++;
      }
      // Prefix and suffix are each bounded only by the shorter length, so they can overlap. For
      // example, "aa" to "aaa" gives prefix 2 and suffix 2, so suffixStart is 0 and delta is 1.
      return new Change(prefix, before.length() - suffix, after.length() - before.length());
    }

    /**
     * @param offset an offset in the old text
     * @param start  whether it starts a range, which then maps forward when it lies in
     *               both the prefix and the suffix
     * @return the offset carried into the changed text, pulled back to the start of the
     *         changed region when it fell inside the replaced one
     */
    int map(int offset, boolean start) {
      boolean inPrefix = offset <= prefix;
      boolean inSuffix = offset >= suffixStart;
      // An offset in both the prefix and the suffix is ambiguous. A range start shifts by delta
      // and a range end stays put, so for "aa" to "aaa" offset 1 maps to 2 as a start and to 1 as
      // an end.
      if (inSuffix && (start || !inPrefix)) return offset + delta;
      // Offsets inside the replaced region collapse to where the change begins.
      return inPrefix ? offset : prefix;
    }
  }
}
