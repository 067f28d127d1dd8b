/*
 * A label entry holding its declaration index, name, span and whether any statement defines it.
 */
package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.VoidType;

/// A label in a function's label namespace. A label that a `goto` names but no statement defines
/// is entered once with `isDefined` false, so every later `goto` to it still reports.
public record LabelSymbol(int declarationIndex, String name, Span span, boolean isDefined) implements Symbol {
    /// A label designates no object and has no type of its own; it reports `void`.
    @Override
    public CType type() {
        return VoidType.VOID;
    }
}
