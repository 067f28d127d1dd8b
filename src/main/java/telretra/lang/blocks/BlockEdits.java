package telretra.lang.blocks;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.edit.Comments;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.Positions;
import telretra.lang.edit.TextEdit;
import telretra.lang.source.LineMap;

/**
 * Applies a {@link BlockEdit} to a document's text as a set of splices, and
 * checks, by reprojecting the new text, that it holds what the edit says it
 * wrote, slot by slot. An edit whose text does not is refused.
 */
public final class BlockEdits {

    /**
     * Specifiers that are written ahead of a declaration's type and its other
     * keywords.
     */
    private static final Set<String> SPECIFIERS = RuntimeCompat.setOf(
            "static", "extern", "typedef", "inline", "_Noreturn",
            "constexpr", "auto", "register", "thread_local", "_Thread_local");

    /** A span of the original text, replaced by the given text. */
    private record Splice(int start, int end, String text, int from, int to, boolean grouping) {
        /** The same splice with its written content in parentheses. */
        Splice parenthesized() {
            return new Splice(start, end, concat(55, "\u0001(\u0001)\u0001", THREE_TEXTS,
                    text.substring(0, from), text.substring(from, to), text.substring(to)),
                    from + 1, to + 1, false);
        }
    }

    private final BlockDocument document;
    private final String text;
    private final IncludeResolverFactory headers;
    private final String unit;
    private final Comments comments;
    private final List<Splice> splices = new ArrayList<>();
    private final List<Check> checks = new ArrayList<>();

    /**
     * One entry of what a slot must hold after the edit: a kept block, or a run
     * of blocks written by a splice.
     */
    private interface Expected {}

    /**
     * A block the slot keeps, tested by its kind (any kind when null) and by its
     * test; {@code focus} marks the edited block.
     */
    private record Kept(@Nullable BlockKind kind, Predicate<Block> test, boolean focus) implements Expected {}

    /** A run of blocks written by {@code splices.get(splice)}, {@code count} of them or any number if negative. */
    private record Written(int splice, int count) implements Expected {}

    /**
     * The blocks expected in slot {@code index} of the owner after the edit;
     * with no owner, the document's top-level items.
     */
    private record Check(@Nullable Block owner, int index, Slot slot, List<Expected> expected) {}

    /** The document's error count, taken once the new text has errors; -1 until then. */
    private int errorsBefore = -1;

    private BlockEdits(BlockDocument document, IncludeResolverFactory headers) {
        this.document = document;
        this.text = document.text();
        this.headers = headers;
        this.unit = Indentation.unit(text);
        this.comments = Comments.scan(text);
    }

    /** The span to select once the edit is applied. */
    private int focusSplice = -1;        // the splice whose written text is focused; -1 if none
    private @Nullable Block focused;     // the edited block to focus, when no splice is

    /** A focus position carried across the splices by mapping, when neither of the above is set. */
    private int focusOffset;
    private boolean focusInside;

    /** The splice that adds missing includes, the top-level item it follows, and its line count. */
    private int includeSplice = -1;
    private int includeAfter = -1;
    private int includeCount;

    /** Where each splice's text starts in the new text. */
    private int[] starts = new int[0];

    /** Applies the edit, returning the text edits and the range to select afterwards. */
    public static BlockChange apply(BlockDocument document, BlockEdit edit, IncludeResolverFactory headers) {
        if (document.shape() != SlotShape.DECLARATIONS) {
            throw refused("The blocks of a fragment are read-only");
        }
        BlockEdits edits = new BlockEdits(document, headers);
        BlockChange unchanged = edits.plan(edit);
        return unchanged != null ? unchanged : edits.finish();
    }

    private @Nullable BlockChange plan(BlockEdit edit) {
        if (edit instanceof BlockEdit.Insert insert) {
            insert(insert.place(), insert.text());
        } else if (edit instanceof BlockEdit.Fill fill) {
            fill(fill.owner(), fill.slot(), fill.text());
        } else if (edit instanceof BlockEdit.Replace replace) {
            replace(replace.block(), replace.text());
        } else if (edit instanceof BlockEdit.Delete delete) {
            delete(delete.block(), delete.count());
        } else if (edit instanceof BlockEdit.Move move) {
            return move(move.block(), move.withFollowing(), move.target());
        } else if (edit instanceof BlockEdit.ReplaceField field) {
            replaceField(field.block(), field.field(), field.text());
        } else if (edit instanceof BlockEdit.Wrap wrap) {
            wrap(wrap.first(), wrap.count(), wrap.opening(), wrap.closing());
        } else if (edit instanceof BlockEdit.Unwrap unwrap) {
            unwrap(unwrap.block());
        } else if (edit instanceof BlockEdit.Duplicate duplicate) {
            duplicate(duplicate.block());
        } else if (edit instanceof BlockEdit.AddPart add) {
            addPart(add.block(), add.part(), add.text());
        } else if (edit instanceof BlockEdit.RemovePart remove) {
            removePart(remove.block(), remove.part(), remove.occurrence());
        } else {
            throw new IllegalArgumentException(concat(0, "Unknown edit: \u0001", ONE_TEXT, String.valueOf(edit)));
        }
        return null;
    }

    private void insert(Place place, String written) {
        Slot slot = slot(place.owner(), place.slot());
        if (!slot.shape().isList()) {
            throw refused(concat(1, "A block is inserted only into a list, not into \u0001", ONE_TEXT, String.valueOf(slot.role())));
        }
        if (place.index() > slot.blocks().size()) {
            throw refused(concat(2, "No place \u0001 in \u0001", NUMBER_TEXT, place.index(), String.valueOf(slot.role())));
        }
        Block owner = owner(place.owner());
        String content = external(written);
        int splice = insertText(owner, slot, place.index(), content,
                Indentation.baseline(content), unit);
        expect(owner, place.slot(), slot, place.index(),
                RuntimeCompat.listOf(new Written(splice, -1)), 0, 0);
        focusSplice = splice;
    }

    private void fill(BlockPath ownerPath, int index, String written) {
        Block owner = block(ownerPath);
        Slot slot = slot(ownerPath, index);
        if (slot.shape().isList() || !slot.isEmpty()) {
            throw refused(concat(3, "Only an empty single slot is filled, not \u0001", ONE_TEXT, String.valueOf(slot.role())));
        }
        String content = clause(slot, external(written));
        String before;
        if (owner.kind() == BlockKind.DECLARATOR && slot.role() == SlotRole.INITIALIZER
                || owner.kind() == BlockKind.ENUMERATOR && slot.role() == SlotRole.VALUE) {
            before = " = ";
        } else if (owner.kind() == BlockKind.STATIC_ASSERT && slot.role() == SlotRole.MESSAGE) {
            before = ", ";
        } else if (slot.start() > 0 && text.charAt(slot.start() - 1) == ';') {
            before = " ";                 // a statement already ends its own words
        } else {
            before = gap(slot.start() - 1, content.charAt(0));
        }
        String after = gap(slot.start(), content.charAt(content.length() - 1));
        int splice = add(slot.start(), slot.start(), before, content, after, grouping(slot));
        expect(owner, index, slot, 0, RuntimeCompat.listOf(new Written(splice, 1)), 0, 0);
        focusSplice = splice;
    }

