package telretra.editor.blocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotRole;
import telretra.lang.edit.Comments;

/**
 * A block read as sentences: one per row, built from the pattern of a called
 * custom block or from the {@link Palette} catalog entry for the row's key.
 */
final class Sentence {

    /** Trailing digits of a placeholder name. */
    private static final Pattern NUMBER = Pattern.compile("[0-9]+$");

    /** An identifier-like word of the glue. */
    private static final Pattern WORD =
            Pattern.compile("(?<![A-Za-z0-9_])[A-Za-z_][A-Za-z0-9_]*");

    /** A run of glue whitespace, collapsed into one. */
    private static final Pattern SPACES = Pattern.compile("\\s+");

    /** A part of a block: a slot or a field, by index. */
    @RecordInfo({"slot", "index"})
    record Part(boolean slot, int index) {}

    /**
     * A sentence line of a block.
     *
     * @param key the catalog key, or the empty string when the line speaks none
     * @param start the line's first offset
     * @param end the line's end: the start of its vertical slot, or the block's end
     * @param parts the field and slot parts on the line
     * @param body the index of the vertical slot ending the line, or -1 for the last line
     */
    @RecordInfo({"key", "start", "end", "parts", "body"})
    record Row(String key, int start, int end, List<Part> parts, int body) {}

    /** The kind of a token: pattern words, glue hint, a field or a slot. */
    enum Kind {
        WORD,
        HINT,
        FIELD,
        SLOT
    }

    /**
     * One token of a row's sentence.
     *
     * @param kind what the token stands for
     * @param text the words, or the empty string for a part
     * @param index the field or slot index for a part, or -1
     * @param said whether speaking the row reads this token
     * @param entry the block within the argument slot the token stands for, or -1
     */
    @RecordInfo({"kind", "text", "index", "said", "entry"})
    record Token(Kind kind, String text, int index, boolean said, int entry) {
    }

    private Sentence() {
    }

    /** The block's parts in source order. */
    static List<Part> parts(final Block block) {
        var parts = new ArrayList<Part>();
        for (var f = 0; f < block.fields().size(); f++) {
            parts.add(new Part(false, f));
        }
        for (var s = 0; s < block.slots().size(); s++) {
            parts.add(new Part(true, s));
        }
        // Ties on start go to the shorter part first. The sort is stable, so a field and a slot
        // with the same span keep the field first.
        parts.sort(Comparator.comparingInt((Part part) -> start(block, part))
                .thenComparingInt(part -> end(block, part)));
        return List.copyOf(parts);
    }

    /** The block's sentence lines, in document order. */
    static List<Row> rows(final Block block) {
        var lines = new ArrayList<Row>();
        var parts = new ArrayList<Part>();
        var start = block.start();
        for (var part : parts(block)) {
            final Slot body = part.slot() ? block.slots().get(part.index()) : null;
            // A vertical slot closes the current line and belongs to no line's parts. The next
            // line resumes after the slot's end.
            if (body != null && body.shape().isVertical()) {
                lines.add(new Row(key(block, lines.size(), body.role()), start, body.start(),
                        List.copyOf(parts), part.index()));
                parts.clear();
                start = body.end();
            } else {
                parts.add(part);
            }
        }
        // A block ending in a vertical slot gets no trailing line. A block without one always gets
        // a line, even with no parts, so the result is never empty.
        if (!parts.isEmpty() || lines.isEmpty()) {
            lines.add(new Row(key(block, lines.size(), null), start, block.end(),
                    List.copyOf(parts), -1));
        }
        return List.copyOf(lines);
    }

    /**
     * The catalog key of a line: for a conditional, chosen by the role of the
     * body the line opens, and none for a line without a body; otherwise the
     * key at the line's position, or none past the keys.
     */
    private static String key(final Block block, final int row, final @Nullable SlotRole body) {
        var keys = Palette.sentenceKeys(block.kind());
        if (block.kind() == BlockKind.IF) {
            // For a conditional, the first line takes key 0, a body with role ELSE takes key 2 and
            // any other body takes key 1. The closing line after the last body speaks nothing.
            // This needs at least three keys for IF.
            return body == null ? "" : keys.get(row == 0 ? 0
                    : body == SlotRole.ELSE ? 2 : 1);
        }
        return row < keys.size() ? keys.get(row) : "";
    }

