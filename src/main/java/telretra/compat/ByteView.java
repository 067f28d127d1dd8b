/*
 * Reads and writes shorts, ints and longs at byte offsets in a byte array through a VarHandle
 * fixed at creation, which also fixes the byte order.
 */
package telretra.compat;

import java.lang.invoke.VarHandle;

/**
 * A view of a {@code byte[]} as wider integers, over a byte-array view {@link VarHandle}.
 */
public final class ByteView {

    private final VarHandle handle;

    ByteView(VarHandle handle) {
        this.handle = handle;
    }

    public short getS(byte[] bytes, int index) {
        // The index is a byte offset. The getter or setter used must match the handle's view type,
        // or the VarHandle call fails at run time.
        return (short) handle.get(bytes, index);
    }

    public int getI(byte[] bytes, int index) {
        return (int) handle.get(bytes, index);
    }

    public long getJ(byte[] bytes, int index) {
        return (long) handle.get(bytes, index);
    }

    public void setS(byte[] bytes, int index, short value) {
        handle.set(bytes, index, value);
    }

    public void setI(byte[] bytes, int index, int value) {
        handle.set(bytes, index, value);
    }

    public void setJ(byte[] bytes, int index, long value) {
        handle.set(bytes, index, value);
    }
}