    private void replace(BlockPath path, String written) {
        Block block = block(path);
        Slot slot = parentSlot(path);
        String content = clause(slot, external(written));
        int splice;
        if (slot.shape().isVertical()) {
            // a multi-line text is re-indented from its own baseline to the
            // indentation of the block it replaces
            String body = Indentation.reindent(content, Indentation.baseline(content),
                    Indentation.of(this.text, block.start()), unit);
            splice = add(block.start(), block.end(), "", body, "", false);
        } else {
            splice = add(block.start(), clauseEnd(slot, block), "", content, "",
                    grouping(slot));
        }
        int count = slot.shape().isList() ? -1 : 1;
        expect(parent(path), path.slot(), slot, path.index(),
                RuntimeCompat.listOf(new Written(splice, count)),
                path.index(), path.index() + 1);
        focusSplice = splice;
    }

    private void delete(BlockPath path, int count) {
        Block block = block(path);
        Slot slot = parentSlot(path);
        Block owner = parent(path);
        int at = path.index();
        int last = at + count - 1;
        if (slot.shape().isList()) {
            if (last >= slot.blocks().size()) {
                throw refused(concat(4, "No \u0001 blocks to delete at \u0001", NUMBER_TEXT, count, String.valueOf(path)));
            }
            remove(owner, slot, at, last);
            expect(owner, path.slot(), slot, -1, RuntimeCompat.listOf(), at, last + 1);
            focusAfter(slot, last);
        } else if (count == 1) {
            Objects.requireNonNull(owner, "a socket has an owner");
            if (owner.kind().isOptional(slot.role())) {
                // an optional socket is taken away with the '=' or ',' before it
                int start = back(slot.start());
                if (start > 0 && (text.charAt(start - 1) == '=' || text.charAt(start - 1) == ',')) {
                    start = back(start - 1);
                }
                boolean clause = slot.shape() == SlotShape.CLAUSE && text.charAt(slot.end() - 1) == ';';
                String glue = clause ? ";" : (identifier(start - 1) && identifier(slot.end())
                        ? " " : "");
                add(start, slot.end(), glue, "", "", false);
                expect(owner, path.slot(), slot, -1, RuntimeCompat.listOf(), 0, 1);
            } else {
                // a required socket takes its default text
                int splice = add(block.start(), block.end(), "", defaultOf(owner, slot),
                        "", grouping(slot));
                expect(owner, path.slot(), slot, 0,
                        RuntimeCompat.listOf(new Written(splice, 1)), 0, 1);
            }
            focusOffset = slot.end();
            focusInside = true;
        } else {
            throw refused(concat(5, "Only one block of a single slot is deleted, not \u0001", NUMBER, count));
        }
    }

    /**
     * Move the block at the path — and everything after it in the list, when
     * {@code withFollowing} — to the target place. Returns an empty change when
     * the target lies within the moved run, and null otherwise.
     */
    private @Nullable BlockChange move(BlockPath path, boolean withFollowing, Place target) {
        block(path);
        Slot from = parentSlot(path);
        if (!from.shape().isList()) {
            throw refused(concat(6, "Only a block of a list moves, not one of \u0001", ONE_TEXT, String.valueOf(from.role())));
        }
        List<Block> blocks = from.blocks();
        int first = path.index();
        int last = withFollowing ? blocks.size() - 1 : first;
        Slot to = slot(target.owner(), target.slot());
        if (!to.shape().isList() || target.index() > to.blocks().size()) {
            throw refused(concat(8, "No place to move to at \u0001", ONE_TEXT, String.valueOf(target)));
        }
        for (int b = first; b <= last; b++) {
            if (!to.shape().accepts(blocks.get(b).kind())) {
                throw refused(concat(7, "A \u0001 block does not fit a \u0001 slot", TWO_TEXTS,
                        String.valueOf(blocks.get(b).kind()), String.valueOf(to.shape())));
            }
        }
        BlockPath targetOwner = target.owner();
        @Nullable BlockPath parentPath = path.parent().orElse(null);
        if (targetOwner != null) {
            for (int b = first; b <= last; b++) {
                if (startsWith(targetOwner, sibling(path, b))) {
                    throw refused("A block does not move into itself");
                }
            }
        }
        boolean same = Objects.equals(targetOwner, parentPath) && target.slot() == path.slot();
        int runStart = blocks.get(first).start();
        int runEnd = blocks.get(last).end();
        if (same && target.index() >= first && target.index() <= last + 1) {
            return new BlockChange(RuntimeCompat.listOf(), runStart, runEnd, document);
        }
        Block owner = parent(path);
        Block destination = owner(targetOwner);
        remove(owner, from, first, last);
        int splice = insertText(destination, to, target.index(),
                text.substring(runStart, runEnd),
                Indentation.of(text, runStart), null);
        // the moved run is expected as one written run of its size
        Written written = new Written(splice, last - first + 1);
        if (same) {
            expect(owner, path.slot(), from, target.index(),
                    RuntimeCompat.listOf(written), first, last + 1);
        } else {
            expect(owner, path.slot(), from, -1, RuntimeCompat.listOf(), first, last + 1);
            expect(destination, target.slot(), to, target.index(),
                    RuntimeCompat.listOf(written), 0, 0);
        }
        focusSplice = splice;
        return null;
    }

    private void replaceField(BlockPath path, int index, String written) {
        Block block = block(path);
        if (index < 0 || index >= block.fields().size()) {
            throw refused(concat(10, "No field \u0001 in \u0001", NUMBER_TEXT, index, String.valueOf(block.kind())));
        }
        Field field = block.fields().get(index);
        if (field.role() == FieldRole.GROUP) {
            throw refused("The parenthesis of a declarator is not edited");
        }
        String content = RuntimeCompat.stringStrip(written);
        if (content.isEmpty()) {
            throw refused("A field is not emptied");
        }
        // the field's text is replaced by the written one
        add(field.start(), field.end(), "", content, "", false);
        if (block.kind() == BlockKind.BINARY && field.role() == FieldRole.OPERATOR) {
            // a new operator changes the block's level: the block is put in
            // parentheses under an owner that binds tighter, and each operand
            // that binds looser than the new level is put in parentheses too
            int level = Precedence.binary(content).orElseThrow(
                    () -> refused(concat(9, "Not a binary operator: \u0001", ONE_TEXT, content)));
            Slot slot = parentSlot(path);
            Block owner = parent(path);
            if (owner != null && owner.kind() == BlockKind.BINARY
                    && level < Precedence.operand(Precedence.level(owner), slot.role())) {
                parenthesize(slot, block);
            }
            for (Slot operand : block.slots()) {
                if (!operand.isEmpty()) {
                    Block child = RuntimeCompat.getFirst(operand.blocks());
                    if (Precedence.level(child) < Precedence.operand(level, operand.role())) {
                        parenthesize(operand, child);
                    }
                }
            }
        }
        String expected = content;
        edited(path, block.kind(), after -> after.fields().size() == block.fields().size()
                && after.fields().get(index).text().equals(expected)
                && sameSlots(block, after));
    }

