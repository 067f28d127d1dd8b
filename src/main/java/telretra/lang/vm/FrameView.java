package telretra.lang.vm;

import telretra.lang.source.Span;

/**
 * One call frame as {@link VirtualMachine#frames()} shows it.
 *
 * @param function     the function's index
 * @param name         the function's name
 * @param pc           the frame's pc: live for the top frame, the call instruction for callers
 * @param span         the source span at that pc
 * @param framePointer the guest address of the frame's stack region
 * @param base         the first register of the frame's window
 */
public record FrameView(int function, String name, int pc, Span span, long framePointer, int base) {
}
