package telretra.lang.types;

import java.util.Objects;

import telretra.compat.RecordInfo;

/// Represents any integer type, determined by its [IntegerKind] and its qualifiers.
@RecordInfo({"kind", "qualifiers"})
public final class IntegerType implements CType {
    /// The kind of integer type
    private final IntegerKind kind;
    
    /// The qualifiers for this type
    private final Qualifiers qualifiers;
    
    /// The _Bool type.
    public static final IntegerType BOOL = of(IntegerKind.BOOL);
    
    /// The plain char type.
    public static final IntegerType CHAR = of(IntegerKind.CHAR);
    
    /// The signed char type.
    public static final IntegerType SIGNED_CHAR = of(IntegerKind.SIGNED_CHAR);
    
    /// The unsigned char type.
    public static final IntegerType UNSIGNED_CHAR = of(IntegerKind.UNSIGNED_CHAR);
    
    /// The signed short type.
    public static final IntegerType SHORT = of(IntegerKind.SHORT);
    
    /// The unsigned short type.
    public static final IntegerType UNSIGNED_SHORT = of(IntegerKind.UNSIGNED_SHORT);
    
    /// The signed int type.
    public static final IntegerType INT = of(IntegerKind.INT);
    
    /// The unsigned int type.
    public static final IntegerType UNSIGNED_INT = of(IntegerKind.UNSIGNED_INT);
    
    /// The signed long type.
    public static final IntegerType LONG = of(IntegerKind.LONG);
    
    /// The unsigned long type.
    public static final IntegerType UNSIGNED_LONG = of(IntegerKind.UNSIGNED_LONG);
    
    /// The signed long long type.
    public static final IntegerType LONG_LONG = of(IntegerKind.LONG_LONG);
    
    /// The unsigned long long type.
    public static final IntegerType UNSIGNED_LONG_LONG = of(IntegerKind.UNSIGNED_LONG_LONG);
    
    /// Creates a new integer type with the given kind and qualifiers.
    public IntegerType(IntegerKind kind, Qualifiers qualifiers) {
        this.kind = kind;
        this.qualifiers = qualifiers;
    }
    
    /// Creates a new integer type without any qualifiers specified.
    public static IntegerType of(IntegerKind kind) {
        // Every shared constant above is built here, so all of them carry Qualifiers.NONE.
        return new IntegerType(kind, Qualifiers.NONE);
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        // Always a new instance, even when the qualifiers are unchanged; shared constants such as
        // INT are never altered.
        return new IntegerType(kind, newQualifiers);
    }

    @Override
    public boolean isInteger() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    public boolean isBool() {
        return kind == IntegerKind.BOOL;
    }

    public boolean isCharacter() {
        // Plain, signed and unsigned char are three distinct kinds; all count as characters, while
        // BOOL does not.
        return kind == IntegerKind.CHAR ||
                kind == IntegerKind.SIGNED_CHAR ||
                kind == IntegerKind.UNSIGNED_CHAR;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // An enum operand is decided by EnumType's own rule, so int-to-enum gives the same result
        // as enum-to-int.
        if (other instanceof EnumType e) return e.isCompatibleWith(this);
        // Qualifiers must match exactly, so const int is not compatible with int; callers that
        // ignore qualifiers must strip them first, as FunctionType does for parameters.
        return other instanceof IntegerType i && i.kind == kind && i.qualifiers.equals(qualifiers);
    }

    @Override
    public String toString() {
        return spelling();
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // Hashes the same two fields that equals compares.
        result = result * 31 + Objects.hashCode(kind);
        result = result * 31 + Objects.hashCode(qualifiers);
        return result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof IntegerType i
                && Objects.equals(kind, i.kind)
                && Objects.equals(qualifiers, i.qualifiers);
    }

    public IntegerKind kind() {
        return kind;
    }

    @Override
    public Qualifiers qualifiers() {
        return qualifiers;
    }
}