    private void wrap(BlockPath first, int count, String opening, String closing) {
        block(first);
        Slot slot = parentSlot(first);
        int at = first.index();
        if (!slot.shape().isVertical() || count < 1 || at + count > slot.blocks().size()) {
            throw refused("Wrap takes a run of lines of a vertical list");
        }
        String open = external(opening);
        String close = RuntimeCompat.stringStrip(closing);
        if (close.isEmpty()) {
            throw refused("Wrap takes the closing of its template");
        }
        int start = slot.blocks().get(at).start();
        int end = slot.blocks().get(at + count - 1).end();
        String indent = Indentation.of(text, start);
        String body = indent + unit;
        String wrapped = concat(12, "\u0001\n\u0001\u0001\n\u0001\u0001", FIVE_TEXTS,
                Indentation.reindent(open, Indentation.baseline(open), indent, unit), body,
                Indentation.reindent(text.substring(start, end), indent, body, null), indent,
                Indentation.reindent(close, Indentation.baseline(close), indent, unit));
        int splice = add(start, end, "", wrapped, "", false);
        expect(parent(first), first.slot(), slot, at,
                RuntimeCompat.listOf(new Written(splice, 1)), at, at + count);
        focusSplice = splice;
    }

    private void unwrap(BlockPath path) {
        Block block = block(path);
        Slot slot = parentSlot(path);
        if (!slot.shape().isVertical()) {
            throw refused("Unwrap takes a line of a vertical list");
        }
        Slot body = switch (block.kind()) {
            case IF -> {
                if (block.slots().size() != 2) {
                    throw refused("Remove the else and else if before unwrapping");
                }
                yield block.slots().get(1);
            }
            case WHILE, DO_WHILE, FOR, SWITCH, COMPOUND ->
                    block.slot(SlotRole.BODY).orElseThrow(() -> refused("No body"));
            default -> throw refused(concat(13, "A \u0001 block is not unwrapped", ONE_TEXT, String.valueOf(block.kind())));
        };
        for (Block inner : body.blocks()) {
            if (!slot.shape().accepts(inner.kind())) {
                throw refused(concat(14, "A \u0001 block does not fit a \u0001 slot", TWO_TEXTS,
                        String.valueOf(inner.kind()), String.valueOf(slot.shape())));
            }
        }
        if (body.isEmpty()) {
            delete(path, 1);
            return;
        }
        int start = RuntimeCompat.getFirst(body.blocks()).start();
        String inner = Indentation.reindent(text.substring(start,
            RuntimeCompat.getLast(body.blocks()).end()), Indentation.of(text, start),
            Indentation.of(text, block.start()), null);
        int splice = add(block.start(), block.end(), "", inner, "", false);
        expect(parent(path), path.slot(), slot, path.index(),
                RuntimeCompat.listOf(new Written(splice, body.blocks().size())),
                path.index(), path.index() + 1);
        focusSplice = splice;
    }

    private void duplicate(BlockPath path) {
        Block block = block(path);
        Slot slot = parentSlot(path);
        if (!slot.shape().isList()) {
            throw refused("Only a block of a list is duplicated");
        }
        Block owner = parent(path);
        int at = path.index();
        int splice = insertText(owner, slot, at + 1,
                text.substring(block.start(), block.end()),
                Indentation.of(text, block.start()), null);
        expect(owner, path.slot(), slot, at + 1,
                RuntimeCompat.listOf(new Written(splice, 1)), 0, 0);
        focusSplice = splice;
    }

    private void addPart(BlockPath path, BlockEdit.Part part, String written) {
        Block block = block(path);
        String word = RuntimeCompat.stringStrip(written);
        if ((part == BlockEdit.Part.KEYWORD) != !word.isEmpty()) {
            throw refused(part == BlockEdit.Part.KEYWORD
                    ? "A keyword part takes its keyword" : "No text");
        }
        String indent = Indentation.of(this.text, block.start());
        switch (part) {
            case ELSE, ELSE_IF -> {
                requireKind(block, BlockKind.IF);
                if (part == BlockEdit.Part.ELSE && block.slot(SlotRole.ELSE).isPresent()) {
                    throw refused("The if has its else");
                }
                Slot then = null;
                for (Slot slot : block.slots()) {
                    if (slot.role() == SlotRole.THEN) {
                        then = slot;
                    }
                }
                Objects.requireNonNull(then, "an if has a then");
                boolean braced = brace(then) >= 0;
                String clause = part == BlockEdit.Part.ELSE ? "else {\n"
                        : "else if (true) {\n";
                add(braced ? then.end() + 1 : then.end(),
                        braced ? then.end() + 1 : then.end(),
                        concat(15, "\u0001\u0001\u0001}", THREE_TEXTS,
                                braced ? " " : concat(16, "\n\u0001", ONE_TEXT, indent),
                                clause, indent),
                        "", "", false);
                int conditions = count(block, SlotRole.CONDITION);
                edited(path, BlockKind.IF, part == BlockEdit.Part.ELSE
                        ? after -> after.slot(SlotRole.ELSE).isPresent()
                        : after -> count(after, SlotRole.CONDITION) == conditions + 1);
            }
            case KEYWORD -> {
                if (!word.chars().allMatch(c -> c == '_' || Character.isLetterOrDigit(c))) {
                    throw refused(concat(17, "Not a keyword: \u0001", ONE_TEXT, word));
                }
                // a keyword the block already has is refused
                List<Field> keywords = keywords(block);
                if (keywords.stream().anyMatch(keyword -> keyword.text().equals(word))) {
                    throw refused(concat(18, "The \u0001 block already has \u0001", TWO_TEXTS, String.valueOf(block.kind()), word));
                }
                Optional<Slot> type = block.slot(SlotRole.TYPE);
                List<Field> pointers = fields(block, FieldRole.POINTER);
                if (SPECIFIERS.contains(word)) {
                    int at = type.orElseThrow(() -> refused(
                            concat(19, "A \u0001 block has no type for a specifier", ONE_TEXT, String.valueOf(block.kind())))).start();
                    if (!keywords.isEmpty()) {
                        at = Math.min(at, RuntimeCompat.getFirst(keywords).start());
                    }
                    add(at, at, "", word, " ", false);
                } else if (!pointers.isEmpty()) {
                    // any other keyword of a pointer declarator follows its last star
                    int at = RuntimeCompat.getLast(pointers).end();
                    String after = at < text.length() && isWhiteSpace(text.charAt(at))
                            ? "" : " ";
                    add(at, at, " ", word, after, false);
                } else if (type.isPresent() || block.kind() == BlockKind.TYPE) {
                    int at = type.isPresent() ? type.get().start() : block.start();
                    add(at, at, "", word, " ", false);
                } else {
                    throw refused(concat(20, "A \u0001 block takes no keyword", ONE_TEXT, String.valueOf(block.kind())));
                }
                int count = keywords.size();
                // a typedef may change the block's kind, so any kind is accepted
                edited(path, word.equals("typedef") ? null : block.kind(),
                        after -> keywords(after).size() == count + 1);
            }
            case POINTER -> {
                List<Field> pointers = fields(block, FieldRole.POINTER);
                int at = !pointers.isEmpty() ? RuntimeCompat.getFirst(pointers).start()
                        : block.field(FieldRole.NAME)
                                .orElseThrow(() -> noDeclarator(block)).start();
                add(at, at, "", "*", "", false);
                int count = pointers.size();
                edited(path, block.kind(), after -> fields(after, FieldRole.POINTER).size() == count + 1);
            }
            case ARRAY -> {
                Field name = block.field(FieldRole.NAME)
                        .orElseThrow(() -> noDeclarator(block));
                int at = name.end();
                for (int next = forward(at); next < text.length() && text.charAt(next) == '['; next = forward(at)) {
                    at = closing(next) + 1;
                }
                boolean open = block.kind() == BlockKind.PARAMETER
                        || block.slot(SlotRole.INITIALIZER).filter(slot -> !slot.isEmpty()).isPresent();
                add(at, at, "", open ? "[]" : "[1]", "", false);
                int count = arrays(block).size();
                edited(path, block.kind(), after -> arrays(after).size() == count + 1);
            }
            case FIXED_TYPE -> {
                requireKind(block, BlockKind.ENUM);
                if (block.slot(SlotRole.TYPE).isPresent()) {
                    throw refused("The enum has its fixed type");
                }
                int at = tagEnd(block);
                add(at, at, " : ", "int", "", false);
                edited(path, block.kind(), after -> after.slot(SlotRole.TYPE).isPresent());
            }
            case DEFINITION -> {
                tagEnd(block);
                if (body(block).isPresent()) {
                    throw refused(concat(21, "The \u0001 block already has its definition", ONE_TEXT, String.valueOf(block.kind())));
                }
                int at = block.slot(SlotRole.TYPE).map(Slot::end).orElseGet(() -> tagEnd(block));
                String entry = block.kind() == BlockKind.ENUM
                        ? concat(22, "\u0001_first", ONE_TEXT, block.field(FieldRole.NAME)
                                .map(Field::text).orElse("")) : "int x;";
                add(at, at, concat(23, " {\n\u0001\u0001\u0001\n\u0001}", FOUR_TEXTS, indent, unit, entry, indent), "", "", false);
                edited(path, block.kind(), after -> body(after).isPresent());
            }
        }
    }

