/*
 * Describes how an object of a given type and size is initialized: an optional zero fill plus
 * writes at offsets.
 */
package telretra.lang.sema;

import java.util.List;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.lang.types.CType;

/** Initialization of an object of the given type and size. */
public record Initialization(CType type, long size, boolean zeroFilled, List<InitialWrite> writes) {
    public Initialization {
        writes = RuntimeCompat.listCopyOf(writes);
    }

    /**
     * Needs writes sorted by offset, since the scan stops at the first write starting past offset;
     * only equal offset and size match.
     */
    public Optional<InitialWrite> writeAt(long offset, long size) {
        for (var write : writes) {
            if (write.offset() == offset && write.size() == size) return Optional.of(write);
            if (write.offset() > offset) return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Only expression values lacking a constant fail this; other value kinds count as constant.
     */
    public boolean isConstant() {
        for (var write : writes) {
            if (write.value() instanceof InitialValue.ExpressionValue e && e.constant() == null) return false;
        }
        return true;
    }
}
