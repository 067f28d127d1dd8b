package telretra.lang.types;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * A {@code struct}, {@code union}, or {@code enum} declaration.
 *
 * <p>This is a distinct, mutable declaration object, not an immutable value type. A {@code struct}
 * or {@code union} may be declared and referenced before it is defined: {@code struct node *next;}
 * inside {@code struct node} is legal, the first {@code struct node} being a forward declaration
 * that the second names for the same entity.
 */
public final class TagDeclaration {

    /** Discriminates the tag keyword used by a declaration. */
    public enum Kind {
        STRUCT("struct"),
        UNION("union"),
        ENUM("enum");

        private final String keyword;

        Kind(String keyword) {
            this.keyword = keyword;
        }

        /** The source keyword, e.g. {@code "struct"}. */
        public String keyword() {
            return keyword;
        }
    }

    /** Isolates a single field within a struct or union. */
    @RecordInfo({"name", "type", "bitWidth", "span"})
    public static final class Member {

        /** Sentinel for {@link #bitWidth} when the member is not a bit-field. */
        public static final int NOT_A_BIT_FIELD = -1;

        /**
         * The member name, or {@code null} for an anonymous member.
         */
        private final @Nullable String name;
        private final CType type;
        /** Bit-field width in bits, or {@link #NOT_A_BIT_FIELD}. */
        private final int bitWidth;
        private final Span span;

        public Member(@Nullable String name, CType type, int bitWidth, Span span) {
            if (bitWidth < NOT_A_BIT_FIELD) {
                throw new IllegalArgumentException("Bit-field width must be" +
                    " non-negative or NOT_A_BIT_FIELD: " + bitWidth);
            }
            this.name = name;
            this.type = type;
            this.bitWidth = bitWidth;
            this.span = span;
        }

        /** A non-bit-field member with the given (non-null) name. */
        public static Member of(String name, CType type, Span span) {
            return new Member(name, type, NOT_A_BIT_FIELD, span);
        }

        public boolean isBitField() {
            return bitWidth != NOT_A_BIT_FIELD;
        }

        /** Whether this is an anonymous struct/union member. */
        public boolean isAnonymous() {
            return name == null;
        }

        @Override
        public String toString() {
            return "Member[name=" + name + ", type=" + type +
                ", bitWidth=" + bitWidth + ", span=" + span + ']';
        }

