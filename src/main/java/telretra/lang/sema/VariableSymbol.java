package telretra.lang.sema;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;
import telretra.lang.types.CType;

/**
 * A variable declaration.
 *
 * <p>{@link #type()} is mutable: a later declaration may replace it, for
 * example to complete an array type.
 */
public final class VariableSymbol implements Symbol {

    private final int declarationIndex;
    private final String name;
    private CType type;
    private final StorageDuration storageDuration;
    private final Linkage linkage;
    private final Span span;
    private final boolean isParameter;
    private final boolean isConstexpr;

    private final Set<StandardAttribute> attributes;

    private boolean isDefinition;

    @Nullable
    private ConstantValue constantValue;
    private boolean isUsed;
    private boolean isAddressTaken;

    /** Package-private; the attributes are copied into an unmodifiable set. */
    VariableSymbol(
            final int declarationIndex,
            final String name,
            final CType type,
            final StorageDuration storageDuration,
            final Linkage linkage,
            final Span span,
            final boolean isParameter,
            final boolean isConstexpr,
            final boolean isDefinition,
            final Set<StandardAttribute> attributes) {
        this.declarationIndex = declarationIndex;
        this.name = name;
        this.type = type;
        this.storageDuration = storageDuration;
        this.linkage = linkage;
        this.span = span;
        this.isParameter = isParameter;
        this.isConstexpr = isConstexpr;
        this.isDefinition = isDefinition;
        final EnumSet<StandardAttribute> copy = EnumSet.noneOf(StandardAttribute.class);
        copy.addAll(attributes);
        this.attributes = Collections.unmodifiableSet(copy);
    }

    @Override
    public int declarationIndex() {
        return this.declarationIndex;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public CType type() {
        return this.type;
    }

    /** @return the storage duration of the variable. */
    public StorageDuration storageDuration() {
        return this.storageDuration;
    }

    /** @return the linkage of the variable. */
    public Linkage linkage() {
        return this.linkage;
    }

    @Override
    public Span span() {
        return this.span;
    }

    /** @return {@code true} for a function parameter. */
    public boolean isParameter() {
        return this.isParameter;
    }

    /** @return {@code true} for a {@code constexpr} object. */
    public boolean isConstexpr() {
        return this.isConstexpr;
    }

    /** @return {@code true} when this declaration supplies the definition. */
    public boolean isDefinition() {
        return this.isDefinition;
    }

    /** @return {@code true} unless the storage duration is automatic. */
    public boolean hasStaticStorage() {
        return this.storageDuration != StorageDuration.AUTOMATIC;
    }

    /** @return the constant value of a {@code constexpr} object, if any. */
    public Optional<ConstantValue> constantValue() {
        return Optional.ofNullable(this.constantValue);
    }

    /** @return the {@code [[...]]} attributes that applied to this variable. */
    public Set<StandardAttribute> attributes() {
        return this.attributes;
    }

    /** @return whether the variable was marked as used. */
    public boolean isUsed() {
        return this.isUsed;
    }

    /** @return whether the variable's address was taken. */
    public boolean isAddressTaken() {
        return this.isAddressTaken;
    }

    /* Setters - package-private. */

    void setType(final CType newType) {
        this.type = newType;
    }

    void markDefinition() {
        this.isDefinition = true;
    }

    void setConstantValue(@Nullable final ConstantValue value) {
        this.constantValue = value;
    }

    void markUsed() {
        this.isUsed = true;
    }

    void markAddressTaken() {
        this.isAddressTaken = true;
        this.isUsed = true;
    }

    @Override
    public String toString() {
        return this.declarationIndex + this.name + this.type;
    }
}