    /**
     * The pattern a row speaks: the called custom block's sentence when it has
     * one, else the catalog entry for the row's key; empty for a row without key.
     */
    static Optional<String> pattern(final Block block, final Row row,
            final Function<String, Optional<String>> catalog,
            final Function<String, Optional<Callee>> callees) {
        if (row.key().isEmpty()) {
            return Optional.empty();
        }
        // A callee's sentence wins over the catalog only when it is non-empty. An empty one falls
        // through to the row key.
        var called = Callee.of(block, callees).map(Callee::sentence)
                .filter(sentence -> !sentence.isEmpty());
        if (called.isPresent()) {
            return called;
        }
        return catalog.apply(row.key());
    }

    /**
     * The tokens of a row's sentence, in order: the pattern's words and the
     * parts or call arguments its placeholders name, then the glue words as a
     * hint, then every part or argument the pattern did not name, unsaid.
     */
    static List<Token> tokens(final Block block, final Row row, final String text,
            final Function<String, Optional<String>> catalog,
            final Function<String, Optional<Callee>> callees) {
        var tokens = new ArrayList<Token>();
        var named = new boolean[row.parts().size()];
        var pattern = pattern(block, row, catalog, callees);
        // Parameters apply only when the pattern is the callee's own sentence. A catalog pattern
        // names parts by role, never parameters.
        var parameters = Callee.of(block, callees)
                .filter(callee -> pattern.isPresent() && pattern.get().equals(callee.sentence()))
                .map(Callee::parameters).orElse(List.of());
        // This is the row position of the first part with role "arguments", or -1. The bound array
        // has one flag per block in that slot.
        var arguments = parameters.isEmpty() ? -1 : nth(block, row, "arguments", 1);
        var argumentSlot = arguments < 0 ? -1 : row.parts().get(arguments).index();
        var bound = new boolean[argumentSlot < 0 ? 0 : block.slots().get(argumentSlot).blocks().size()];
        var anyBound = false;
        if (pattern.isPresent()) {
            var placeholder = Palette.PLACEHOLDER.matcher(pattern.get());
            var at = 0;
            while (placeholder.find()) {
                word(tokens, pattern.get().substring(at, placeholder.start()));
                var name = placeholder.group(1);
                // A placeholder splits into a role and an occurrence. For example, "body2" gives
                // role "body" and picks the second part with that role, and no digits means the
                // first. Digits too long for an int throw NumberFormatException.
                var role = NUMBER.matcher(name).replaceFirst("");
                var digits = name.substring(role.length());
                var argument = parameters.indexOf(name);
                if (argument >= 0) {
                    // The length test must run first: with no arguments part, bound is empty, so
                    // named[-1] is never read. Each parameter binds its argument once, and not at
                    // all after the whole arguments slot was named.
                    if (argument < bound.length && !bound[argument] && !named[arguments]) {
                        bound[argument] = true;
                        anyBound = true;
                        tokens.add(new Token(Kind.SLOT, "", argumentSlot, true, argument));
                    }
                } else {
                    var part = nth(block, row, role,
                            digits.isEmpty() ? 1 : Integer.parseInt(digits));
                    // Each part is named at most once. The arguments part cannot be named whole
                    // once one of its blocks was bound to a parameter.
                    if (part >= 0 && !named[part]
                            && (part != arguments || !anyBound)) {
                        named[part] = true;
                        tokens.add(token(row.parts().get(part), true));
                    }
                }
                at = placeholder.end();
            }
            word(tokens, pattern.get().substring(at));
        }
        // The hint is never said; it only carries the glue words in the token list.
        var hint = String.join(" ", glueWords(block, row, text));
        if (!hint.isEmpty()) {
            tokens.add(new Token(Kind.HINT, hint, -1, false, -1));
        }
        for (var p = 0; p < named.length; p++) {
            if (!named[p]) {
                // When some arguments were bound, the rest are listed one block at a time instead
                // of the whole slot, so no block appears twice.
                if (p == arguments && anyBound) {
                    for (var b = 0; b < bound.length; b++) {
                        if (!bound[b]) {
                            tokens.add(new Token(Kind.SLOT, "", argumentSlot, false, b));
                        }
                    }
                } else {
                    tokens.add(token(row.parts().get(p), false));
                }
            }
        }
        return List.copyOf(tokens);
    }

    /**
     * The block's sentences, separated by commas. A row with a key but no
     * pattern is spoken as its collapsed source text.
     */
    static String say(final Block block, final String text,
            final Function<String, Optional<String>> catalog,
            final Function<String, Optional<Callee>> callees, final String empty) {
        var said = new ArrayList<String>();
        for (var row : rows(block)) {
            // A row without a key adds nothing, not even a separator.
            if (row.key().isEmpty()) {
                continue;
            }
            if (pattern(block, row, catalog, callees).isEmpty()) {
                said.add(collapse(text.substring(row.start(), row.end())));
                continue;
            }
            var sentence = new StringBuilder();
            for (var token : tokens(block, row, text, catalog, callees)) {
                if (token.said()) {
                    final var value = switch (token.kind()) {
                        case WORD, HINT -> token.text();
                        case FIELD -> block.fields().get(token.index()).text();
                        case SLOT -> slotText(block.slots().get(token.index()), token.entry(),
                                text, empty);
                    };
                    // The leading space is stripped by collapse below.
                    sentence.append(' ').append(value);
                }
            }
            said.add(collapse(sentence.toString()));
        }
        return String.join(", ", said);
    }