        @Override
        public int hashCode() {
            int h1 = 0;
            h1 = h1 * 31 + Objects.hashCode(name);
            h1 = h1 * 31 + Objects.hashCode(type);
            h1 = h1 * 31 + Integer.hashCode(bitWidth);
            h1 = h1 * 31 + Objects.hashCode(span);
            return h1;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Member)) {
                return false;
            }
            Member m = (Member) o;
            return Objects.equals(name, m.name) &&
                Objects.equals(type, m.type) &&
                bitWidth == m.bitWidth &&
                Objects.equals(span, m.span);
        }

        public @Nullable String name() {
            return name;
        }

        public CType type() {
            return type;
        }

        public int bitWidth() {
            return bitWidth;
        }

        public Span span() {
            return span;
        }
    }

    /** An enumeration constant with its resolved integer value. */
    @RecordInfo({"name", "value", "span"})
    public static final class Enumerator {

        private final String name;
        private final long value;
        private final Span span;

        public Enumerator(String name, long value, Span span) {
            this.name = name;
            this.value = value;
            this.span = span;
        }

        @Override
        public String toString() {
            return "Enumerator[name=" + name + ", value=" + value + ", span=" + span + ']';
        }

        @Override
        public int hashCode() {
            int h2 = 0;
            h2 = h2 * 31 + Objects.hashCode(name);
            h2 = h2 * 31 + Long.hashCode(value);
            h2 = h2 * 31 + Objects.hashCode(span);
            return h2;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Enumerator)) {
                return false;
            }
            Enumerator e = (Enumerator) o;
            return Objects.equals(name, e.name) &&
                value == e.value &&
                Objects.equals(span, e.span);
        }

        public String name() {
            return name;
        }

        public long value() {
            return value;
        }

        public Span span() {
            return span;
        }
    }

    private final int id;
    private final Kind kind;
    private final @Nullable String name;
    private final Span declarationSpan;
    /**
     * The definition body span; {@code null} until completed. Also serves as the presence
     * flag for an enum definition (the enumerator list may legitimately be empty).
     */
    private @Nullable Span definitionSpan;
    private @Nullable List<Member> members;
    private @Nullable List<Enumerator> enumerators;
    private @Nullable CType underlyingType;
    private boolean hasFixedUnderlyingType;

    /**
     * Creates an incomplete declaration. {@code name} may be {@code null} for an anonymous tag.
     */
    public TagDeclaration(int id, Kind kind, @Nullable String name, Span declarationSpan) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.declarationSpan = declarationSpan;
    }

    public int id() { return id; }

    public Kind kind() {
        return kind;
    }

    /** The tag name, or empty for an anonymous tag. */
    public Optional<String> name() {
        return Optional.ofNullable(name);
    }

    /** The span of the tag in the declaration itself (no definition). */
    public Span declarationSpan() {
        return declarationSpan;
    }

    /** The span of the definition body, or empty if this is only a declaration. */
    public Optional<Span> definitionSpan() {
        return Optional.ofNullable(definitionSpan);
    }

    /** Whether this declaration has been completed, as opposed to forward-declared. */
    public boolean isComplete() {
        return definitionSpan != null;
    }

    /**
     * Completes a {@code struct} or {@code union} with its member list.
     *
     * @throws IllegalStateException if this declaration is an enum or is already complete
     */
    public void complete(List<Member> newMembers, Span newSpan) {
        checkCompletable(Kind.ENUM, false);
        members = RuntimeCompat.listCopyOf(newMembers);
        definitionSpan = newSpan;
    }

    /**
     * Completes an {@code enum} with its enumerators and the common underlying integer type,
     * supplied by the caller.
     *
     * @throws IllegalStateException if this declaration is not an enum, already has its
     *                               enumerators, or already has a different underlying type
     */
    public void completeEnum(
            List<Enumerator> newEnumerators, CType newUnderlyingType, Span newSpan) {
        if (kind != Kind.ENUM || enumerators != null) {
            throw new IllegalStateException(String.valueOf(this) + " already defined.");
        }
        if (underlyingType != null && !underlyingType.equals(newUnderlyingType)) {
            throw new IllegalStateException(
                this + " already has underlying type " + underlyingType + ".");
        }
        enumerators = RuntimeCompat.listCopyOf(newEnumerators);
        underlyingType = newUnderlyingType;
        definitionSpan = newSpan;
    }

    /**
     * Fixes the underlying type of an {@code enum} before its enumerators are known (C23),
     * marking the declaration as defined.
     *
     * @throws IllegalStateException if this declaration is not an enum or is already complete
     */
    public void fixUnderlyingType(CType newUnderlyingType, Span newSpan) {
        checkCompletable(Kind.ENUM, true);
        underlyingType = newUnderlyingType;
        hasFixedUnderlyingType = true;
        definitionSpan = newSpan;
    }

    /**
     * Whether this enum's enumerators are available.
     */
    public boolean hasEnumerators() {
        return enumerators != null;
    }

    /** Whether a fixed C23 underlying type has been supplied; see {@link #fixUnderlyingType}. */
    public boolean hasFixedUnderlyingType() {
        return hasFixedUnderlyingType;
    }

    /**
     * The member list of a {@code struct} or {@code union} declaration.
     *
     * @throws IllegalStateException if the object is still only forward-declared (i.e. does not
     *                               have members to speak of)
     */
    public List<Member> members() {
        if (members == null) {
            throw new IllegalStateException(
                this + " is not a definition and does not have members.");
        }
        return members;
    }

    /**
     * The enumerator list of an {@code enum} declaration.
     * @throws IllegalStateException if the object is still only forward-declared (i.e. does not
     *                               have enumerators to speak of)
     */
    public List<Enumerator> enumerators() {
        if (enumerators == null) {
            // An enum defined only by fixing its underlying type has no enumerator list.
            if (kind == Kind.ENUM && definitionSpan != null) {
                return RuntimeCompat.listOf();
            }
            throw new IllegalStateException(
                this + " is not a definition and does not have enumerators.");
        }
        return enumerators;
    }

    /**
     * The underlying integer type of an {@code enum}.
     *
     * @throws IllegalStateException if no underlying type has been supplied yet
     */
    public CType underlyingType() {
        if (underlyingType == null) {
            throw new IllegalStateException(
                this + " is not a definition and does not have enumerators.");
        }
        return underlyingType;
    }

    /**
     * Finds a member by name, searching nested anonymous record members.
     */
    public Optional<Member> findMember(String memberName) {
        for (Member member : members()) {
            if (memberName.equals(member.name())) {
                return Optional.of(member);
            }
            if (member.isAnonymous() && member.type() instanceof StructType s
                    && s.declaration().isComplete()) {
                Optional<Member> nested = s.declaration().findMember(memberName);
                if (nested.isPresent()) {
                    return nested;
                }
            }
            if (member.isAnonymous() && member.type() instanceof UnionType u
                    && u.declaration().isComplete()) {
                Optional<Member> nested = u.declaration().findMember(memberName);
                if (nested.isPresent()) {
                    return nested;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Validates that this declaration may receive the body kind a completion supplies: a
     * completion is tag-specific, and a declaration may only be defined once.
     */
    private void checkCompletable(Kind requiredKind, boolean wantEnum) {
        if ((kind == requiredKind) != wantEnum) {
            throw new IllegalStateException(this + " cannot be completed this way.");
        }
        if (definitionSpan != null) {
            throw new IllegalStateException(this + " already defined.");
        }
    }

    /** The tag, e.g. {@code struct node} or {@code struct <unnamed tag#7>}. */
    @Override
    public String toString() {
        return kind.keyword() + ' ' + (name == null ? "<unnamed tag#" + id + '>' : name);
    }
}
