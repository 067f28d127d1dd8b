package telretra.lang.vm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import telretra.compat.RuntimeCompat;

/**
 * A byte-array run-length codec.
 *
 * <p>The total byte length of the array is written first as a 4-byte int;
 * each run then follows as a 4-byte count and the single byte value that is
 * repeated {@code count} times. Decoding validates the overall length and
 * every run (a non-positive count, a run that runs past the end, or a value
 * outside the given legal range) and rejects a bad one with an
 * {@link IOException}.
 */
final class RunLength {
    private RunLength() {}

    /**
     * Writes {@code data} as run-length encoded bytes.
     *
     * @param data the byte array to encode (must not be {@code null})
     * @param out  the destination stream to write to
     * @throws IOException if the underlying stream fails
     */
    static void write(byte[] data, DataOutput out) throws IOException {
        out.writeInt(data.length);
        int i = 0;
        while (i < data.length) {
            byte value = data[i];
            int runLength = 1;
            while (i + runLength < data.length && data[i + runLength] == value) {
                runLength++;
            }
            out.writeInt(runLength);
            out.writeByte(value);
            i += runLength;
        }
    }

    /**
     * Reads a run-length encoded array into {@code target}, requiring the
     * encoded length to match {@code target.length} exactly.
     *
     * @param target the array to fill
     * @param in     the source stream to read from
     * @throws IOException if the stream is truncated, the length mismatches,
     *                     any run is corrupt, or the underlying stream fails
     */
    static void readInto(byte[] target, DataInput in) throws IOException {
        readInto(target, in, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    /**
     * Reads a run-length encoded array into {@code target}, requiring the
     * encoded length to match {@code target.length} exactly and every run
     * value to fall within {@code [minValue, maxValue]}.
     *
     * @param target   the array to fill
     * @param in       the source stream to read from
     * @param minValue the smallest acceptable byte value (inclusive)
     * @param maxValue the largest acceptable byte value (inclusive)
     * @throws IOException if the stream is truncated, the length mismatches,
     *                     any run is corrupt or out of range, or the
     *                     underlying stream fails
     */
    static void readInto(byte[] target, DataInput in, byte minValue, byte maxValue) throws IOException {
        int encodedLength = in.readInt();
        if (encodedLength != target.length) {
            throw new IOException(snapshotLengthMessage(encodedLength, target.length));
        }
        int i = 0;
        while (i < encodedLength) {
            int runLength = in.readInt();
            byte value = in.readByte();
            if (runLength <= 0 || runLength > encodedLength - i
                    || value < minValue || value > maxValue) {
                throw new IOException(corruptRunMessage(runLength, i));
            }
            java.util.Arrays.fill(target, i, i + runLength, value);
            i += runLength;
        }
    }

    /** Builds the snapshot length mismatch message. */
    private static String snapshotLengthMessage(int encoded, int expected) {
        MethodHandle call = snapshotMismatchSite();
        try { return (String) call.invokeExact(encoded, expected); }
        catch (Throwable t) { throw sneaky(t); }
    }
    // Each cell holds {linked value, linkage failure} once resolved.
    private static final java.util.concurrent.atomic.AtomicReferenceArray<Object[]> M =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
    private static MethodHandle snapshotMismatchSite() {
        Object[] h = M.get(0);
        if (h == null) {
            Throwable f = null;
            try {
                h = new Object[] {callSite(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        intIntConcatType(), "Snapshot memory length \u0001 does not match the VM's \u0001"), null};
            } catch (LinkageError t) { f = t; }
            M.compareAndSet(0, null, h == null ? new Object[] { null, f } : h);
            h = M.get(0);
        }
        if (h[1] != null) throw sneaky((Throwable) h[1]);
        return ((java.lang.invoke.CallSite) h[0]).getTarget();
    }
    private static MethodHandle concatBootstrap() {
        Object[] h = M.get(1);
        if (h == null) {
            Throwable f = null;
            try { h = new Object[] {MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                    bootstrapType()), null}; }
            catch (ReflectiveOperationException e) { f = failure(e); }
            catch (LinkageError e) { f = e; }
            M.compareAndSet(1, null, h == null ? new Object[] { null, f } : h);
            h = M.get(1);
        }
        if (h[1] != null) throw sneaky((Throwable) h[1]);
        return (MethodHandle) h[0];
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class,
                        String.class, Object[].class });
    }

    private static MethodType intIntConcatType() { return MethodType.methodType(String.class, new Class<?>[] { int.class, int.class }); }

    /** Verifies and materialises an invokedynamic site through its intrinsic bootstrap. */
    private static Object callSite(MethodHandle bootstrap, Object... linkArgs) {
        try {
            Object site = bootstrap.invokeWithArguments(linkArgs);
            if (!(site instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) site).getTarget().type().equals(linkArgs[2]))
                throw new WrongMethodTypeException();
            return site;
        } catch (Error e) { throw e; }
        catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    private static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError r = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
        r.initCause(e.getCause() == null ? e : e.getCause());
        return r;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T { throw (T) t; }

    /** Builds the corrupt-run message. */
    private static String corruptRunMessage(int runLength, int offset) {
        Object[] h = M.get(2);
        if (h == null) {
            Throwable f = null;
            try {
                h = new Object[] {callSite(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        intIntConcatType(), "Corrupt run of \u0001 bytes at \u0001"), null};
            } catch (LinkageError t) { f = t; }
            M.compareAndSet(2, null, h == null ? new Object[] { null, f } : h);
            h = M.get(2);
        }
        if (h[1] != null) throw sneaky((Throwable) h[1]);
        try { return (String) ((java.lang.invoke.CallSite) h[0]).getTarget().invokeExact(runLength, offset); }
        catch (Throwable t) { throw sneaky(t); }
    }
}