    /**
     * A slot's spoken source: its whole span, or the span of one of its
     * blocks, with whitespace collapsed — or the given marker when empty.
     */
    static String slotText(final Slot slot, final int entry, final String text, final String empty) {
        // With entry -1 the whole slot span is spoken; otherwise only that block's span.
        final var value = collapse(entry < 0
                ? text.substring(slot.start(), slot.end())
                : text.substring(slot.blocks().get(entry).start(),
                        slot.blocks().get(entry).end()));
        return value.isEmpty() ? empty : value;
    }

    /** Collapses runs of whitespace in source text to single spaces, trimmed. */
    static String collapse(final String text) {
        return SPACES.matcher(text.strip()).replaceAll(" ");
    }

    /** Adds the words, stripped, unless nothing remains. */
    private static void word(final List<Token> tokens, final String words) {
        final var stripped = words.strip();
        if (!stripped.isEmpty()) {
            tokens.add(new Token(Kind.WORD, stripped, -1, true, -1));
        }
    }

    /** The token of a part. */
    private static Token token(final Part part, final boolean said) {
        return new Token(part.slot() ? Kind.SLOT : Kind.FIELD, "", part.index(), said, -1);
    }

    /** The row position of the {@code n}-th part carrying the role, or -1. */
    private static int nth(final Block block, final Row row, final String role, final int n) {
        var seen = 0;
        for (var p = 0; p < row.parts().size(); p++) {
            final var part = row.parts().get(p);
            final var name = part.slot()
                    ? block.slots().get(part.index()).role().name()
                    : block.fields().get(part.index()).role().name();
            // The root locale keeps lowercasing independent of the default locale. A placeholder
            // must spell its role in lowercase to match.
            if (name.toLowerCase(Locale.ROOT).equals(role) && ++seen == n) {
                return p;
            }
        }
        return -1;
    }

    /**
     * The row's glue words: the words in the gaps between the block's parts
     * within the row, comments removed.
     */
    private static List<String> glueWords(final Block block, final Row row, final String text) {
        var words = new ArrayList<String>();
        var at = row.start();
        // All of the block's parts are walked, vertical slots included, so a body inside the row
        // span ends a gap. Because parts are ordered by start, the loop can stop at the first part
        // at or past the row end.
        for (var part : parts(block)) {
            final var start = start(block, part);
            if (start >= row.end()) {
                break;
            }
            if (start > at) {
                scanWords(text, at, start, words);
            }
            // Taking the maximum keeps a part nested inside an earlier one, or lying before the
            // row, from moving the scan back.
            at = Math.max(at, end(block, part));
        }
        if (at < row.end()) {
            scanWords(text, at, row.end(), words);
        }
        return words;
    }

    /** Adds the words of the span that lie outside comments. */
    private static void scanWords(final String text, final int from, final int to, final List<String> words) {
        final var glue = text.substring(from, to);
        final var comments = Comments.scan(glue);
        var at = 0;
        // This makes one pass more than there are comments; the last pass scans from the end of
        // the final comment to the end of the glue.
        for (int c = 0; c <= comments.size(); c++) {
            final var comment = c < comments.size();
            // Regions have opaque bounds by default, so the lookbehind cannot see text before the
            // region. A word right after a comment still matches.
            final var word = WORD.matcher(glue).region(at,
                    comment ? comments.start(c) : glue.length());
            while (word.find()) {
                words.add(word.group());
            }
            at = comment ? comments.end(c) : at;
        }
    }

    /** The part start offset. */
    private static int start(final Block block, final Part part) {
        return part.slot() ? block.slots().get(part.index()).start() : field(block, part).start();
    }

    /** The part end offset. */
    private static int end(final Block block, final Part part) {
        return part.slot() ? block.slots().get(part.index()).end() : field(block, part).end();
    }

    /** The field a field part names. */
    private static Field field(final Block block, final Part part) {
        return block.fields().get(part.index());
    }

    /** Whether the part takes the caret: every slot, and every field but a group. */
    static boolean focusable(final Block block, final Part part) {
        return part.slot() || field(block, part).role() != FieldRole.GROUP;
    }
}