    private void removePart(BlockPath path, BlockEdit.Part part, int occurrence) {
        Block block = block(path);
        switch (part) {
            case ELSE -> {
                requireKind(block, BlockKind.IF);
                List<Slot> slots = block.slots();
                Slot otherwise = RuntimeCompat.getLast(slots);
                if (otherwise.role() != SlotRole.ELSE || occurrence != 0) {
                    throw refused(concat(24, "No else \u0001 to remove", NUMBER, occurrence));
                }
                remove(end(slots.get(slots.size() - 2)), end(otherwise));
                edited(path, BlockKind.IF, after -> RuntimeCompat.optionalIsEmpty(after.slot(SlotRole.ELSE)));
            }
            case ELSE_IF -> {
                requireKind(block, BlockKind.IF);
                int conditions = count(block, SlotRole.CONDITION);
                if (occurrence < 0 || occurrence + 1 >= conditions) {
                    throw refused(concat(25, "No else if \u0001 to remove", NUMBER, occurrence));
                }
                List<Slot> slots = block.slots();
                remove(end(slots.get(1 + 2 * occurrence)), end(slots.get(3 + 2 * occurrence)));
                edited(path, BlockKind.IF, after -> count(after, SlotRole.CONDITION) == conditions - 1);
            }
            case KEYWORD -> {
                List<Field> keywords = keywords(block);
                Field keyword = nth(keywords, occurrence);
                // the keyword leaves with the space after it
                remove(keyword.start(), forward(keyword.end()));
                edited(path, keyword.text().equals("typedef") ? null : block.kind(),
                        after -> keywords(after).size() == keywords.size() - 1);
            }
            case POINTER -> {
                List<Field> pointers = fields(block, FieldRole.POINTER);
                Field pointer = nth(pointers, occurrence);
                // the keywords and attributes after the star go with it, up to
                // the next field of another role
                int end = pointer.end();
                for (Field field : block.fields()) {
                    if (field.start() < end) {
                        continue;
                    }
                    boolean crossed = field.role() == FieldRole.KEYWORD
                            || field.role() == FieldRole.ATTRIBUTE;
                    if (!crossed) {
                        end = field.start();
                        break;
                    }
                    end = field.end();
                }
                remove(pointer.start(), Math.max(end, pointer.end()));
                edited(path, block.kind(), after -> fields(after, FieldRole.POINTER).size() == pointers.size() - 1);
            }
            case ARRAY -> {
                List<Ranged> arrays = arrays(block);
                Ranged array = nth(arrays, occurrence);
                int open = text.lastIndexOf('[', array.start() - 1);
                remove(open, closing(open) + 1);
                edited(path, block.kind(), after -> arrays(after).size() == arrays.size() - 1);
            }
            case FIXED_TYPE -> {
                requireKind(block, BlockKind.ENUM);
                Slot type = block.slot(SlotRole.TYPE).orElseThrow(() -> refused("No fixed type"));
                if (occurrence != 0) {
                    throw refused(concat(26, "No fixed type \u0001 to remove", NUMBER, occurrence));
                }
                int colon = back(type.start()) - 1;
                remove(back(colon), type.end());
                edited(path, block.kind(), after -> RuntimeCompat.optionalIsEmpty(after.slot(SlotRole.TYPE)));
            }
            case DEFINITION -> {
                Slot body = body(block).orElseThrow(() -> refused("No body"));
                if (occurrence != 0 || RuntimeCompat.optionalIsEmpty(block.field(FieldRole.NAME))) {
                    throw refused(concat(27, "The \u0001 block has no definition to remove", ONE_TEXT, String.valueOf(block.kind())));
                }
                remove(back(brace(body)), body.end() + 1);
                edited(path, block.kind(), after -> RuntimeCompat.optionalIsEmpty(body(after)));
            }
        }
    }

