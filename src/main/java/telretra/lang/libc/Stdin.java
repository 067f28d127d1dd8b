/*
 * Buffers the host's standard input in VM host state under KEY as a flag byte followed by the
 * unread bytes. The host appends lines with deliver and marks the end of a read with endRead; a
 * libc call makes a Reader, consumes bytes locally, and writes back only on commit. Until commit
 * the stored state is untouched, so a suspended call that is retried sees the same bytes. Index 0
 * of every stored array is always the flag, so all reading starts at index 1.
 */
package telretra.lang.libc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;

import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.VirtualMachine;

/**
 * Standard input: the lines the host delivers, buffered in the VM's host state until a read
 * consumes them.
 *
 * <p>A read goes through a {@link Reader}, which consumes nothing until it is
 * {@linkplain Reader#commit committed}; a call that finds too little input suspends without
 * committing and reads the same bytes again when it is retried. When the host gives up waiting it
 * {@linkplain #endRead ends the read}: the next read sees end of input, and its commit clears that
 * mark so a later read waits for input again.
 *
 * <p>Host-state codec: one flag byte (1 once the read was ended), then the unread bytes.
 */
public final class Stdin {

    public static final String KEY = "libc.stdin";

    private Stdin() {}

    /** A reader over the input buffered so far. */
    public static Reader reader(SyscallContext context) {
        return new Reader(context.hostState(KEY));
    }

    /** Appends one line of input and its newline. */
    public static void deliver(VirtualMachine vm, String line) {
        byte[] state = state(vm.hostState(KEY));
        byte[] text = line.getBytes(StandardCharsets.UTF_8);
        // Delivering "ab" to a state of just the flag byte [0] gives [0, 'a', 'b', '\n']; the
        // input is encoded as UTF-8.
        byte[] next = Arrays.copyOf(state, state.length + text.length + 1);
        System.arraycopy(text, 0, next, state.length, text.length);
        next[next.length - 1] = '\n';
        vm.hostState(KEY, next);
    }

    /** Ends the pending read: it sees end of input once the buffered bytes are used up. */
    public static void endRead(VirtualMachine vm) {
        byte[] state = state(vm.hostState(KEY));
        // Only the flag changes, and any bytes still unread remain behind it.
        state[0] = 1;
        vm.hostState(KEY, state);
    }

    /** An empty state becomes one flag byte with no input. */
    private static byte[] state(byte[] stored) {
        // A key that was never stored reads as empty, and this turns it into a flag of 0 with no
        // input, so index 0 always exists.
        return stored.length == 0 ? new byte[1] : stored;
    }

    /** One read's view of the input: it consumes bytes locally until it commits. */
    public static final class Reader {

        private final byte[] input;

        private final boolean ended;

        /** Index of the next unread byte; index 0 holds the flag. */
        private int position;

        private Reader(byte[] stored) {
            byte[] state = state(stored);
            this.input = state;
            this.ended = state[0] != 0;
            // Reading starts past the flag byte, so consumed is position - 1.
            this.position = 1;
        }

        /** Whether every buffered byte has been consumed. */
        public boolean atEnd() {
            return position >= input.length;
        }

        /** Whether the read was ended, so that no more input comes for it. */
        public boolean eof() {
            return ended;
        }

        /** The next byte, 0 to 255, without consuming it; -1 when none is buffered. */
        public int peek() {
            // Masking gives 0 to 255, so a byte can never be taken for the -1 that means nothing
            // is buffered.
            return atEnd() ? -1 : input[position] & 0xFF;
        }

        /** Consumes and returns the next byte, or -1 when none is buffered. */
        public int next() {
            return atEnd() ? -1 : input[position++] & 0xFF;
        }

        /** The bytes consumed since the reader was made. */
        public int consumed() {
            return position - 1;
        }

        /**
         * Consumes the next line and returns it without its newline. Once the read was ended, the
         * rest of the input counts as a last line. Null when no whole line is buffered, or at the
         * end of input.
         */
        public @Nullable String line() {
            // Only a buffered newline completes a line; without one, position is left where it
            // was.
            for (int index = position; index < input.length; index++) {
                if (input[index] == '\n') {
                    String line = new String(input, position, index - position, StandardCharsets.UTF_8);
                    position = index + 1;
                    return line;
                }
            }
            // With input "xy" and no newline, the call returns null until the read is ended, and
            // then returns "xy" as the last line.
            if (ended && !atEnd()) {
                String line = new String(input, position, input.length - position, StandardCharsets.UTF_8);
                position = input.length;
                return line;
            }
            return null;
        }

        /** Drops the consumed bytes from the VM's input and clears the end-of-read mark. */
        public void commit(SyscallContext context) {
            // rest[0] is left 0, so committing also clears the end-of-read mark; from [1, 'h',
            // 'i', '\n', 'x'] after reading "hi", the stored state becomes [0, 'x'].
            byte[] rest = new byte[1 + input.length - position];
            System.arraycopy(input, position, rest, 1, input.length - position);
            context.hostState(KEY, rest);
        }
    }
}
