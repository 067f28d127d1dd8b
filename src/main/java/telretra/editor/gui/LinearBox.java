/*
 * Lays out widgets and nested boxes in a single row or column, giving each cell its own pixel
 * offset and a shared gap between cells. arrange measures every cell first, arranging nested boxes
 * so their sizes are known, then computes this box's size and places each cell along the main
 * axis, shifting it across by the align fraction of the leftover cross-axis space. setPosition
 * stores the origin and re-arranges, so positioning the root box lays out the whole tree. The
 * private Cell type gets its toString, hashCode and equals by linking call sites through
 * RuntimeCompat.recordBootstrap on first use, and Linkage caches each linked site or its linking
 * error in one of four shared slots.
 */
package telretra.editor.gui;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * A manual single-axis layout helper: widgets are stacked (or placed side by side) along one axis
 * with a fixed gap between them, and each cell may be nudged by an explicit pixel offset. Cross-axis
 * placement is then controlled by an {@link #align} factor.
 */
public final class LinearBox {

    /**
     * One slot in the layout: either a widget or a nested box, plus a fixed left and top offset
     * that count toward the cell's size.
     */
    @RecordInfo({"widget", "box", "left", "top"})
    private static final class Cell {
        private final @Nullable AbstractTelretraWidget widget;
        private final @Nullable LinearBox box;
        private final int left;
        private final int top;

        Cell(@Nullable AbstractTelretraWidget widget, @Nullable LinearBox box, int left, int top) {
            this.widget = widget;
            this.box = box;
            this.left = left;
            this.top = top;
        }

        // The left offset is included, so a cell offset 10 pixels holding a 50-pixel widget is 60
        // wide; an empty cell is just its offset.
        int width() {
            return left + (widget != null ? widget.width() : (box == null ? 0 : box.width()));
        }

        int height() {
            return top + (widget != null ? widget.height() : (box == null ? 0 : box.height()));
        }

        // A nested box computes its own width and height only in arrange, so this must run before
        // width() or height() is read for that cell.
        void measure() {
            if (box != null) {
                box.arrange();
            }
        }

        // The cell offsets are added here, matching the offsets already counted in the cell's
        // size.
        void place(int cellX, int cellY) {
            if (widget != null) {
                widget.setPosition(cellX + left, cellY + top);
            } else if (box != null) {
                box.setPosition(cellX + left, cellY + top);
            }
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

        public @Nullable AbstractTelretraWidget widget() {
            return widget;
        }

        public @Nullable LinearBox box() {
            return box;
        }

        public int left() {
            return left;
        }

        public int top() {
            return top;
        }

        // The record methods are linked lazily through RuntimeCompat.recordBootstrap.
        private static String toStringSite(Cell cell) {
            // Slot 0 holds the toString call site; it is linked on the first call and reused
            // afterwards.
            Linkage linked = Linkage.slots.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Cell.class,
                            "widget;box;left;top"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            try {
                // invokeExact needs the call site target type to be exactly (Cell) returning
                // String, which Linkage.site checks when linking.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(cell);
            } catch (Throwable thrown) {
                // Rethrows whatever the target threw, checked or not, without wrapping it.
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle bootstrapHandle() {
            // Slot 1 holds the handle to RuntimeCompat.recordBootstrap, which all three record
            // methods share.
            Linkage linked = Linkage.slots.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    // A reflective lookup failure is turned into the matching LinkageError so it
                    // can be cached and rethrown like any other linking error.
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            // The bootstrap signature takes a lookup, a method name, the requested method type and
            // the remaining arguments as an Object array, and returns a CallSite.
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Cell.class};
            return MethodType.methodType(String.class, parameters);
        }

        private static int hashCodeSite(Cell cell) {
            // Slot 2 holds the hashCode call site; it is linked lazily in the same way as
            // toString.
            Linkage linked = Linkage.slots.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Cell.class,
                            "widget;box;left;top"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(cell);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Cell.class};
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean equalsSite(Cell cell, Object other) {
            // Slot 3 holds the equals call site, whose target takes the cell and the other object.
            Linkage linked = Linkage.slots.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Cell.class,
                            "widget;box;left;top"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(cell, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Cell.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    private final boolean vertical;
    private final List<Cell> cells;

    private int x;
    private int y;
    private int width;
    private int height;
    private int spacing;
    private float align;

    private LinearBox(boolean vertical) {
        this.vertical = vertical;
        this.cells = new ArrayList<>();
    }

    public static LinearBox vertical() {
        return new LinearBox(true);
    }

    public static LinearBox horizontal() {
        return new LinearBox(false);
    }

    public LinearBox spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LinearBox align(float align) {
        this.align = align;
        return this;
    }

    /** Adds a widget at its plain (un-offset) cell origin. */
    public <T extends AbstractTelretraWidget> T add(T child) {
        return add(child, 0, 0);
    }

    public <T extends AbstractTelretraWidget> T add(T child, int left, int top) {
        cells.add(new Cell(child, null, left, top));
        return child;
    }

    /**
     * Adds a widget offset by {@code gap} pixels along the main axis, leaving the cross axis to
     * {@link #align}.
     */
    public <T extends AbstractTelretraWidget> T add(T child, int gap) {
        return vertical ? add(child, 0, gap) : add(child, gap, 0);
    }

    public LinearBox add(LinearBox child, int left, int top) {
        cells.add(new Cell(null, child, left, top));
        return child;
    }

    /** The widgets in every nested cell, in reading order. */
    public List<AbstractTelretraWidget> children() {
        List<AbstractTelretraWidget> widgets = new ArrayList<>();
        for (Cell cell : cells) {
            AbstractTelretraWidget widget = cell.widget();
            LinearBox box = cell.box();
            if (widget != null) {
                widgets.add(widget);
            } else if (box != null) {
                widgets.addAll(box.children());
            }
        }
        return Collections.unmodifiableList(widgets);
    }

    /** Sets the box origin and arranges the cells within it. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        arrange();
    }

    /** Measures each cell and arranges the box's cells at their cumulative offsets. */
    public void arrange() {
        // First pass: main sums each cell's main-axis size plus spacing, and cross keeps the
        // largest cross-axis size.
        int main = 0;
        int cross = 0;
        for (Cell cell : cells) {
            cell.measure();
            main += (vertical ? cell.height() : cell.width()) + spacing;
            cross = Math.max(cross, vertical ? cell.width() : cell.height());
        }
        // Removes the spacing added after the last cell. For example, two vertical cells 20 and 30
        // high with spacing 4 give 24 + 34 - 4 = 54. An empty box stays at 0 by 0.
        if (!cells.isEmpty()) {
            main -= spacing;
        }

        this.width = vertical ? cross : main;
        this.height = vertical ? main : cross;

        int offset = 0;
        for (Cell cell : cells) {
            int size = vertical ? cell.height() : cell.width();
            // Spreads the leftover cross-axis space by align: 0 keeps the cell at the leading
            // edge, 1 at the trailing edge. For example, a 60-wide cell in a 100-wide column with
            // align 0.5 is shifted round(40 * 0.5) = 20 pixels.
            int across = Math.round((cross - (vertical ? cell.width() : cell.height())) * align);
            if (vertical) {
                cell.place(x + across, y + offset);
            } else {
                cell.place(x + offset, y + across);
            }
            // Advances by the same size plus spacing used in the first pass, so the cells fill
            // exactly the measured main-axis length.
            offset += size + spacing;
        }
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Caches each linked call site, or the error its linking raised. */
    private static final class Linkage {
        /**
         * One slot each for toString, the bootstrap handle, hashCode and equals, in that order.
         */
        static final AtomicReferenceArray<Linkage> slots = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // If threads race, only the first result is stored and everyone reads it back, so all
            // callers use the same site or error.
            slots.compareAndSet(slot, null, new Linkage(value, error));
            return slots.get(slot);
        }

        Object get() {
            // A cached linking error is thrown again on every use of its slot.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Index 2 of the arguments is the requested method type; a site whose target has a
                // different type is rejected before it can be cached.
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
                // The bootstrap must take at least two parameters with a Lookup first; the result
                // is then passed through an identity handle of the class given at index 2 of the
                // arguments.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Otherwise the error defaults to IncompatibleClassChangeError and is narrowed to the
            // error type that matches the kind of reflective failure.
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
            // Keeps the original cause where there is one, otherwise the reflective exception
            // itself, so the stack trace shows where lookup failed.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
