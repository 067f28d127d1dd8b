package telretra.editor.model;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.common.Numbers;
import telretra.common.terminal.Marker;
import telretra.common.terminal.TextImport;
import telretra.editor.text.EditHistory;
import telretra.editor.text.PieceTable;
import telretra.editor.text.TextPosition;
import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.CompletionKind;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.Hover;
import telretra.lang.edit.InsertTextFormat;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.Positions;
import telretra.lang.edit.Range;
import telretra.lang.edit.SignatureHelp;
import telretra.lang.edit.TextEdit;
import telretra.lang.lex.Keyword;
import telretra.lang.source.LineMap;

/**
 * The mutable code editor: a {@link PieceTable} buffer, a caret and a selection, an undo {@link EditHistory}, a
 * {@link CompletionProvider} popup, and line folding through a {@link FoldingModel}. Every change goes through
 * {@link #applyEdit(EditHistory.Edit)}, which keeps each line's fold state on its line as the text moves.
 */
public final class EditorModel {

    /** Two spaces: what the tab key inserts when the selection does not span lines. */
    private static final String TAB = "  ";

    /** The bracket characters, openers first and closers after them, that {@link #matchingBracket()} pairs. */
    private static final String BRACKETS = "([{)]}";

    /** The tab-stop placeholders of a snippet a completion inserts. */
    private static final Pattern TAB_STOP = Pattern.compile("\\$\\{(\\d+):([^}]*)\\}|\\$(\\d+)");

    /** What precedes the argument of a {@code #include}, so the argument can be completed. */
    private static final Pattern INCLUDE_HEAD = Pattern.compile("\\s*#\\s*include\\s*");

    /** A whole {@code #include} line. */
    private static final Pattern INCLUDE_LINE = Pattern.compile("\\s*#\\s*include\\b.*");

    /** The name a definition introduces, in group 1. */
    private static final Pattern DEFINED_NAME = Pattern.compile("(?m)^(?:[A-Za-z_]\\w*[ \\t*]+)+([A-Za-z_]\\w*)\\s*\\(");

    /** The name before a call's opening parenthesis, in group 1. */
    private static final Pattern CALL_HEAD = Pattern.compile("([A-Za-z_]\\w*)\\s*$");

    /** Whether the text before a {@code (} names a call rather than a keyword. */
    private static boolean opensCall(String before) {
        Matcher head = CALL_HEAD.matcher(before);
        return head.find() && Keyword.of(head.group(1)).isEmpty();
    }

    /** Who completes the code. */
    @FunctionalInterface
    public interface CompletionProvider {
        CompletionList complete(String text, Position at);
        /** Where the symbol under the caret lives, if anywhere. */
        default Optional<Location> definition(String text, Position at) {
            return Optional.empty();
        }
        /** This provider for the given file; the default ignores the path. */
        default CompletionProvider forFile(String path) {
            return this;
        }
        /** A file's text changed. */
        default void fileChanged(String path, String text) {}
        /** A file was removed. */
        default void fileRemoved(String path) {}
        /** The call the caret is inside, if any: its signature and the argument being typed. */
        default Optional<SignatureHelp> signatureHelp(String text, Position at) {
            return Optional.empty();
        }
        /** The symbol under the caret, documented. */
        default Optional<Hover> hover(String text, Position at) {
            return Optional.empty();
        }
        /** Every foldable region in the text. The default folds nothing. */
        default List<Range> foldingRanges(String text) {
            return List.of();
        }
        /** The help page for a documentation key, if the provider knows it. */
        default Optional<String> documentation(String docKey, String locale) {
            return Optional.empty();
        }
        /** Completes nothing. */
        static CompletionProvider none() {
            return (text, position) -> CompletionList.empty(position);
        }
    }

    /** An ordered selection: {@code start} before {@code end} in text offsets. */
    public record Selection(int start, int end) {
    }

    /** An open completion popup: the list, and which item is selected. */
    public record Completion(CompletionList list, int selected) {

        /** The item a commit key would accept. */
        public CompletionItem selectedItem() {
            return list.items().get(selected);
        }
    }

    /** The key commands that apply at every caret while there are extra carets. */
    private static final Set<KeyCommand> MULTI = EnumSet.of(KeyCommand.BACKSPACE, KeyCommand.DELETE, KeyCommand.LEFT,
            KeyCommand.RIGHT, KeyCommand.HOME, KeyCommand.END);

    private final PieceTable buffer;
    private final EditHistory history = new EditHistory();
    private final CompletionProvider completions;
    private final LockedWords locked;
    private final FoldingModel folds = new FoldingModel();
    private final String path;
    private int caret;
    private int anchor;
    /**
     * The carets stamped beside the primary one: offsets, kept sorted, never equal to {@link #caret}. Empty is the
     * ordinary single caret.
     */
    private final List<Integer> extraCarets = new ArrayList<>();
    /**
     * The column a run of vertical steps wants to hold, so passing a shorter line does not strand the caret there.
     * {@code -1} is unset; the next vertical move reads the caret's own column as the desire instead.
     */
    private int preferredColumn = -1;
    private List<Marker> diagnostics = List.of();
    private Optional<Completion> completion = Optional.empty();
    private boolean dirty;
    /** The tokens last computed; {@code null} once an edit has invalidated them. */
    private @Nullable List<Highlighter.StyledSpan> spans;
    /** {@link #spans} before the locked words were decorated into them, kept for incremental re-highlighting. */
    private @Nullable List<Highlighter.StyledSpan> rawSpans;
    /** The buffer length {@link #rawSpans} was computed at. */
    private int highlightedLength;
    /** The lengths of the unchanged prefix and suffix since {@link #rawSpans} was computed. */
    private int unchangedPrefix;
    private int unchangedSuffix;
    private int editCount;
    /**
     * The offsets bracket matching must skip: the ones a string, character or comment holds. {@code null} until
     * computed; {@link #bracketSkipsEdit} is the edit count it was computed at.
     */
    private @Nullable BitSet bracketSkips;
    private int bracketSkipsEdit = -1;
    private String lastQuery = "";
    /** Runs when a locked-summary completion is accepted; a no-op until set. */
    private Runnable onLockedSummary = () -> {};
    /** Opens a documentation page by key; a no-op until set. */
    private Consumer<String> onDocLink = key -> {};
    /** The tab stops of an inserted snippet, in cycling order: the final {@code $0} goes last. Absolute offsets. */
    private final List<int[]> stops = new ArrayList<>();
    /** The stop the caret is selecting, or {@code -1} before the first. */
    private int stop = -1;
    /** Bumped on every edit and caret move; the signature help is cached against it. */
    private int revision;
    /** Whether signature help for the call at the caret is wanted. */
    private boolean signatureWanted;
    /** The help a wanted signature resolved to, and the revision that produced it. */
    private Optional<SignatureHelp> signature = Optional.empty();
    private int signatureRevision = -1;
    /** The revision at which a call was opened with no signature help available. */
    private int missingRevision = -1;

    public EditorModel(String text) {
        this(text, CompletionProvider.none());
    }

