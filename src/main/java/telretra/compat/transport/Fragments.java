/*
 * Cuts a byte frame into at most MAX_PARTS slices of a fixed size and rebuilds it on the receiving
 * side from slices that arrive in order. split copies each slice out of the caller's array. A
 * Reassembler gathers the parts of one frame at a time, matched by frame id and total, and hands
 * back the joined bytes when the last index arrives. Any malformed, out-of-order or oversized
 * input throws IllegalArgumentException and drops the partial frame. Their messages come from call
 * sites linked on first use through RuntimeCompat and cached in a shared array of seven cells, one
 * for each message or bootstrap handle.
 */
package telretra.compat.transport;

import java.io.ByteArrayOutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;

/** Splits frames into bounded parts and reassembles them. */
public final class Fragments {
    /**
     * Both split and the reassembler enforce this cap, so a frame that split produced always fits
     * the reassembler's header check.
     */
    public static final int MAX_PARTS = 64;

    private Fragments() {
    }

    /** Splits one frame without retaining or mutating the input array. */
    public static List<byte[]> split(byte[] frame, int maxPart) {
        // A size below one would make the part count divide by zero or go negative.
        if (maxPart < 1) {
            throw new IllegalArgumentException(formatMaxPartError(maxPart));
        }
        // This rounds up, so a 10-byte frame with maxPart 4 gives 3 parts of 4, 4 and 2 bytes. An
        // empty frame still yields one empty part, which lets the receiver finish on index 0.
        int count = Math.max(1, (frame.length + maxPart - 1) / maxPart);
        // With maxPart 1, a 65-byte frame needs 65 parts and is rejected before any copying.
        if (count > MAX_PARTS) {
            throw new IllegalArgumentException(formatTooManyParts(frame.length, count));
        }
        List<byte[]> parts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int from = i * maxPart;
            int to = Math.min(frame.length, from + maxPart);
            byte[] part = new byte[to - from];
            System.arraycopy(frame, from, part, 0, part.length);
            parts.add(part);
        }
        return parts;
    }

    /** Stateful, bounded inbound reassembler. */
    public static final class Reassembler {
        /**
         * Cap on the total bytes of one rebuilt frame; a frame of exactly this size is accepted.
         */
        private final int maxFrame;
        /**
         * Only meaningful while count is nonzero; reset leaves it alone, so the guard on count
         * keeps a stale id from matching.
         */
        private int id;
        private int next;
        /**
         * Zero means no frame is in progress; otherwise it is the total announced by that frame's
         * index 0.
         */
        private int count;
        private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public Reassembler(int maxFrame) {
            this.maxFrame = maxFrame;
        }

        /** Accepts the next part and returns the frame only when complete. */
        public synchronized byte[] accept(int frameId, int index, int total, byte[] part) {
            // These header checks do not depend on state. A bad header still discards whatever
            // partial frame was held.
            if (total < 1 || total > MAX_PARTS || index < 0 || index >= total) {
                reset();
                throw new IllegalArgumentException(formatBadHeader(index, total));
            }
            if (index == 0) {
                // Index 0 always starts a new frame and silently drops any unfinished one, even if
                // it had the same id.
                reset();
                this.id = frameId;
                this.count = total;
            } else if (count == 0 || frameId != id || total != count || index != next) {
                reset();
                throw new IllegalArgumentException(formatBadPart(index, total));
            }
            // The sum is widened to long so a large buffer plus a large part cannot wrap around.
            // With maxFrame 100 and 60 bytes held, a 50-byte part gives 110 and is refused.
            if ((long) bytes.size() + part.length > maxFrame) {
                reset();
                throw new IllegalArgumentException(formatFrameTooLarge(maxFrame));
            }
            bytes.write(part, 0, part.length);
            next = index + 1;
            // Parts that do not finish the frame return null; a one-part frame completes on its
            // first call.
            if (next < count) {
                return null;
            }
            // toByteArray returns a new array, and reset then swaps in a fresh buffer, so the
            // caller's frame shares nothing with later frames.
            byte[] frame = bytes.toByteArray();
            reset();
            return frame;
        }

        /**
         * The buffer is replaced rather than cleared, and next is zeroed so the next frame must
         * begin at index 0.
         */
        private void reset() {
            bytes = new ByteArrayOutputStream();
            count = 0;
            next = 0;
        }
    }

    /**
     * Caches the outcome of a one-time lookup or link step, either the resulting object or the
     * LinkageError it raised.
     */
    private static final class Linkage {
        /**
         * Cells 0, 2, 3, 5 and 6 hold message call sites, and cells 1 and 4 hold bootstrap
         * handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored result wins. A thread that loses the race
         * gets the winner's entry, and a cached failure is rethrown on later calls instead of
         * being retried.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The same error instance is thrown on every call for a failed cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments follows the bootstrap order of lookup, name, method type and recipe, so index
         * 2 is the type that callers later invoke with.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checking the target type here makes a mismatch fail once at link time, so it is
                // cached, instead of failing at each invokeExact.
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

        /**
         * If the reflective exception already wraps a LinkageError, that error is used as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError, and three exception types are narrowed
            // to matching errors. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError with the same message.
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
            // The new error's cause is the underlying cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast is to an erased type variable and checks nothing, so any Throwable, checked or
         * not, is thrown unchanged. The RuntimeException return type only lets callers write throw
         * before the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /*
     * The exception messages are built through lazily linked string-concat
     * call sites whose linkage result is cached per cell.
     */
    private static String formatMaxPartError(int maxPart) {
        // Linking happens on the first call only; after that the cell is read directly.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A failure to obtain the bootstrap handle arrives here as a LinkageError and is
                // cached in this cell as well.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", stringOfIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type to match the site's target exactly,
            // which the cast to String and the int argument provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(maxPart);
        } catch (Throwable thrown) {
            // Whatever the target throws propagates without wrapping, because pass never returns
            // normally.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handles used for split's messages come from cell 1, while the reassembler's messages use
     * cell 4. The two groups therefore link the same RuntimeCompat method independently and cache
     * their own failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodHandle reassemblerBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, type and recipe, followed by a trailing Object array.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class);
    }

    private static MethodType stringOfIntType() {
        return MethodType.methodType(String.class, int.class);
    }

    /**
     * Both arguments go to a site typed (int, int) to String, matching the invokeExact below.
     */
    private static String formatTooManyParts(int length, int count) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", twoIntsStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(length, count);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoIntsStringType() {
        return MethodType.methodType(String.class, int.class, int.class);
    }

    /**
     * Fills cell 3 for the reassembler's order and identity check, using the handle from cell 4.
     */
    private static String formatBadPart(int index, int total) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(reassemblerBootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", twoIntsStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, total);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5 uses the single-int type because only the limit is passed.
     */
    private static String formatFrameTooLarge(int maxFrame) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(reassemblerBootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", stringOfIntType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(maxFrame);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 is separate from cell 3 even though both take (int, int), so each message keeps its
     * own linkage result.
     */
    private static String formatBadHeader(int index, int total) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(reassemblerBootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", twoIntsStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, total);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
