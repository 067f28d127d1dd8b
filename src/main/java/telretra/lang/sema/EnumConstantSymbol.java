package telretra.lang.sema;

import telretra.compat.RecordInfo;
import telretra.lang.source.Span;
import telretra.lang.types.EnumType;

/// A bound enumeration constant: an identifier an enumeration declares, carrying its value
/// directly together with the enclosing [EnumType].
@RecordInfo({"declarationIndex", "name", "value", "type", "span"})
public record EnumConstantSymbol(int declarationIndex, String name, long value, EnumType type, Span span) implements Symbol {}
