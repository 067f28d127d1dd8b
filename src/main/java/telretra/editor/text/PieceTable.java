package telretra.editor.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.common.Numbers;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * A Piece Table document buffer.
 * <p>
 * The original text is kept untouched in {@code original}; every edit appends its text to the
 * {@code added} buffer and then describes the document as a list of {@link Piece}s pointing into
 * either buffer.
 */
public final class PieceTable {

    /** A fragment that points into either the original or added buffer. */
    @RecordInfo({"added", "start", "length"})
    private static final class Piece {

        /** Records that this fragment lives in the added buffer; otherwise it lives in original. */
        private final boolean added;

        /** Start index inside the buffer selected by added. */
        private final int start;

        /** Number of characters in this fragment. */
        private final int length;

        /**
         * Creates a Piece with the supplied fields.
         *
         * @param added records that this fragment lives in the added buffer
         * @param start start index inside the buffer selected by added
         * @param length number of characters in this fragment
         */
        Piece(boolean added, int start, int length) {
            this.added = added;
            this.start = start;
            this.length = length;
        }

        /** Returns the record string rendering for this instance. */
        @Override
        public final String toString() {
            return recordToString(this);
        }

        /** Returns the record field hash mix for this instance. */
        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        /** Compares this instance with another value using the record field list. */
        @Override
        public final boolean equals(Object other) {
            return recordEquals(this, other);
        }

        /** Returns whether added is set. */
        public boolean added() {
            return added;
        }

        /** Returns the start value. */
        public int start() {
            return start;
        }

        /** Returns the length value. */
        public int length() {
            return length;
        }

        private static String recordToString(Piece piece) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.store(2,
                            Linkage.bootstrapSite(recordBootstrap(), MethodHandles.lookup(), "toString",
                            toStringType(), Piece.class, "added;start;length"), null);
                } catch (LinkageError error) {
                    linked = Linkage.store(2, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(piece);
            } catch (Throwable thrown) {
                throw Linkage.sneakyThrow(thrown);
            }
        }

        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.store(3,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                            recordBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.store(3, null, Linkage.toLinkageError(error));
                } catch (LinkageError error) {
                    linked = Linkage.store(3, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType recordBootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Piece.class};
            return MethodType.methodType(String.class, parameters);
        }