    public EditorModel(String text, CompletionProvider completions) {
        this(text, completions, LockedWords.none());
    }

    public EditorModel(String text, CompletionProvider completions, LockedWords locked) {
        this(text, completions, locked, "");
    }

    /** With the path of the file the text belongs to. */
    public EditorModel(String text, CompletionProvider completions, LockedWords locked, String path) {
        buffer = new PieceTable(text);
        this.completions = completions;
        this.locked = locked;
        this.path = path;
    }

    /** The file's path, or empty. */
    public String path() {
        return path;
    }

    /** The locked words this buffer was opened over. */
    public LockedWords locked() {
        return locked;
    }

    public String text() {
        return buffer.text();
    }

    /** The piece table under this model. */
    public PieceTable buffer() {
        return buffer;
    }

    /** The caret as line and column. */
    public TextPosition caret() {
        return buffer.positionAt(caret);
    }

    /** The caret as an offset. */
    public int caretOffset() {
        return caret;
    }

    /** The carets beside the primary one, read-only. */
    public List<Integer> extraCarets() {
        return Collections.unmodifiableList(extraCarets);
    }

    /** Whether at least one caret is stamped beside the primary. */
    public boolean hasExtraCarets() {
        return !extraCarets.isEmpty();
    }

    /** The selection, ordered start-first. Empty when anchor and caret meet. */
    public Optional<Selection> selection() {
        return caret == anchor ? Optional.empty()
                : Optional.of(new Selection(Math.min(caret, anchor), Math.max(caret, anchor)));
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markSaved() {
        dirty = false;
    }

    /**
     * Replaces the whole text as one undoable edit, keeping the caret offset where it still fits, clearing the folds
     * and the completion, and marking the buffer saved.
     */
    public void replaceAll(String text) {
        int at = caret;
        completion = Optional.empty();
        folds.clear();
        // Only a text that differs gets an edit, so no undo step that changes nothing is recorded.
        history.breakGroup();
        if (!text.equals(buffer.text())) {
            replaceRange(0, buffer.length(), text);
            history.breakGroup();
        }
        caret = Math.min(at, buffer.length());
        anchor = caret;
        dirty = false;
    }

    /** Sets what runs when a locked-summary completion is accepted. */
    public void setOnLockedSummary(Runnable hook) {
        onLockedSummary = hook;
    }

    /** Sets what opens a documentation page by key. */
    public void setOnDocLink(Consumer<String> hook) {
        onDocLink = hook;
    }

    /** Opens the documentation page of the selected completion item, if it has one, closing the popup. */
    public void openDocLink() {
        completion.flatMap(open -> open.selectedItem().documentation()).ifPresent(key -> {
            completion = Optional.empty();
            onDocLink.accept(key);
        });
    }

    /** The open completion popup, if any. */
    public Optional<Completion> completion() {
        return completion;
    }

    /** Whether Tab will move to the next tab stop. */
    public boolean inSnippet() {
        return !stops.isEmpty();
    }

    /**
     * The help for the call the caret is inside, resolved once per revision while it is wanted. Once nothing is
     * found, it is no longer wanted.
     */
    public Optional<SignatureHelp> signature() {
        if (!signatureWanted) {
            return Optional.empty();
        }
        if (signatureRevision != revision) {
            signatureRevision = revision;
            TextPosition at = caret();
            signature = completions.signatureHelp(buffer.text(), new Position(at.line(), at.column()));
            signatureWanted = signature.isPresent();
        }
        return signature;
    }

    /** Whether a call was just opened with no signature help available. */
    public boolean signatureMissing() {
        return missingRevision == revision;
    }

    /** Whether any of the editor's popups is open. */
    public boolean hasPopup() {
        return completion.isPresent() || !stops.isEmpty() || signature().isPresent() || signatureMissing();
    }

    /** The help for the symbol at {@code at}. */
    public Optional<Hover> hover(TextPosition at) {
        return completions.hover(buffer.text(), new Position(at.line(), at.column()));
    }

    /** The help page for a documentation key, if the provider knows it. */
    public Optional<String> documentation(String docKey, String locale) {
        return completions.documentation(docKey, locale);
    }

    /** The fold state of the shown text. */
    public FoldingModel folds() {
        return folds;
    }

    /** Re-derives the foldable regions from the current text. */
    public void refreshFolds() {
        folds.setRegions(completions.foldingRanges(buffer.text()));
    }

    /** The lines a canvas may draw, in order. */
    public List<Integer> visibleLines() {
        return folds.visibleLines(buffer.lineCount());
    }

    /** Folds or reveals the region headed on {@code line}; clears the extra carets first. */
    public void toggleFold(int line) {
        if (!folds.isFoldable(line)) {
            return;
        }
        collapseCarets();
        // Before folding, a caret inside the region moves up to its head line.
        if (!folds.isFolded(line)) {
            parkCaretOn(line);
        }
        folds.toggle(line);
    }

    /** Folds or reveals the region under the caret. */
    public void toggleFoldAtCaret() {
        folds.regionAt(caret().line()).ifPresent(this::toggleFold);
    }

    /** Folds or reveals every region at once, clearing the extra carets. */
    public void foldAll(boolean fold) {
        collapseCarets();
        if (fold) {
            folds.regionAt(caret().line()).ifPresent(this::parkCaretOn);
        }
        folds.foldAll(fold);
    }

    /** Moves the caret up to the head line of the region a fold is about to hide. */
    private void parkCaretOn(int line) {
        TextPosition at = caret();
        if (at.line() > line && folds.regionAt(at.line()).orElse(-1) == line) {
            caret = buffer.offsetOf(new TextPosition(line, at.column()));
            anchor = caret;
            revision++;
            history.breakGroup();
        }
    }

    /**
     * Reveals whatever folds stand between the caret and the text, so every move that lands it on a hidden line
     * keeps the invariant: the caret is always on a visible line.
     */
    private void revealCaret() {
        folds.hiddenBy(caret().line()).ifPresent(folds::unfold);
    }

    /** Unfolds the regions headed on the lines {@code first} to {@code last}. */
    private void unfoldLines(int first, int last) {
        for (int line = Math.max(0, first); line <= last && line < buffer.lineCount(); line++) {
            folds.regionAt(line).ifPresent(folds::unfold);
        }
    }

    /** Whether an edit can be undone. */
    public boolean canUndo() {
        return history.canUndo();
    }

    /** How many edits undo would revert. */
    public int undoDepth() {
        return history.depth();
    }

    /** Sets the diagnostics shown. */
    public void setDiagnostics(List<Marker> newDiagnostics) {
        diagnostics = List.copyOf(newDiagnostics);
    }

    /** A counter that increases on every applied edit. */
    public int editCount() {
        return editCount;
    }

    /** The highlighted spans that reach into {@code line}, in order. */
    public List<Highlighter.StyledSpan> spansOnLine(int line) {
        List<Highlighter.StyledSpan> all = highlight();
        int first = Highlighter.firstEndingAfter(all, buffer.lineStart(line));
        int last = first;
        int lineEnd = buffer.lineEnd(line);
        while (last < all.size() && all.get(last).start() < lineEnd) {
            last++;
        }
        return all.subList(first, last);
    }

    /** The columns of the carets that stand on {@code line}, in offset order. */
    public List<Integer> caretColumns(int line) {
        TextPosition at = buffer.positionAt(caret);
        if (extraCarets.isEmpty()) {
            return at.line() == line ? List.of(at.column()) : List.of();
        }
        List<Integer> columns = new ArrayList<>();
        for (int offset : allCarets()) {
            TextPosition position = buffer.positionAt(offset);
            if (position.line() == line) {
                columns.add(position.column());
            }
        }
        return columns;
    }

    /** The diagnostics on {@code line}. */
    public List<Marker> diagnosticsOnLine(int line) {
        List<Marker> result = new ArrayList<>();
        for (Marker marker : diagnostics) {
            if (marker.line() == line) {
                result.add(marker);
            }
        }
        return result;
    }

    public List<Marker> diagnostics() {
        return diagnostics;
    }

    /** Moves the caret to the first error. Returns whether there was an error to focus. */
    public boolean focusFirstError() {
        java.util.Optional<Marker> first = diagnostics.stream()
                .filter(Marker::error).findFirst();
        first.ifPresent(marker -> moveCaret(new TextPosition(marker.line(), marker.column()), false));
        return first.isPresent();
    }

    /**
     * The spans of the whole buffer, computed lazily and only once per change, with the locked words decorated
     * into them.
     */
    public List<Highlighter.StyledSpan> highlight() {
        List<Highlighter.StyledSpan> cached = spans;
        if (cached == null) {
            String text = buffer.text();
            List<Highlighter.StyledSpan> old = rawSpans;
            // With earlier spans at hand, only the window between the unchanged prefix and suffix is re-highlighted.
            List<Highlighter.StyledSpan> raw = old == null ? Highlighter.highlight(text)
                    : Highlighter.rehighlight(old, text, unchangedPrefix, highlightedLength - unchangedPrefix - unchangedSuffix,
                    text.length() - unchangedPrefix - unchangedSuffix);
            rawSpans = raw;
            highlightedLength = text.length();
            unchangedPrefix = text.length();
            unchangedSuffix = text.length();
            cached = locked.decorate(raw, text);
            spans = cached;
        }
        return cached;
    }

    /** Moves the caret to {@code position}, extending the selection when asked. */
    public void moveCaret(TextPosition position, boolean extend) {
        moveTo(buffer.offsetOf(position), extend);
        preferredColumn = -1;
    }

    public void type(char c) {
        // With extra carets, the character is typed at every caret.
        if (hasExtraCarets()) {
            editAtCarets(0, 0, String.valueOf(c));
            return;
        }
        String before = lineBeforeSelection();
        // Completion is triggered by the start of a word, a member access ({@code .} or {@code ->}), or the opening
        // of an include's argument.
        boolean wordStart = isIdentifierPart(c) && !Character.isDigit(c)
                && (before.isEmpty() || !isIdentifierPart(before.charAt(before.length() - 1)));
        boolean trigger = wordStart || c == '.' || (c == '>' && before.endsWith("-"))
                || (c == '<' || c == '"') && INCLUDE_HEAD.matcher(before).matches();

        // A brace typed on a line holding only indentation steps back one indent step.
        if (c == '}' && selection().isEmpty() && before.isBlank() && before.endsWith(TAB)) {
            replaceRange(caret - TAB.length(), caret, "}");
        } else {
            insert(String.valueOf(c));
        }
        if (trigger || (completion.isPresent() && isIdentifierPart(c))) {
            refreshCompletion(false);
        } else {
            completion = Optional.empty();
        }
        // An opening parenthesis or a comma asks for the call's signature; a closing parenthesis stops asking.
        if (c == '(' || c == ',') {
            signatureWanted = true;
            // A call opened with no signature help available is remembered for this revision.
            if (c == '(' && signature().isEmpty() && opensCall(before)) {
                missingRevision = revision;
            }
        } else if (c == ')') {
            signatureWanted = false;
            missingRevision = -1;
        }
    }

    /**
     * The offsets bracket matching must step over: the comment, string and character spans already computed for
     * highlighting. Recomputed once per edit.
     */
    BitSet bracketSkips() {
        BitSet cached = bracketSkips;
        if (cached == null || bracketSkipsEdit != editCount) {
            cached = new BitSet(buffer.length());
            for (Highlighter.StyledSpan span : highlight()) {
                switch (span.style()) {
                    case COMMENT, STRING, CHARACTER -> cached.set(span.start(), span.end());
                    default -> { }
                }
            }
            bracketSkips = cached;
            bracketSkipsEdit = editCount;
        }
        return cached;
    }

    /** Whether this character can be part of an identifier. */
    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** The text of the line before the selection start. */
    private String lineBeforeSelection() {
        TextPosition at = buffer.positionAt(Math.min(caret, anchor));
        return buffer.line(at.line()).substring(0, at.column());
    }

    public void newline() {
        int start = Math.min(caret, anchor);
        int end = Math.max(caret, anchor);
        TextPosition at = buffer.positionAt(start);
        String before = buffer.line(at.line()).substring(0, at.column());
        String indent = before.substring(0, before.length() - before.stripLeading().length());
        // A line whose text before the caret ends with an opening brace opens a block.
        boolean opens = before.stripTrailing().endsWith("{");
        String inner = opens ? indent + TAB : indent;
        // A closing brace right after the selection is pushed down to the opening line's indent.
        if (opens && end < buffer.length() && buffer.text().charAt(end) == '}') {
            replaceRange(start, end, "\n" + inner + "\n" + indent);
            caret = start + 1 + inner.length();
            anchor = caret;
        } else {
            replaceRange(start, end, "\n" + inner);
        }
    }

    /** The selection's text, or the caret's whole line when nothing is selected. */
    public String copy() {
        return selection().map(s -> buffer.text().substring(s.start(), s.end()))
                .orElseGet(() -> buffer.line(caret().line()) + "\n");
    }

    /** Removes the selection, or the caret's whole line when nothing is selected. */
    public void cut() {
        if (selection().isEmpty()) {
            int line = caret().line();
            int end = line + 1 < buffer.lineCount() ? buffer.lineStart(line + 1) : buffer.lineEnd(line);
            replaceRange(buffer.lineStart(line), end, "");
        } else {
            replaceSelection("");
        }
    }

    /**
     * Normalises the text through {@link TextImport}, then pastes it over the selection. Returns why the paste was
     * refused, if it was.
     */
    public Optional<TextImport.Refused> paste(String text) {
        TextImport.Result imported = TextImport.normalise(text);
        return switch (imported) {
            case TextImport.Refused refused -> Optional.of(refused);
            case TextImport.Text ok -> {
                int selected = selection().map(s -> s.end() - s.start()).orElse(0);
                // Past the ceiling the paste is refused outright rather than cut.
                if (buffer.length() - selected + ok.text().length() > 32767) {
                    yield Optional.of(TextImport.Refused.tooLarge());
                }
                replaceSelection(ok.text());
                yield Optional.empty();
            }
            default -> throw new IllegalStateException(imported.getClass().getName());
        };
    }

    /** Indents every non-empty touched line. */
    public void indent() {
        transformLines(lines -> lines.stream().map(l -> l.isEmpty() ? l : TAB + l).toList());
    }

    /** Removes one {@link #TAB} of indentation where present. */
    public void unindent() {
        transformLines(lines -> lines.stream().map(EditorModel::unindentLine).toList());
    }

    private static String unindentLine(String line) {
        int spaces = 0;
        while (spaces < TAB.length() && spaces < line.length() && line.charAt(spaces) == ' ') {
            spaces++;
        }
        return line.substring(spaces);
    }

    /** Comments the touched lines — unless every non-blank line is already commented, in which case it uncomments. */
    public void toggleComment() {
        transformLines(lines -> {
            List<String> filled = lines.stream().filter(l -> !l.isBlank()).toList();
            if (filled.isEmpty()) {
                return lines;
            }
            boolean commented = filled.stream().allMatch(l -> l.stripLeading().startsWith("//"));
            int common = filled.stream().mapToInt(l -> l.length() - l.stripLeading().length())
                    .min().orElse(0);
            List<String> out = new ArrayList<>();
            for (String line : lines) {
                if (line.isBlank()) {
                    out.add(line);
                } else if (commented) {
                    int at = line.indexOf("//");
                    int len = line.startsWith("// ", at) ? 3 : 2;
                    out.add(line.substring(0, at) + line.substring(at + len));
                } else {
                    out.add(line.substring(0, common) + "// " + line.substring(common));
                }
            }
            return out;
        });
    }

    /** Copies the touched lines as a block below, leaving the caret on the copy. */
    public void duplicateLines() {
        int[] touched = touchedLines();
        unfoldLines(touched[0], touched[1]);
        int blockEnd = buffer.lineEnd(touched[1]);
        String block = buffer.text().substring(buffer.lineStart(touched[0]), blockEnd);
        int shift = block.length() + 1;
        int newCaret = caret + shift;
        int newAnchor = anchor + shift;
        replaceRange(blockEnd, blockEnd, "\n" + block);
        caret = Numbers.clamp(newCaret, 0, buffer.length());
        anchor = Numbers.clamp(newAnchor, 0, buffer.length());
        revealCaret();
    }

    /** Swaps the touched lines with the one above ({@code delta < 0}) or below, the selection moving with the block. */
    public void moveLines(int delta) {
        int[] touched = touchedLines();
        int neighbour = delta < 0 ? touched[0] - 1 : touched[1] + 1;
        if (neighbour < 0 || neighbour >= buffer.lineCount()) {
            return;
        }
        // The neighbour may be hidden while a block moves over it; the block must land on visible lines.
        unfoldLines(Math.min(neighbour, touched[0]), Math.max(neighbour, touched[1]));
        String text = buffer.text();
        String block = text.substring(buffer.lineStart(touched[0]), buffer.lineEnd(touched[1]));
        String other = buffer.line(neighbour);
        int shift = (other.length() + 1) * Integer.signum(delta);
        int newCaret = caret + shift;
        int newAnchor = anchor + shift;
        if (delta < 0) {
            replaceRange(buffer.lineStart(neighbour), buffer.lineEnd(touched[1]), block + "\n" + other);
        } else {
            replaceRange(buffer.lineStart(touched[0]), buffer.lineEnd(neighbour), other + "\n" + block);
        }
        caret = Numbers.clamp(newCaret, 0, buffer.length());
        anchor = Numbers.clamp(newAnchor, 0, buffer.length());
        revealCaret();
    }

    /**
     * The offset of the bracket that pairs with the one the caret touches: the one just after the caret wins, then
     * the one before it. The scan honours nesting of the same pair. A bracket inside a string, character or comment
     * is ignored.
     */
    public OptionalInt matchingBracket() {
        String text = buffer.text();
        BitSet skipped = bracketSkips();
        int at = -1;
        for (int candidate : new int[] {caret, caret - 1}) {
            if (candidate >= 0 && candidate < text.length() && !skipped.get(candidate)
                    && BRACKETS.indexOf(text.charAt(candidate)) >= 0) {
                at = candidate;
                break;
            }
        }
        if (at < 0) {
            return OptionalInt.empty();
        }
        char bracket = text.charAt(at);
        int kind = BRACKETS.indexOf(bracket);
        int step = kind < 3 ? 1 : -1;
        char partner = BRACKETS.charAt(kind + 3 * step);
        int depth = 0;
        for (int i = at; i >= 0 && i < text.length(); i += step) {
            if (skipped.get(i)) {
                continue;
            }
            char c = text.charAt(i);
            if (c == bracket) {
                depth++;
            } else if (c == partner && --depth == 0) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /** Every occurrence of {@code query} in the text, by offset. */
    public List<Selection> find(String query) {
        lastQuery = query;
        List<Selection> matches = new ArrayList<>();
        if (query.isEmpty()) {
            return matches;
        }
        String text = buffer.text();
        for (int i = text.indexOf(query); i >= 0; i = text.indexOf(query, i + query.length())) {
            matches.add(new Selection(i, i + query.length()));
        }
        return matches;
    }

    /** The number of occurrences of the last query. */
    public int matchCount() {
        return find(lastQuery).size();
    }

    /** Selects the next occurrence of the last query after the caret, wrapping. */
    public void findNext() {
        List<Selection> matches = find(lastQuery);
        if (matches.isEmpty()) {
            return;
        }
        int from = selection().isPresent() ? Math.min(caret, anchor) + 1 : caret;
        Selection next = matches.stream().filter(m -> m.start() >= from).findFirst().orElse(matches.get(0));
        anchor = next.start();
        caret = next.end();
        collapseCarets();
        revision++;
        revealCaret();
        history.breakGroup();
    }

    /** Replaces the current occurrence, or every occurrence when {@code all}. Returns the count replaced. */
    public int replace(String query, String replacement, boolean all) {
        List<Selection> matches = find(query);
        if (matches.isEmpty()) {
            return 0;
        }
        if (!all) {
            if (selection().filter(matches::contains).isEmpty()) {
                findNext();
            }
            Selection target = selection().orElseThrow();
            replaceRange(target.start(), target.end(), replacement);
            findNext();
            return 1;
        }
        int first = matches.get(0).start();
        int last = matches.get(matches.size() - 1).end();
        String region = buffer.text().substring(first, last).replace(query, replacement);
        replaceRange(first, last, region);
        return matches.size();
    }

    /**
     * Asks the provider where the symbol under {@code at} is defined and, when the location is in this file, moves
     * the caret there. The location always comes back.
     */
    public Optional<Location> goToDefinition(TextPosition at) {
        Optional<Location> location = completions.definition(buffer.text(), new Position(at.line(), at.column()));
        location.filter(found -> path.isEmpty() || found.path().equals(path))
                .ifPresent(found -> moveCaret(toText(found.range().start()), false));
        return location;
    }

    /** Inserts text at the caret, replacing the selection. */
    public void insert(String text) {
        replaceSelection(text);
    }

    /**
     * Applies text edits as one undoable edit and leaves the caret at {@code focus}. Ranges are converted against
     * the pre-edit buffer. Reports why it stopped, if it did: past the size ceiling nothing is applied.
     */
    public Optional<TextImport.Refused> apply(List<TextEdit> edits, int focus) {
        String text = buffer.text();
        LineMap map = LineMap.of(text);
        List<EditHistory.Region> regions = new ArrayList<>();
        int length = text.length();
        for (TextEdit edit : edits) {
            int start = Positions.toOffset(map, text, edit.range().start());
            int end = Positions.toOffset(map, text, edit.range().end());
            if (start >= end && edit.newText().isEmpty()) {
                continue;
            }
            regions.add(new EditHistory.Region(start, text.substring(start, end), edit.newText()));
            length += edit.newText().length() - (end - start);
        }
        if (length > 32767) {
            return Optional.of(TextImport.Refused.tooLarge());
        }
        if (regions.isEmpty()) {
            return Optional.empty();
        }
        // Regions in offset order; at the same offset, pure insertions come before removals.
        regions.sort(Comparator.comparingInt(EditHistory.Region::offset)
                .thenComparing(r -> !r.removed().isEmpty()));
        EditHistory.Edit edit = new EditHistory.Edit(regions);
        completion = Optional.empty();
        stops.clear();
        collapseCarets();
        history.breakGroup();
        applyEdit(edit);
        history.record(edit);
        history.breakGroup();
        caret = Math.max(0, Math.min(focus, buffer.length()));
        anchor = caret;
        revision++;
        revealCaret();
        return Optional.empty();
    }

    /**
     * Applies one key command. {@code shift} extends the selection for motion keys. Completion keys are intercepted
     * while the popup is open; inside a snippet, Tab steps through its tab stops.
     */
    public void apply(KeyCommand command, boolean shift) {
        if (completion.isPresent() && applyToCompletion(command)) {
            return;
        }
        // Inside a snippet, Tab steps forward through the stops and unindent steps back.
        if (!stops.isEmpty() && (command == KeyCommand.TAB || command == KeyCommand.UNINDENT)) {
            stepStop(command == KeyCommand.TAB ? 1 : -1);
            return;
        }
        if (command == KeyCommand.ADD_CARET_UP || command == KeyCommand.ADD_CARET_DOWN) {
            addCaret(command == KeyCommand.ADD_CARET_UP ? -1 : 1);
            return;
        }
        // With extra carets, the fanned-out commands apply at every caret; anything else collapses them first.
        if (hasExtraCarets()) {
            boolean edit = command == KeyCommand.BACKSPACE || command == KeyCommand.DELETE;
            if (MULTI.contains(command) && (edit || !shift)) {
                applyToCarets(command);
                preferredColumn = -1;
                return;
            }
            collapseCarets();
        }
        switch (command) {
            case LEFT -> moveTo(selection().filter(s -> !shift).map(Selection::start).orElse(Math.max(0, caret - 1)), shift);
            case RIGHT -> moveTo(selection().filter(s -> !shift).map(Selection::end)
                            .orElse(Math.min(buffer.length(), caret + 1)), shift);
            case UP -> moveVertically(-1, shift);
            case DOWN -> moveVertically(1, shift);
            case HOME -> moveTo(buffer.lineStart(caret().line()), shift);
            case END -> moveTo(buffer.lineEnd(caret().line()), shift);
            case BACKSPACE -> {
                if (selection().isEmpty() && caret > 0) {
                    anchor = caret - 1;
                }
                replaceSelection("");
            }
            case DELETE -> {
                if (selection().isEmpty() && caret < buffer.length()) {
                    anchor = caret + 1;
                }
                replaceSelection("");
            }
            case ENTER -> newline();
            case TAB -> {
                int[] touched = touchedLines();
                if (touched[0] < touched[1]) {
                    indent();
                } else {
                    replaceSelection(TAB);
                }
            }
            case UNINDENT -> unindent();
            case COMMENT -> toggleComment();
            case DUPLICATE -> duplicateLines();
            case MOVE_UP -> moveLines(-1);
            case MOVE_DOWN -> moveLines(1);
            case CUT -> cut();
            case UNDO -> history.undo().ifPresent(edit -> applyHistory(edit.inverse()));
            case REDO -> history.redo().ifPresent(this::applyHistory);
            case SELECT_ALL -> {
                anchor = 0;
                caret = buffer.length();
            }
            case COMPLETE -> refreshCompletion(true);
            case ESCAPE -> {
                // With the popup closed, Escape collapses the selection and ends the snippet and the signature help.
                anchor = caret;
                stops.clear();
                signatureWanted = false;
                missingRevision = -1;
            }
            case FOLD -> toggleFoldAtCaret();
            case FOLD_ALL -> foldAll(!allFolded());
            // The remaining commands carry no caret motion or edit here.
            default -> { }
        }
        if (command != KeyCommand.UP && command != KeyCommand.DOWN) {
            preferredColumn = -1;
        }
        // After a backspace or delete the completion prefix changed, so the popup is refreshed.
        if (completion.isPresent() && (command == KeyCommand.BACKSPACE || command == KeyCommand.DELETE)) {
            refreshCompletion(false);
        }
    }

    /**
     * Routes a command through the open completion popup; returns whether it was consumed. Motion and editing
     * commands close the popup and fall through so they still act on the text.
     */
    private boolean applyToCompletion(KeyCommand command) {
        Completion open = completion.orElseThrow();
        int size = open.list().items().size();
        switch (command) {
            case LEFT, RIGHT, HOME, END, UNINDENT, COMMENT, DUPLICATE, MOVE_UP, MOVE_DOWN, CUT, COPY, PASTE, FIND,
                    REPLACE, UNDO, REDO, SELECT_ALL, FOLD, FOLD_ALL, ADD_CARET_UP, ADD_CARET_DOWN -> {
                completion = Optional.empty();
                return false;
            }
            case UP -> completion = Optional.of(new Completion(open.list(), (open.selected() + size - 1) % size));
            case DOWN -> completion = Optional.of(new Completion(open.list(), (open.selected() + 1) % size));
            case BACKSPACE, DELETE -> {                     // narrows the prefix; the popup refreshes afterwards
                return false;
            }
            case ENTER, TAB -> acceptCompletion(open);
            case COMPLETE -> refreshCompletion(true);
            case ESCAPE -> completion = Optional.empty();   // closes the popup and consumes the key
            default -> { }
        }
        return true;
    }

    /**
     * Accepts a completion item over the list's replace range: a snippet, or a call to a library function, is
     * expanded with tab stops; anything else is inserted as plain text.
     */
    private void acceptCompletion(Completion open) {
        completion = Optional.empty();
        CompletionItem item = open.selectedItem();
        // A locked summary never writes the buffer; it runs the hook instead.
        if (item.isLockedSummary()) {
            onLockedSummary.run();
            return;
        }
        Range range = open.list().replaceRange();
        anchor = buffer.offsetOf(toText(range.start()));
        caret = buffer.offsetOf(toText(range.end()));
        String text = buffer.text();
        // A library function with a signature, not already followed by a parenthesis, is inserted as a call.
        boolean call = item.kind() == CompletionKind.LIBRARY_FUNCTION && item.detail().contains("(")
                && (caret >= text.length() || text.charAt(caret) != '(');
        if (call || item.insertTextFormat() == InsertTextFormat.SNIPPET) {
            expandAtSelection(call ? callSnippet(item.label(), item.detail(), false) : item.insertText(),
                    indentOf(buffer.line(range.start().line())));
            return;
        }
        replaceSelection(item.insertText());
    }

    /**
     * The snippet for a call to {@code name} with header {@code signature}: one tab stop per parameter, named after
     * it, then a final stop after the call. {@code statement} adds the terminating {@code ;}.
     */
    public static String callSnippet(String name, String signature, boolean statement) {
        StringJoiner call = new StringJoiner(", ", name + "(", statement ? ");$0" : ")$0");
        int stops = 0;
        for (String parameter : new LibraryFunction(name, "", signature, "").parameters()) {
            if (parameter.equals("...")) {
                continue;
            }
            String head = parameter.replaceFirst("", "").strip();
            stops++;
            String stop = "${" + stops + ":" + head.substring(head.lastIndexOf(' ') + 1).replace("*", "") + "}";
            call.add(head.matches("(.*\\W)?char\\W*\\*.*") ? "\"" + stop + "\"" : stop);
        }
        return stops == 0 ? name + (statement ? "();" : "()") : call.toString();
    }

    /**
     * Expands {@code snippet} against the line the selection starts on and inserts it over the selection. Returns
     * why the insertion was refused, if it was.
     */
    public Optional<TextImport.Refused> insertSnippet(String snippet) {
        return expandIfRoom(snippet, indentOf(buffer.line(buffer.positionAt(Math.min(caret, anchor)).line())));
    }

    /**
     * Inserts a statement snippet after the line the caret's region ends on, stepping back over a line holding only a
     * closing brace. When that line is a {@code return}, the snippet goes before it instead. Returns why the insertion
     * was refused, if it was.
     */
    public Optional<TextImport.Refused> insertStatement(String snippet) {
        int line = caret().line();
        // Off any foldable region, the statement goes at the end of the last region.
        if (folds.regionAt(line).isEmpty()) {
            line = folds.lastRegionEnd().orElse(line);
        }
        if (line > 0 && buffer.line(line).strip().equals("}")) {
            line--;
        }
        String text = buffer.line(line);
        String indent = indentOf(text);
        if (text.strip().matches("return\\b.*")) {
            moveTo(buffer.lineStart(line) + indent.length(), false);
            return expandIfRoom((snippet.contains("$0") ? snippet : snippet + "$0") + "\n", indent);
        }
        moveTo(buffer.lineEnd(line), false);
        if (text.isBlank()) {
            return expandIfRoom(snippet, indent);
        }
        return expandIfRoom("\n" + snippet,
                text.stripTrailing().endsWith("{") ? indent + TAB : indent);
    }

    /**
     * Inserts top-level code as one undoable edit. Include lines not already present are placed after the last
     * {@code #include} before the target (or at the top when there is none); the definitions go above the
     * declaration holding the caret's region, or with the includes when the caret is in no region. The caret lands
     * on the last name {@link #DEFINED_NAME} finds in the definitions. Returns why the insertion was refused, if it
     * was.
     */
    public Optional<TextImport.Refused> insertTopLevel(String code) {
        String text = buffer.text();
        Set<String> present = new HashSet<>();
        for (int line = 0; line < buffer.lineCount(); line++) {
            present.add(buffer.line(line).replaceAll("\\s+", ""));
        }
        StringJoiner missing = new StringJoiner("\n", "", "\n").setEmptyValue("");
        StringBuilder body = new StringBuilder();
        for (String line : code.strip().split("\n", -1)) {
            if (!INCLUDE_LINE.matcher(line).matches()) {
                body.append(line.stripTrailing()).append('\n');
            } else if (present.add(line.replaceAll("\\s+", ""))) {
                missing.add(line.strip());
            }
        }
        String definitions = body.toString().strip();

        // The target is the start of the declaration holding the caret's region, or -1 when there is no region.
        int target;
        for (target = folds.regionAt(caret().line()).orElse(-1);
                target > 0 && !endsDeclaration(buffer.line(target - 1).strip());
                target--) {
            // step back to the start of the declaration
        }

        int lastInclude = -1;
        for (int line = 0; line < (target < 0 ? buffer.lineCount() : target); line++) {
            if (INCLUDE_LINE.matcher(buffer.line(line)).matches()) {
                lastInclude = line;
            }
        }
        int includesAt = lastInclude < 0 ? 0
                : lastInclude + 1 < buffer.lineCount() ? buffer.lineStart(lastInclude + 1) : text.length();
        String includes = missing.toString();
        if (!includes.isEmpty() && includesAt > 0 && text.charAt(includesAt - 1) != '\n') {
            includes = "\n" + includes;                      // the last include is the final line, without a line break
        }
        if (!includes.isEmpty() && lastInclude < 0 && !buffer.line(0).isBlank()) {
            includes = includes + "\n";                      // prepended above code on the first line
        }
        int definitionsAt = target < 0 ? includesAt : buffer.lineStart(target);
        String before = text.substring(0, definitionsAt) + (definitionsAt == includesAt ? includes : "");
        String lead = before.isEmpty() || before.endsWith("\n\n") ? ""
                : before.endsWith("\n") ? "\n" : "\n\n";    // the line breaks already standing decide the blanks
        boolean textFollows = definitionsAt < text.length()
                && !buffer.line(buffer.positionAt(definitionsAt).line()).isBlank();
        String inserted = definitions.isEmpty() ? "" : lead + definitions + (textFollows ? "\n\n" : "\n");
        if (text.length() + includes.length() + inserted.length() > 32767) {
            return Optional.of(TextImport.Refused.tooLarge());
        }

        List<EditHistory.Region> regions = new ArrayList<>();
        if (!includes.isEmpty()) {
            regions.add(new EditHistory.Region(includesAt, "", includes));
        }
        if (!inserted.isEmpty()) {
            regions.add(new EditHistory.Region(definitionsAt, "", inserted));
        }
        if (regions.isEmpty()) {
            return Optional.empty();            // every include already present and the definitions blank
        }
        completion = Optional.empty();
        stops.clear();
        collapseCarets();
        EditHistory.Edit edit = new EditHistory.Edit(regions);
        applyEdit(edit);
        history.record(edit);
        int start = definitionsAt + includes.length() + lead.length();
        Matcher name = DEFINED_NAME.matcher(definitions);
        int at = -1;
        while (name.find()) {
            at = name.start(1);                             // the last match wins
        }
        moveTo(at >= 0 ? start + at : start, false);
        return Optional.empty();
    }

    /** Whether a line ends a declaration, so the line after it starts a new one. */
    private static boolean endsDeclaration(String line) {
        return line.isEmpty() || line.startsWith("#")
                || line.endsWith(";") || line.endsWith("}") || line.endsWith("{");
    }

    /** The leading whitespace of {@code line}. */
    private static String indentOf(String line) {
        return line.substring(0, line.length() - line.stripLeading().length());
    }

    /**
     * Expands {@code snippet} and inserts it over the selection, unless the result would exceed the size ceiling.
     */
    private Optional<TextImport.Refused> expandIfRoom(String snippet, String indent) {
        List<int[]> expanded = new ArrayList<>();
        String text = expandSnippet(snippet, indent, expanded);
        if (buffer.length() - Math.abs(caret - anchor) + text.length() > 32767) {
            return Optional.of(TextImport.Refused.tooLarge());
        }
        completion = Optional.empty();
        insertExpanded(text, expanded);
        return Optional.empty();
    }

    /** Expands {@code snippet} and inserts it over the selection, without a size check. */
    private void expandAtSelection(String snippet, String indent) {
        List<int[]> expanded = new ArrayList<>();
        insertExpanded(expandSnippet(snippet, indent, expanded), expanded);
    }

    /** Inserts expanded text over the selection and selects its first tab stop. */
    private void insertExpanded(String text, List<int[]> expanded) {
        int base = Math.min(anchor, caret);
        replaceSelection(text);
        stops.clear();
        for (int[] relative : expanded) {
            stops.add(new int[]{base + relative[0], base + relative[1]});
        }
        stop = -1;
        stepStop(1);
        // Signature help follows the inserted snippet.
        signatureWanted = true;
    }

    /**
     * Expands the tab-stop placeholders of {@code snippet}, indenting every following line by {@code indent}.
     *
     * @param stops receives every stop's offsets, relative to the start of the returned text
     */
    static String expandSnippet(String snippet, String indent, List<int[]> stops) {
        StringBuilder out = new StringBuilder();
        TreeMap<Integer, int[]> byNumber = new TreeMap<>();
        var matcher = TAB_STOP.matcher(snippet);
        int from = 0;
        while (matcher.find()) {
            appendLiteral(out, snippet.substring(from, matcher.start()), indent);
            String placeholder = matcher.group(2);              // the placeholder text, if any
            int number = Integer.parseInt(placeholder != null ? matcher.group(1) : matcher.group(3));
            int start = out.length();
            if (placeholder != null) {
                out.append(placeholder);                        // left as the stop's selection
            }
            byNumber.putIfAbsent(number, new int[]{start, out.length()});
            from = matcher.end();
        }
        appendLiteral(out, snippet.substring(from), indent);
        // The numbered stops in order, then stop 0 last.
        byNumber.forEach((number, stop) -> { if (number != 0) { stops.add(stop); } });
        if (byNumber.containsKey(0)) {
            stops.add(byNumber.get(0));
        }
        return out.toString();
    }

    private static void appendLiteral(StringBuilder out, String text, String indent) {
        out.append(text.replace("\t", TAB).replace("\n", "\n" + indent));
    }

    /** Selects tab stop {@code delta} away from the current one, and drops the snippet once past the last. */
    private void stepStop(int delta) {
        stop = Math.max(0, stop + delta);
        if (stop >= stops.size()) {
            stops.clear();
            return;
        }
        anchor = stops.get(stop)[0];
        caret = stops.get(stop)[1];
        revision++;
        history.breakGroup();
    }

    /** Keeps pending stops truthful across an edit; gives up on the snippet whenever the arithmetic would lie. */
    private void shiftStops(EditHistory.Region edit) {
        int from = edit.offset();
        int to = from + edit.removed().length();
        int delta = edit.inserted().length() - edit.removed().length();
        int first = stops.stream().mapToInt(s -> s[0]).min().getAsInt();
        int last = stops.stream().mapToInt(s -> s[1]).max().getAsInt();
        // An edit outside the stops' span drops the snippet.
        if (from < first || to > last) {
            stops.clear();
            return;
        }
        for (int[] s : stops) {
            if (s[0] <= from && to <= s[1]) {               // the stop the edit is typing in
                s[1] += delta;
            } else if (s[0] >= to) {                        // every later stop slides with the text
                s[0] += delta;
                s[1] += delta;
            } else if (s[1] > from) {                       // or the snippet ends here
                stops.clear();
                return;
            }
        }
    }

    /** Whether every foldable visible line is already folded. */
    private boolean allFolded() {
        for (int line : folds.visibleLines(buffer.lineCount())) {
            if (folds.isFoldable(line) && !folds.isFolded(line)) {
                return false;
            }
        }
        return true;
    }

    private void refreshCompletion(boolean explicit) {
        TextPosition at = caret();
        CompletionList list = completions.complete(buffer.text(), new Position(at.line(), at.column()));
        boolean empty = explicit ? list.isEmpty() : list.labels().isEmpty();
        completion = empty ? Optional.empty() : Optional.of(new Completion(list, 0));
    }

    private static TextPosition toText(Position position) {
        return new TextPosition(position.line(), position.character());
    }

    private void moveVertically(int delta, boolean shift) {
        TextPosition at = caret();
        if (preferredColumn < 0) {
            preferredColumn = at.column();
        }
        int line = folds.step(at.line(), delta, buffer.lineCount());
        moveTo(buffer.offsetOf(new TextPosition(line, preferredColumn)), shift);
    }

    private void moveTo(int offset, boolean extend) {
        caret = Numbers.clamp(offset, 0, buffer.length());
        if (!extend) {
            anchor = caret;
        }
        collapseCarets();
        revision++;
        revealCaret();
        // A caret move ends the current undo group.
        history.breakGroup();
    }

    /**
     * The first and last line the selection touches, where a selection that ends at a line start does not include
     * that line.
     */
    private int[] touchedLines() {
        int start = Math.min(caret, anchor);
        int end = Math.max(caret, anchor);
        int first = buffer.positionAt(start).line();
        int last = buffer.positionAt(end).line();
        if (last > first && buffer.lineStart(last) == end) {
            last--;
        }
        return new int[]{first, last};
    }

    private void transformLines(UnaryOperator<List<String>> transform) {
        int[] touched = touchedLines();
        int blockStart = buffer.lineStart(touched[0]);
        int blockEnd = buffer.lineEnd(touched[1]);
        List<String> before = new ArrayList<>();
        for (int line = touched[0]; line <= touched[1]; line++) {
            before.add(buffer.line(line));
        }
        List<String> after = transform.apply(before);
        String replacement = String.join("\n", after);
        if (replacement.equals(buffer.text().substring(blockStart, blockEnd))) {
            return;
        }
        int newCaret = mapOffset(caret, touched[0], blockStart, blockEnd, before, after);
        int newAnchor = mapOffset(anchor, touched[0], blockStart, blockEnd, before, after);
        replaceRange(blockStart, blockEnd, replacement);
        caret = newCaret;
        anchor = newAnchor;
    }

    /** Where an offset lands after its lines were transformed: line-relative, column clamped to the new line. */
    private int mapOffset(int offset, int firstLine, int blockStart, int blockEnd, List<String> before,
                          List<String> after) {
        if (offset > blockEnd) {
            return offset + String.join("\n", after).length() - (blockEnd - blockStart);
        }
        TextPosition at = buffer.positionAt(offset);
        int index = at.line() - firstLine;
        int mapped = blockStart;
        for (int i = 0; i < index; i++) {
            mapped += after.get(i).length() + 1;
        }
        int delta = after.get(index).length() - before.get(index).length();
        return mapped + Numbers.clamp(at.column() + delta, 0, after.get(index).length());
    }

    /**
     * Replaces the range between {@code start} and {@code end} with {@code text} as one recorded edit, leaving the
     * caret just past the inserted text.
     */
    void replaceRange(int start, int end, String text) {
        anchor = start;
        caret = end;
        replaceSelection(text);
    }

    private void replaceSelection(String text) {
        // Editing at the selection drops the extra carets.
        collapseCarets();
        int start = Math.min(caret, anchor);
        int end = Math.max(caret, anchor);
        String removed = buffer.text().substring(start, end);
        if (removed.isEmpty() && text.isEmpty()) {
            return;
        }
        EditHistory.Edit edit = new EditHistory.Edit(start, removed, text);
        applyEdit(edit);
        history.record(edit);
    }

    private void applyHistory(EditHistory.Edit edit) {
        completion = Optional.empty();
        stops.clear();
        collapseCarets();
        applyEdit(edit);
    }

    /** Every caret, primary included, in offset order. */
    private List<Integer> allCarets() {
        List<Integer> all = new ArrayList<>(extraCarets);
        all.add(caret);
        Collections.sort(all);
        return all;
    }

    /** Drops the extra carets, leaving a single caret. */
    private void collapseCarets() {
        if (!extraCarets.isEmpty()) {
            extraCarets.clear();
            revision++;
        }
    }

    /**
     * Stamps a caret one line above the topmost caret ({@code delta < 0}) or below the bottom one, at the preferred
     * column. Nothing is stamped when there is no line beyond, or when the offset already holds a caret.
     */
    private void addCaret(int delta) {
        anchor = caret;
        stops.clear();
        if (preferredColumn < 0) {
            preferredColumn = caret().column();
        }
        List<Integer> all = allCarets();
        int line = buffer.positionAt(all.get(delta < 0 ? 0 : all.size() - 1)).line();
        int target = folds.step(line, delta, buffer.lineCount());
        if (target == line) {
            return;
        }
        int offset = buffer.offsetOf(new TextPosition(target, preferredColumn));
        if (offset != caret && !extraCarets.contains(offset)) {
            extraCarets.add(offset);
            Collections.sort(extraCarets);
        }
        revision++;
    }

    /**
     * Applies a caret command at every caret: backspace and delete as one {@link EditHistory.Edit}, so one Undo takes
     * the whole fan-out back; motion commands move each caret.
     */
    private void applyToCarets(KeyCommand command) {
        switch (command) {
            case BACKSPACE -> editAtCarets(1, 0, "");
            case DELETE -> editAtCarets(0, 1, "");
            default -> {                                   // LEFT, RIGHT, HOME, END: replay the command at every caret
                List<Integer> all = allCarets();
                List<Integer> moved = new ArrayList<>();
                for (int offset : all) {
                    int line = buffer.positionAt(offset).line();
                    moved.add(switch (command) {
                        case LEFT -> Math.max(0, offset - 1);
                        case RIGHT -> Math.min(buffer.length(), offset + 1);
                        case HOME -> buffer.lineStart(line);
                        default -> buffer.lineEnd(line);   // END
                    });
                }
                setCarets(moved.get(all.indexOf(caret)), moved);
                history.breakGroup();
            }
        }
    }

    /**
     * Removes {@code before} characters before and {@code after} characters after every caret, inserting
     * {@code text} at each, as one edit. A caret too near an end of the text removes nothing. The primary caret
     * stays the primary.
     */
    private void editAtCarets(int before, int after, String text) {
        List<Integer> all = allCarets();
        String old = buffer.text();
        List<EditHistory.Region> regions = new ArrayList<>();
        List<Integer> moved = new ArrayList<>();
        int shift = 0;                                      // what the earlier carets' edits did to the length
        for (int at : all) {
            boolean edge = at - before < 0 || at + after > old.length();
            int start = edge ? at : at - before;
            int removed = edge ? 0 : before + after;
            if (removed > 0 || !text.isEmpty()) {
                regions.add(new EditHistory.Region(start, old.substring(start, start + removed), text));
            }
            moved.add(start + shift + text.length());
            shift += text.length() - removed;
        }
        if (regions.isEmpty()) {
            return;
        }
        EditHistory.Edit edit = new EditHistory.Edit(regions);
        int primary = all.indexOf(caret);
        applyEdit(edit);
        history.record(edit);
        setCarets(moved.get(primary), moved);
    }

    /** Replaces the whole caret set, revealing every caret's line. */
    private void setCarets(int primary, List<Integer> carets) {
        caret = primary;
        anchor = caret;
        extraCarets.clear();
        for (int offset : carets) {
            if (offset != caret && !extraCarets.contains(offset)) {
                extraCarets.add(offset);
            }
        }
        Collections.sort(extraCarets);
        for (int offset : extraCarets) {
            folds.hiddenBy(buffer.positionAt(offset).line()).ifPresent(folds::unfold);
        }
        revision++;
        revealCaret();
    }

    /**
     * Applies an edit's regions from the last one to the first, so every earlier offset still holds, shifting the
     * fold state of lines whose line breaks changed.
     */
    private void applyEdit(EditHistory.Edit edit) {
        List<EditHistory.Region> regions = edit.regions();
        for (int i = regions.size() - 1; i >= 0; i--) {
            EditHistory.Region region = regions.get(i);
            int line = buffer.positionAt(region.offset()).line();
            applyText(region);
            int removed = lineBreaks(region.removed());
            int inserted = lineBreaks(region.inserted());
            if (removed != inserted) {
                folds.shift(line, removed, inserted);
            }
        }
        editCount++;
        revealCaret();
    }

    private void applyText(EditHistory.Region region) {
        unchangedPrefix = Math.min(unchangedPrefix, region.offset());
        unchangedSuffix = Math.min(unchangedSuffix, buffer.length() - region.offset() - region.removed().length());
        buffer.replace(region.offset(), region.removed().length(), region.inserted());
        caret = region.offset() + region.inserted().length();
        anchor = caret;
        dirty = true;
        spans = null;
        revision++;
        if (!stops.isEmpty()) {
            shiftStops(region);
        }
    }

    private static int lineBreaks(String text) {
        return (int) text.chars().filter(c -> c == '\n').count();
    }
}
