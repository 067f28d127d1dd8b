package telretra.editor.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Undo/redo history for a document. Edits are recorded in
 * apply order, navigation pops between the two stacks, and consecutive
 * single-character insertions at adjacent positions coalesce so typing a
 * word undoes as a word rather than letter by letter. Cursor
 * positions are not stored here.
 */
public final class EditHistory {

    /**
     * One contiguous region of an {@link Edit}, expressed against the
     * document as it was when the edit was applied.
     *
     * @param offset   start offset in characters
     * @param removed  the text replaced
     * @param inserted the text written in its place
     */
    @RecordInfo({"offset", "removed", "inserted"})
    public static final class Region {
        private final int offset;
        private final String removed;
        private final String inserted;

        public Region(int offset, String removed, String inserted) {
            this.offset = offset;
            this.removed = removed;
            this.inserted = inserted;
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public int offset() {
            return offset;
        }

        public String removed() {
            return removed;
        }

        public String inserted() {
            return inserted;
        }

        private static String toStringSite(Region region) {
            Linkage linked = Linkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage.keep(8,
                            Linkage.site(recordHandle(), MethodHandles.lookup(), "toString", toStringType(),
                                    Region.class, "offset;removed;inserted"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(8, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(region);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle recordHandle() {
            Linkage linked = Linkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage.keep(9,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                                    recordBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(9, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(9, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType recordBootstrapType() {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                    String.class, MethodType.class, Object[].class);
        }

        private static MethodType toStringType() {
            return MethodType.methodType(String.class, Region.class);
        }

        private static int hashCodeSite(Region region) {
            Linkage linked = Linkage.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage.keep(10,
                            Linkage.site(recordHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                    Region.class, "offset;removed;inserted"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(10, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(region);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, Region.class);
        }

        private static boolean equalsSite(Region region, Object other) {
            Linkage linked = Linkage.cells.get(11);
            if (linked == null) {
                try {
                    linked = Linkage.keep(11,
                            Linkage.site(recordHandle(), MethodHandles.lookup(), "equals", equalsType(),
                                    Region.class, "offset;removed;inserted"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(11, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(region, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, Region.class, Object.class);
        }
    }

    /**
     * A change to a document, made of one or more disjoint regions.
     *
     * @param regions the regions in offset order, disjoint
     */
    @RecordInfo("regions")
    public static final class Edit {
        private final List<Region> regions;

        /**
         * @throws IllegalArgumentException if no regions are given or
         *                                  they are out of order or overlap
         */
        public Edit(List<Region> regions) {
            regions = RuntimeCompat.listCopyOf(regions);
            if (regions.isEmpty()) {
                throw new IllegalArgumentException("An edit has at least one region");
            }
            for (int i = 1; i < regions.size(); i++) {
                Region previous = regions.get(i - 1);
                if (regions.get(i).offset() < previous.offset() + previous.removed().length()) {
                    throw new IllegalArgumentException(messageSite(String.valueOf(regions)));
                }
            }
            this.regions = regions;
        }

        /** A single-region edit. */
        public Edit(int offset, String removed, String inserted) {
            this(RuntimeCompat.listOf(new Region(offset, removed, inserted)));
        }

        /**
         * The edit that reverses this one, valid against the
         * document after this edit has been applied. Each region
         * swaps its removed and inserted text and moves by the length
         * change of the regions before it.
         */
        public Edit inverse() {
            var out = new ArrayList<Region>(regions.size());
            int shift = 0;
            for (var r : regions) {
                out.add(new Region(r.offset() + shift, r.inserted(), r.removed()));
                shift += r.inserted().length() - r.removed().length();
            }
            return new Edit(out);
        }

        @Override
        public final String toString() {
            return toStringSite(this);
        }

        @Override
        public final int hashCode() {
            return hashCodeSite(this);
        }

        @Override
        public final boolean equals(Object o) {
            return equalsSite(this, o);
        }

        public List<Region> regions() {
            return regions;
        }

        private static String messageSite(String regions) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2,
                            Linkage.site(messageHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                                    messageType(), "Regions out of order or overlapping: \u0001"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(regions);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle messageHandle() {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                                    messageBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(3, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType messageBootstrapType() {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                    String.class, MethodType.class, String.class, Object[].class);
        }

        private static MethodType messageType() {
            return MethodType.methodType(String.class, String.class);
        }

        private static String toStringSite(Edit edit) {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4,
                            Linkage.site(recordHandle(), MethodHandles.lookup(), "toString", toStringType(),
                                    Edit.class, "regions"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(4, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(edit);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle recordHandle() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                                    recordBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(5, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType recordBootstrapType() {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                    String.class, MethodType.class, Object[].class);
        }

        private static MethodType toStringType() {
            return MethodType.methodType(String.class, Edit.class);
        }

        private static int hashCodeSite(Edit edit) {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6,
                            Linkage.site(recordHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                    Edit.class, "regions"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(edit);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, Edit.class);
        }

        private static boolean equalsSite(Edit edit, Object other) {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7,
                            Linkage.site(recordHandle(), MethodHandles.lookup(), "equals", equalsType(),
                                    Edit.class, "regions"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(edit, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, Edit.class, Object.class);
        }
    }

    private final Deque<Edit> undo = new ArrayDeque<>();
    private final Deque<Edit> redo = new ArrayDeque<>();

    /** Whether the next edit may extend the top of the undo stack. */
    private boolean grouping;

    /**
     * Records an edit that has just been applied. Recording clears
     * the redo stack. A single-character insertion coalesces with the
     * previous edit when grouping is active, the previous edit is a
     * single pure insertion, and the new character lands right after it.
     */
    public void record(Edit edit) {
        redo.clear();
        var last = undo.peek();
        if (grouping && last != null && continuesTyping(last, edit)) {
            // Widen the previous insertion by the newly typed character.
            var prevRegion = last.regions().get(0);
            undo.pop();
            undo.push(new Edit(prevRegion.offset(), "", concatSite(
                    prevRegion.inserted(), edit.regions().get(0).inserted())));
        } else {
            undo.push(edit);
        }
        grouping = isTyping(edit);
    }

    /** Whether an edit is one freshly typed character, and nothing else. */
    private static boolean isTyping(Edit edit) {
        if (edit.regions().size() != 1) return false;
        var region = edit.regions().get(0);
        return region.removed().isEmpty()
                && region.inserted().length() == 1
                && region.inserted().charAt(0) != '\n';
    }

    private static boolean continuesTyping(Edit prev, Edit next) {
        if (prev.regions().size() != 1 || !isTyping(next)) return false;
        var prevRegion = prev.regions().get(0);
        return prevRegion.removed().isEmpty()
                && next.regions().get(0).offset()
                        == prevRegion.offset() + prevRegion.inserted().length();
    }

    /**
     * Ends the current typing run, so the next keystroke opens a new
     * undo step even if it would otherwise coalesce.
     */
    public void breakGroup() {
        grouping = false;
    }

    /**
     * Takes the most recent edit to undo and moves it to the redo
     * stack.
     */
    public Optional<Edit> undo() {
        grouping = false;
        Edit edit = undo.poll();
        if (edit == null) return Optional.empty();
        redo.push(edit);
        return Optional.of(edit);
    }

    /** Takes the most recently undone edit to redo. */
    public Optional<Edit> redo() {
        grouping = false;
        Edit edit = redo.poll();
        if (edit == null) return Optional.empty();
        undo.push(edit);
        return Optional.of(edit);
    }

    /** Whether {@link #undo()} has anything to do. */
    public boolean canUndo() {
        return !undo.isEmpty();
    }

    /** Number of edits currently on the undo stack. */
    public int depth() {
        return undo.size();
    }

    /** Whether {@link #redo()} has anything to do. */
    public boolean canRedo() {
        return !redo.isEmpty();
    }

    private static String concatSite(String left, String right) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                                concatType(), "\u0001\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                                concatBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                String.class, MethodType.class, String.class, Object[].class);
    }

    private static MethodType concatType() {
        return MethodType.methodType(String.class, String.class, String.class);
    }

    /** Lazily linked call sites and handles, one cell each, linked at most once. */
    private static final class Linkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(12);

        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (error != null) throw error;
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError le) return le;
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

        /** Rethrows any throwable unchanged, checked or not. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