        private static int recordHashCode(Piece piece) {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.store(4,
                            Linkage.bootstrapSite(recordBootstrap(), MethodHandles.lookup(), "hashCode",
                            hashCodeType(), Piece.class, "added;start;length"), null);
                } catch (LinkageError error) {
                    linked = Linkage.store(4, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(piece);
            } catch (Throwable thrown) {
                throw Linkage.sneakyThrow(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Piece.class};
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean recordEquals(Piece piece, Object other) {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.store(5,
                            Linkage.bootstrapSite(recordBootstrap(), MethodHandles.lookup(), "equals",
                            equalsType(), Piece.class, "added;start;length"), null);
                } catch (LinkageError error) {
                    linked = Linkage.store(5, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(piece, other);
            } catch (Throwable thrown) {
                throw Linkage.sneakyThrow(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Piece.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    private final String original;
    private final StringBuilder added = new StringBuilder();
    private final List<Piece> pieces = new ArrayList<>();
    private int length;
    private String cachedText;
    private int[] lineStarts;

    /**
     * Creates a Piece Table initialized from the supplied original text.
     *
     * @param text text used as the original buffer
     */
    public PieceTable(String text) {
        original = text;
        if (!text.isEmpty()) {
            pieces.add(new Piece(false, 0, text.length()));
        }
        length = text.length();
        cachedText = text;
        lineStarts = computeLineStarts(text);
    }

    /**
     * Returns the current document length in characters.
     *
     * @return document length
     */
    public int length() { return length; }

    /**
     * Returns the current document text.
     *
     * @return the current document text
     */
    public String text() { return cachedText; }

    /**
     * Returns the number of lines in the current document.
     *
     * @return the number of lines in the current document
     */
    public int lineCount() { return lineStarts.length; }

    /**
     * Returns the text of the requested line without its line separator.
     *
     * @param line zero-based line index
     * @return the text of the requested line without its line separator
     */
    public String line(int line) {
        var start = lineStarts[line];
        var end = line + 1 < lineStarts.length ? lineStarts[line + 1] - 1 : length;
        return cachedText.substring(start, end);
    }

    /**
     * Returns the absolute document offset where a line begins.
     *
     * @param line zero-based line index
     * @return the absolute document offset where a line begins
     */
    public int lineStart(int line) {
        return lineStarts[line];
    }

    /**
     * Returns the absolute document offset where a line ends, excluding its separator.
     *
     * @param line zero-based line index
     * @return the absolute document offset where a line ends, excluding its separator
     */
    public int lineEnd(int line) {
        return line + 1 < lineStarts.length ? lineStarts[line + 1] - 1 : length;
    }

    /**
     * Converts an absolute document offset to a line/column position.
     *
     * @param offset absolute document offset
     * @return the line/column position for offset
     */
    public TextPosition positionAt(int offset) {
        var clamped = Numbers.clamp(offset, 0, length);
        var low = 0;
        var high = lineStarts.length - 1;
        while (low < high) {
            var mid = (low + high + 1) >>> 1;
            if (lineStarts[mid] <= clamped) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return new TextPosition(low, clamped - lineStarts[low]);
    }

    /**
     * Converts a line/column position to an absolute document offset, clamping to the line ends.
     *
     * @param position source position to convert
     * @return the absolute document offset for position
     */
    public int offsetOf(TextPosition position) {
        var line = Math.min(position.line(), lineStarts.length - 1);
        return Math.min(lineStarts[line] + position.column(), lineEnd(line));
    }

    /**
     * Inserts text into the document at the supplied offset.
     *
     * @param offset absolute offset where the operation starts
     * @param text replacement or inserted text
     */
    public void insert(int offset, String text) {
        replace(offset, 0, text);
    }

    /**
     * Deletes a range of text from the document.
     *
     * @param offset absolute offset where the operation starts
     * @param count number of characters affected by the operation
     */
    public void delete(int offset, int count) {
        replace(offset, count, "");
    }

    /**
     * Replaces a range of text in the document.
     *
     * @param offset absolute offset where the operation starts
     * @param count number of characters affected by the operation
     * @param text replacement or inserted text
     */
    public void replace(int offset, int count, String text) {
        if (count == 0 && text.isEmpty()) {
            return;
        }
        checkRange(offset, count);

        // Split the surrounding pieces so the replaced range lies exactly within whole pieces.
        var first = splitAt(offset);
        var last  = splitAt(offset + count);
        pieces.subList(first, last).clear();

        if (!text.isEmpty()) {
            pieces.add(first, new Piece(true, added.length(), text.length()));
            added.append(text);
        }
        length += text.length() - count;
        rebuild();
    }

    private void checkRange(int offset, int count) {
        if (offset < 0 || count < 0 || offset + count > length) {
            throw new IndexOutOfBoundsException(rangeMessage(offset, count, length));
        }
    }

    /** Ensures a piece boundary exists exactly at offset and returns the index of the piece starting there. */
    private int splitAt(int offset) {
        var position = 0;
        for (int i = 0; i < pieces.size(); i++) {
            var piece = pieces.get(i);
            if (position == offset) {
                return i;
            }
            if (offset < position + piece.length()) {
                var head = offset - position;
                pieces.set(i, new Piece(piece.added(), piece.start(), head));
                pieces.add(i + 1, new Piece(piece.added(), piece.start() + head, piece.length() - head));
                return i + 1;
            }
            position += piece.length();
        }
        return pieces.size();
    }

    private void rebuild() {
        var builder = new StringBuilder(length);
        for (var piece : pieces) {
            CharSequence source = piece.added() ? added : original;
            builder.append(source, piece.start(), piece.start() + piece.length());
        }
        cachedText = builder.toString();
        lineStarts = computeLineStarts(cachedText);
    }

    private static int[] computeLineStarts(String text) {
        var lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        var starts = new int[lines];
        var line = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                starts[line++] = i + 1;
            }
        }
        return starts;
    }

    /** Formats an out-of-range offset/count message for this model operation. */
    private static String rangeMessage(int offset, int count, int total) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0,
                        Linkage.bootstrapSite(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        rangeMessageType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, count, total);
        } catch (Throwable thrown) {
            throw Linkage.sneakyThrow(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                        concatBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.store(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType rangeMessageType() {
        Class<?>[] parameters = {int.class, int.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /** Lazily linked call sites and bootstrap handles, cached once per slot. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