    private String external(String written) {
        String[] lines = written.replace("\r\n", "\n").split("\n", -1);
        int first = 0;
        while (first < lines.length && (RuntimeCompat.stringIsBlank(lines[first])
                || RuntimeCompat.stringStrip(lines[first]).startsWith("#include"))) {
            first++;
        }
        String rest = RuntimeCompat.stringStrip(String.join("\n",
                RuntimeCompat.listOf(lines).subList(first, lines.length)));
        if (rest.isEmpty()) {
            String all = RuntimeCompat.stringStrip(String.join("\n", lines));
            if (all.isEmpty()) {
                throw refused("No text to write");
            }
            return all;
        }
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < first; i++) {
            String line = RuntimeCompat.stringStrip(lines[i]);
            if (!line.isEmpty() && !missing.contains(line)
                    && !included(RuntimeCompat.stringStrip(line.substring("#include".length())))) {
                missing.add(line);
            }
        }
        if (!missing.isEmpty()) {
            includes(missing);
        }
        return rest;
    }

    private static String clause(Slot slot, String content) {
        if (slot.shape() == SlotShape.CLAUSE && content.endsWith(";")) {
            String expression = RuntimeCompat.stringStrip(content.substring(0, content.length() - 1));
            if (expression.isEmpty()) {
                throw refused("No text to write");
            }
            return expression;
        }
        return content;
    }

    /**
     * Where a write into a clause socket ends: before the block's semicolon when
     * it has one, so the statement keeps it.
     */
    private int clauseEnd(Slot slot, Block block) {
        boolean semicolon = slot.shape() == SlotShape.CLAUSE
                && text.charAt(block.end() - 1) == ';';
        return semicolon ? block.end() - 1 : block.end();
    }

    private boolean included(String header) {
        for (Block item : document.items()) {
            if (item.kind() == BlockKind.INCLUDE
                    && item.field(FieldRole.HEADER).map(Field::text).orElse("").equals(header)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the missing include lines after the document's last include, or at
     * its top when it has none.
     */
    private void includes(List<String> lines) {
        String joined = String.join("\n", lines);
        includeCount = lines.size();
        List<Block> items = document.items();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).kind() == BlockKind.INCLUDE) {
                int end = items.get(i).end();
                includeAfter = i;
                includeSplice = add(end, end, "\n", joined, "", false);
                return;
            }
        }
        int top = !text.isEmpty() && text.charAt(0) == '\uFEFF' ? 1 : 0;
        String after = text.length() == top || text.charAt(top) == '\n' ? "\n" : "\n\n";
        includeSplice = add(top, top, "", joined, RuntimeCompat.stringIsBlank(text) ? "\n" : after, false);
    }

    /**
     * Writes a block's text at the index of a slot and returns its splice:
     * comma-separated in a horizontal list, on its own line in a vertical one.
     */
    private int insertText(@Nullable Block owner, Slot slot, int index, String content,
            String baseline, @Nullable String convert) {
        List<Block> blocks = slot.blocks();
        if (!slot.shape().isVertical()) {
            boolean grouping = grouping(slot);
            if (blocks.isEmpty()) {
                // an ellipsis after the slot keeps a comma before it
                boolean variadic = owner != null && ellipsis(owner, slot.end()) != null;
                return add(slot.start(), slot.end(), "", content, variadic ? ", " : "", grouping);
            }
            if (index < blocks.size()) {
                int at = blocks.get(index).start();
                return add(at, at, "", content, ", ", grouping);
            }
            int at = RuntimeCompat.getLast(blocks).end();
            return add(at, at, ", ", content, "", grouping);
        }
        String indent = indentAt(owner, slot, index);
        String body = Indentation.reindent(content, baseline, indent, convert);
        if (blocks.isEmpty()) {
            if (owner == null) {
                return add(0, text.length(), "", body, "\n", false);
            }
            String outer = Indentation.of(text, owner.start());
            return add(slot.start(), forward(slot.start()), concat(28, "\n\u0001", ONE_TEXT, indent),
                    body, concat(29, "\n\u0001", ONE_TEXT, outer), false);
        }
        if (owner != null && slot.shape() == SlotShape.STATEMENTS && brace(slot) < 0) {
            return braceBody(owner, slot, index, body, indent);
        }
        // enumerators are separated by commas: the one before the new block
        // gets its comma when it has none
        boolean enumerators = slot.shape() == SlotShape.ENUMERATORS;
        Block last = RuntimeCompat.getLast(blocks);
        boolean commaBefore = enumerators && index == blocks.size()
                && last.kind() == BlockKind.ENUMERATOR;
        if (enumerators && !commaBefore) {
            commaAfterPrevious(blocks, index);
        }
        if (index < blocks.size()) {
            int at = blocks.get(index).start();
            // before a block that starts its line, the new one takes a line of
            // its own at the block's indentation
            if (Indentation.startsLine(text, at)) {
                return add(at, at, "", body, concat(30, "\u0001\n\u0001", TWO_TEXTS, enumerators ? "," : "", indent), false);
            }
            if (enumerators) {
                return add(at, at, "", body, ", ", false);
            }
            // before a block in the middle of a line, the space before it is
            // replaced and the new block stands on its own line
            int from = Math.max(back(at), slot.start());
            return add(from, at, concat(31, "\n\u0001", ONE_TEXT, indent), body,
                    concat(32, "\n\u0001", ONE_TEXT, indent), false);
        }
        // after the last block
        boolean line = Indentation.startsLine(text, last.start());
        String before = enumerators
                ? (commaBefore ? "," : "") + (line ? concat(34, "\n\u0001", ONE_TEXT, indent) : " ")
                : concat(35, "\n\u0001", ONE_TEXT, indent);
        return add(last.end(), last.end(), before, body, "", false);
    }

    /** Adds the comma after the last enumerator before the index, when it has none. */
    private void commaAfterPrevious(List<Block> blocks, int index) {
        for (int i = index - 1; i >= 0; i--) {
            Block previous = blocks.get(i);
            if (previous.kind() == BlockKind.ENUMERATOR) {
                int next = forward(previous.end());
                if (next >= text.length() || text.charAt(next) != ',') {
                    add(previous.end(), previous.end(), ",", "", "", false);
                }
                return;
            }
        }
    }

    /** Writes a block into an unbraced statement body: braces the body and puts the block at the index. */
    private int braceBody(Block owner, Slot slot, int index, String body, String indent) {
        List<Block> blocks = slot.blocks();
        int split = index < blocks.size() ? blocks.get(index).start() : slot.end();
        String old = Indentation.of(text, slot.start());
        String head = Indentation.reindent(RuntimeCompat.stringStrip(text.substring(slot.start(),
                split)), old, indent, null);
        String tail = Indentation.reindent(RuntimeCompat.stringStrip(text.substring(split,
                slot.end())), old, indent, null);
        String outer = Indentation.of(text, owner.start());
        openBrace(slot);
        return add(back(slot.start()), slot.end(),
                concat(36, "\u0001\n\u0001", TWO_TEXTS, head.isEmpty() ? "" : concat(37, "\n\u0001\u0001", TWO_TEXTS, indent, head), indent),
                body,
                concat(38, "\u0001\n\u0001}", TWO_TEXTS, tail.isEmpty() ? "" : concat(39, "\n\u0001\u0001", TWO_TEXTS, indent, tail), outer),
                false);
    }

    /** Opens a brace before an unbraced slot, comments before it passed over. */
    private void openBrace(Slot slot) {
        int at = token(slot.start());
        add(at, at, " {", "", "", false);
    }

    /** Remove a run of blocks and the separators that stand with them. */
    private void remove(@Nullable Block owner, Slot slot, int first, int last) {
        List<Block> blocks = slot.blocks();
        int start = blocks.get(first).start();
        int end = blocks.get(last).end();
        boolean all = first == 0 && last == blocks.size() - 1;
        // enumerators are removed with their commas, as in a horizontal list
        boolean enumerators = slot.shape() == SlotShape.ENUMERATORS && blocks.subList(first, last + 1).stream()
                .anyMatch(block -> block.kind() == BlockKind.ENUMERATOR);
        if (slot.shape().isVertical() && !enumerators) {
            if (all && owner != null && slot.shape() == SlotShape.STATEMENTS && brace(slot) < 0) {
                // an unbraced body that is emptied is left as empty braces
                openBrace(slot);
                add(back(slot.start()), slot.end(), concat(40, "\n\u0001}", ONE_TEXT,
                        Indentation.of(text, owner.start())), "", "", false);
                return;
            }
            // a block in the middle of a line goes with the space before it; a
            // block on a line of its own goes with the line
            if (!Indentation.startsLine(text, start)) {
                remove(back(start), end);
                return;
            }
            int lineEnd = text.indexOf('\n', end);
            if (lineEnd >= 0 && RuntimeCompat.stringIsBlank(text.substring(end, lineEnd))) {
                remove(Indentation.lineStart(text, start), lineEnd + 1);
            } else {
                remove(start, forward(end));
            }
        } else {
            if (all && (slot.shape() == SlotShape.DECLARATORS || slot.shape() == SlotShape.ASSOCIATIONS)) {
                throw refused(concat(41, "A \u0001 list keeps at least one block", ONE_TEXT, String.valueOf(slot.role())));
            }
            if (last + 1 < blocks.size()) {
                remove(start, blocks.get(last + 1).start());
            } else if (first > 0) {
                remove(blocks.get(first - 1).end(), end);
            } else {
                // the only blocks leave the ellipsis after them in place, or
                // take the comma after them
                Field ellipsis = owner == null ? null : ellipsis(owner, end);
                int next = forward(end);
                if (ellipsis != null) {
                    end = ellipsis.start();
                } else if (next < text.length() && text.charAt(next) == ',') {
                    end = next + 1;
                }
                remove(start, end);
            }
        }
    }

    private void remove(int start, int end) {
        // a space stays between two words the removal would otherwise join
        add(start, end, identifier(start - 1) && identifier(end) ? " " : "", "", "", false);
    }

    /** Puts the block in parentheses when it starts its slot. */
    private void parenthesize(Slot slot, Block block) {
        if (slot.start() == block.start()) {
            add(block.start(), block.start(), "(", "", "", false);
            add(block.end(), block.end(), ")", "", "", false);
        }
    }

    /** Records a splice writing before, content and after over the span, and returns its index. */
    private int add(int start, int end, String before, String content, String after, boolean grouping) {
        splices.add(new Splice(start, end,
                before + content + after,
                before.length(), before.length() + content.length(), grouping));
        return splices.size() - 1;
    }

    private void expect(@Nullable Block owner, int index, Slot slot, int at,
            List<Expected> written, int skipFrom, int skipTo) {
        List<Expected> expected = new ArrayList<>();
        List<Block> blocks = slot.blocks();
        for (int i = 0; i <= blocks.size(); i++) {
            if (owner == null && includeSplice >= 0 && i == includeAfter + 1) {
                expected.add(new Written(includeSplice, includeCount));
            }
            if (i == at) {
                expected.addAll(written);
            }
            if (i < blocks.size() && (i < skipFrom || i >= skipTo)) {
                BlockKind kind = blocks.get(i).kind();
                expected.add(new Kept(kind, block -> true, false));
            }
        }
        checks.add(new Check(owner, index, slot, expected));
    }

    /**
     * Expects the block at the path to stay, of the kind (any kind when null)
     * and passing the test, and focuses it.
     */
    private void edited(BlockPath path, @Nullable BlockKind kind, Predicate<Block> test) {
        int index = path.index();
        Block block = parent(path);
        int slotIndex = path.slot();
        Slot slot = parentSlot(path);
        Kept kept = new Kept(kind, test, true);
        expect(block, slotIndex, slot, index, RuntimeCompat.listOf(kept), index, index + 1);
    }

    /**
     * Builds the new text from the splices, reprojects it and checks it. When
     * the checks fail or errors are added, the grouping splices are put in
     * parentheses and the text is tried once more.
     */
    private BlockChange finish() {
        for (int attempt = 0; ; attempt++) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < splices.size(); i++) {
                order.add(i);
            }
            order.sort(Comparator.comparingInt((Integer i) -> splices.get(i).start())
                    .thenComparingInt(i -> splices.get(i).end()));
            StringBuilder result = new StringBuilder();
            starts = new int[splices.size()];
            int cursor = 0;
            for (int i : order) {
                Splice splice = splices.get(i);
                if (splice.start() < cursor) {
                    throw refused(concat(43, "Edits overlap at \u0001", NUMBER, splice.start()));
                }
                result.append(text, cursor, splice.start());
                starts[i] = result.length();
                result.append(splice.text());
                cursor = splice.end();
            }
            result.append(text, cursor, text.length());
            String changed = result.toString();
            int[] errors = new int[]{0};
            BlockDocument after = Projector.project(document.path(),
                    changed, headers, false, count -> errors[0] = count);
            this.focused = null;
            if (checks.stream().allMatch(check -> holds(after, check)) && addsNoError(errors[0])) {
                LineMap lines = LineMap.of(text);
                List<TextEdit> edits = new ArrayList<>();
                for (int i : order) {
                    Splice splice = splices.get(i);
                    edits.add(new TextEdit(Positions.toRange(lines, splice.start(),
                            splice.end()), splice.text()));
                }
                Block edited = focused;
                int start;
                int end;
                if (focusSplice >= 0) {
                    start = starts[focusSplice] + splices.get(focusSplice).from();
                    end = starts[focusSplice] + splices.get(focusSplice).to();
                } else if (edited != null) {
                    start = edited.start();
                    end = edited.end();
                } else {
                    start = map(focusOffset, focusInside);
                    end = start;
                }
                return new BlockChange(edits, start, end, after);
            }
            boolean retry = false;
            for (int i = 0; i < splices.size(); i++) {
                Splice splice = splices.get(i);
                if (splice.grouping()) {
                    splices.set(i, splice.parenthesized());
                    retry = true;
                }
            }
            if (!retry || attempt > 0) {
                throw refused(
                        "The new text does not project to what the edit writes, or adds errors");
            }
        }
    }

    /**
     * Whether the new text has no more errors than the document had; the
     * document's own count is only taken once the new text has errors.
     */
    private boolean addsNoError(int errors) {
        if (errors > 0 && errorsBefore < 0) {
            int[] count = new int[]{0};
            Projector.project(document.path(), text, headers, false, found -> count[0] = found);
            errorsBefore = count[0];
        }
        return errors == 0 || errors <= errorsBefore;
    }

    /**
     * Whether the reprojected text holds the expectation: the slot when there is
     * an owner to look for, the top level when there is none.
     */
    private boolean holds(BlockDocument after, Check check) {
        Block owner = check.owner();
        if (owner == null) {
            return matches(after.text(), after.items(), check.expected());
        }
        // the owner is looked for where its start maps to, inside and outside
        // the splices at that offset
        int outside = map(owner.start(), false);
        int inside = map(owner.start(), true);
        int endInside = map(owner.end(), true);
        int endOutside = map(owner.end(), false);
        for (int start : outside == inside ? new int[]{inside} : new int[]{inside, outside}) {
            List<Block> candidates = startingAt(after, start, owner.kind());
            // the candidates ending where the owner's end maps to are tried first
            candidates.sort(Comparator.comparing(candidate -> candidate.end() != endInside
                    && candidate.end() != endOutside));
            for (Block candidate : candidates) {
                if (check.index() < candidate.slots().size()) {
                    Slot slot = candidate.slots().get(check.index());
                    if (slot.role() == check.slot().role() && slot.shape() == check.slot().shape()
                            && matches(after.text(), slot.blocks(), check.expected())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether the block run reads as the sequence the expectations describe, and record the edited block to focus. */
    private boolean matches(String changed, List<Block> blocks, List<Expected> expected) {
        int i = 0;
        Block edited = null;
        for (Expected entry : expected) {
            if (entry instanceof Kept kept) {
                if (i >= blocks.size() || kept.kind() != null
                        && blocks.get(i).kind() != kept.kind()
                        || !kept.test().test(blocks.get(i))) {
                    return false;
                }
                if (kept.focus()) {
                    edited = blocks.get(i);
                }
                i++;
            } else if (entry instanceof Written written) {
                Splice splice = splices.get(written.splice());
                int start = starts[written.splice()] + splice.from();
                int end = starts[written.splice()] + splice.to();
                if (i >= blocks.size() || blocks.get(i).start() != start) {
                    return false;
                }
                int first = i;
                while (i < blocks.size() && blocks.get(i).start() < end) {
                    i++;
                }
                // the written run may end with a semicolon that follows the
                // written text
                int last = blocks.get(i - 1).end();
                boolean ends = last == end || last == end + 1 && changed.charAt(end) == ';';
                if (!ends || written.count() >= 0 && i - first != written.count()) {
                    return false;
                }
            }
        }
        if (i != blocks.size()) {
            return false;
        }
        if (edited != null) {
            focused = edited;
        }
        return true;
    }

    /**
     * Every block of the kind in the document whose range starts at the
     * offset, at any depth.
     */
    private static List<Block> startingAt(BlockDocument document, int offset, BlockKind kind) {
        List<Block> found = new ArrayList<>();
        List<Block> list = document.items();
        while (true) {
            Block holder = null;
            for (Block block : list) {
                if (block.start() <= offset && offset < block.end()) {
                    holder = block;
                    break;
                }
            }
            if (holder == null) {
                return found;
            }
            if (holder.start() == offset && holder.kind() == kind) {
                found.add(holder);
            }
            List<Block> inner = null;
            for (Slot slot : holder.slots()) {
                if (slot.start() <= offset && offset < slot.end()) {
                    inner = slot.blocks();
                    break;
                }
            }
            if (inner == null) {
                return found;
            }
            list = inner;
        }
    }

    /** Carries an offset of the old text across the splices into the new text. */
    private int map(int offset, boolean inside) {
        int shift = 0;
        for (Splice splice : splices) {
            if (splice.end() <= offset && (!inside || splice.start() < offset)) {
                shift += splice.text().length() - (splice.end() - splice.start());
            }
        }
        return offset + shift;
    }
    private void focusAfter(Slot slot, int index) {
        if (index + 1 < slot.blocks().size()) {
            focusOffset = slot.blocks().get(index + 1).start();
            focusInside = false;
        } else {
            focusOffset = slot.end();
            focusInside = true;
        }
    }

    private Block block(BlockPath path) {
        return document.resolve(path).orElseThrow(() -> refused(concat(44, "No block at \u0001", ONE_TEXT,
                String.valueOf(path))));
    }

    private Slot slot(@Nullable BlockPath owner, int index) {
        return document.slot(owner, index).orElseThrow(() -> refused(concat(45, "No slot \u0001 of \u0001", NUMBER_TEXT,
                index, String.valueOf(owner))));
    }

    private @Nullable Block owner(@Nullable BlockPath owner) {
        return owner == null ? null : block(owner);
    }

    private @Nullable Block parent(BlockPath path) {
        return owner(path.parent().orElse(null));
    }

    private Slot parentSlot(BlockPath path) {
        return slot(path.parent().orElse(null), path.slot());
    }

    private static BlockPath sibling(BlockPath path, int index) {
        List<Integer> steps = new ArrayList<>(path.steps());
        steps.set(steps.size() - 1, index);
        return new BlockPath(steps);
    }

    private static boolean startsWith(BlockPath path, BlockPath prefix) {
        List<Integer> steps = path.steps();
        return steps.size() >= prefix.steps().size()
                && steps.subList(0, prefix.steps().size()).equals(prefix.steps());
    }

    private String indentAt(@Nullable Block owner, Slot slot, int index) {
        List<Block> blocks = slot.blocks();
        for (int i : new int[]{index, index - 1}) {
            if (i >= 0 && i < blocks.size()
                    && Indentation.startsLine(text, blocks.get(i).start())) {
                return Indentation.of(text, blocks.get(i).start());
            }
        }
        for (Block block : blocks) {
            if (Indentation.startsLine(text, block.start())) {
                return Indentation.of(text, block.start());
            }
        }
        // with no block on a line of its own, one unit past the owner's indentation
        return owner == null ? "" : Indentation.of(text, owner.start()) + unit;
    }

    /** The offset of the opening brace before the slot, comments passed over, or -1 when there is none. */
    private int brace(Slot slot) {
        int at = token(slot.start());
        return at > 0 && text.charAt(at - 1) == '{' ? at - 1 : -1;
    }

    /** The end of a slot, past its closing brace when it is braced. */
    private int end(Slot slot) {
        return brace(slot) >= 0 ? slot.end() + 1 : slot.end();
    }

    /** The end of the significant text at or before the offset, whitespace and comments passed over. */
    private int token(int offset) {
        int at = back(offset);
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.end(i) == at) {
                at = back(comments.start(i));
            }
        }
        return at;
    }

    private int closing(int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        throw refused(concat(47, "No closing bracket for \u0001", NUMBER, open));
    }

    /** The space between two texts when their letters would otherwise run together. */
    private String gap(int offset, char c) {
        return (c == '_' || Character.isLetterOrDigit(c)) && identifier(offset) ? " " : "";
    }

    private boolean identifier(int offset) {
        if (offset < 0 || offset >= text.length()) {
            return false;
        }
        char c = text.charAt(offset);
        return c == '_' || Character.isLetterOrDigit(c);
    }

    private int back(int offset) {
        int at = offset;
        while (at > 0 && isWhiteSpace(text.charAt(at - 1))) {
            at--;
        }
        return at;
    }

    private int forward(int offset) {
        int at = offset;
        while (at < text.length() && isWhiteSpace(text.charAt(at))) {
            at++;
        }
        return at;
    }

    private static boolean isWhiteSpace(char c) {
        return BlockDocument.isWhiteSpace(c);
    }

    /**
     * Whether text written into the slot may need parentheses on a retry: the
     * slot takes binary expressions.
     */
    private static boolean grouping(Slot slot) {
        return slot.shape().accepts(BlockKind.BINARY);
    }

    /** The text a required socket is left with when its block is deleted. */
    private static String defaultOf(Block owner, Slot slot) {
        if (slot.shape() == SlotShape.TYPE) {
            return "int";
        }
        if (slot.shape() == SlotShape.CONDITION) {
            return "true";
        }
        return switch (owner.kind()) {
            case COMPOUND_LITERAL -> "{0}";
            case BIT_INT -> "8";
            default -> "0";
        };
    }

    private static @Nullable Field ellipsis(Block owner, int from) {
        for (Field field : owner.fields()) {
            if (field.role() == FieldRole.ELLIPSIS && field.start() >= from) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> fields(Block block, FieldRole role) {
        return RuntimeCompat.streamToList(block.fields().stream()
                .filter(field -> field.role() == role));
    }

    /**
     * The block's keywords together with those of the type block in its type
     * socket, in the order written.
     */
    private static List<Field> keywords(Block block) {
        List<Field> keywords = new ArrayList<>(fields(block, FieldRole.KEYWORD));
        block.slot(SlotRole.TYPE).filter(slot -> !slot.isEmpty()
                && RuntimeCompat.getFirst(slot.blocks()).kind() == BlockKind.TYPE)
                .ifPresent(slot -> keywords.addAll(fields(RuntimeCompat.getFirst(slot.blocks()), FieldRole.KEYWORD)));
        keywords.sort(Comparator.comparingInt(Field::start));
        return keywords;
    }

    /** The array dimensions of a block in the order written: its size sockets and its {@code [*]} operators. */
    private static List<Ranged> arrays(Block block) {
        List<Ranged> arrays = new ArrayList<>();
        if (block.kind() == BlockKind.BIT_INT) {
            return arrays;                // its size socket is a width, not a dimension
        }
        for (Slot slot : block.slots()) {
            if (slot.role() == SlotRole.SIZE) {
                arrays.add(slot);
            }
        }
        for (Field field : block.fields()) {
            if (field.role() == FieldRole.OPERATOR && field.text().equals("*")) {
                arrays.add(field);
            }
        }
        arrays.sort(Comparator.comparingInt(Ranged::start));
        return arrays;
    }

    private static int count(Block block, SlotRole role) {
        return (int) block.slots().stream().filter(slot -> slot.role() == role).count();
    }

    private static Optional<Slot> body(Block block) {
        return block.slot(block.kind() == BlockKind.ENUM ? SlotRole.ENUMERATORS : SlotRole.MEMBERS);
    }

    /** The end of a struct's, union's or enum's last field other than a note. */
    private int tagEnd(Block block) {
        if (block.kind() != BlockKind.STRUCT && block.kind() != BlockKind.UNION
                && block.kind() != BlockKind.ENUM) {
            throw refused(concat(48, "A \u0001 block is no struct, union or enum", ONE_TEXT, String.valueOf(block.kind())));
        }
        return block.fields().stream().filter(field -> field.role() != FieldRole.NOTE)
                .mapToInt(Field::end).max().getAsInt();
    }

    /** Whether two blocks have the same slots, holding blocks of the same kinds. */
    private static boolean sameSlots(Block before, Block after) {
        if (before.slots().size() != after.slots().size()) {
            return false;
        }
        for (int i = 0; i < before.slots().size(); i++) {
            Slot a = before.slots().get(i);
            Slot b = after.slots().get(i);
            if (a.role() != b.role() || a.shape() != b.shape()
                    || !RuntimeCompat.streamToList(a.blocks().stream().map(Block::kind))
                            .equals(RuntimeCompat.streamToList(b.blocks().stream().map(Block::kind)))) {
                return false;
            }
        }
        return true;
    }

    private static <T> T nth(List<T> parts, int occurrence) {
        if (occurrence < 0 || occurrence >= parts.size()) {
            throw refused(concat(49, "No occurrence \u0001", NUMBER, occurrence));
        }
        return parts.get(occurrence);
    }

    private static void requireKind(Block block, BlockKind kind) {
        if (block.kind() != kind) {
            throw refused(concat(50, "Expected a \u0001 block, not \u0001", TWO_TEXTS, String.valueOf(kind), String.valueOf(block.kind())));
        }
    }

    private static IllegalArgumentException noDeclarator(Block block) {
        return refused(concat(51, "A \u0001 block has no declarator", ONE_TEXT, String.valueOf(block.kind())));
    }

    private static IllegalArgumentException refused(String message) {
        return new IllegalArgumentException(message);
    }

    private static final MethodType ONE_TEXT = MethodType.methodType(String.class, String.class);
    private static final MethodType TWO_TEXTS = MethodType.methodType(String.class, String.class, String.class);
    private static final MethodType THREE_TEXTS = MethodType.methodType(String.class,
            String.class, String.class, String.class);
    private static final MethodType FOUR_TEXTS = MethodType.methodType(String.class,
            String.class, String.class, String.class, String.class);
    private static final MethodType FIVE_TEXTS = MethodType.methodType(String.class,
            String.class, String.class, String.class, String.class, String.class);
    private static final MethodType NUMBER = MethodType.methodType(String.class, int.class);
    private static final MethodType NUMBER_TEXT = MethodType.methodType(String.class, int.class, String.class);

    /** The linked concatenation sites by number: a call site, or the linkage error that stopped it. */
    private static final AtomicReferenceArray<Object> SITES = new AtomicReferenceArray<>(56);

    /**
     * A string built by the runtime's concatenation bootstrap from the recipe
     * and the arguments. The site is linked on its first use, and that outcome
     * is kept for every later one.
     */
    private static String concat(int site, String recipe, MethodType type, Object... arguments) {
        Object linked = SITES.get(site);
        if (linked == null) {
            try {
                linked = link(recipe, type);
            } catch (LinkageError error) {
                linked = error;
            }
            SITES.compareAndSet(site, null, linked);
            linked = SITES.get(site);
        }
        if (linked instanceof LinkageError) {
            throw (LinkageError) linked;
        }
        try {
            return (String) ((CallSite) linked).getTarget().invokeWithArguments(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static CallSite link(String recipe, MethodType type) {
        try {
            CallSite made = RuntimeCompat.makeConcatWithConstants(MethodHandles.lookup(),
                    "makeConcatWithConstants", type, recipe, new Object[0]);
            if (made == null) {
                throw new ClassCastException();
            }
            if (!made.getTarget().type().equals(type)) {
                throw new WrongMethodTypeException();
            }
            return made;
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /** Throws what the call site threw, unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
