package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.IntegerType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * Analyzes initializers: {@link #analyze} handles the top level and
 * {@link #initialize} dispatches on braced and expression initializers, with
 * a cursor per aggregate level ({@link Cursor}). Designated initializers
 * select subobjects by array position or member name. Each resolved
 * initializer becomes an {@link InitialWrite}; writes are kept sorted in
 * {@link Writes}, a later write replacing the earlier writes it overlaps, and
 * overridden designated initializers are reported. Constant and constexpr
 * checks are applied per initializing expression, and excess initializers are
 * reported while the walk continues.
 */
final class InitializerAnalyzer {
    final Analysis analysis;
    final DataLayout layout;

    /** A resolved position being initialized. */
    @RecordInfo({"type", "offset", "bitOffset", "bitWidth"})
    private record Target(CType type, long offset, int bitOffset, int bitWidth) {
        // A bit width of 0 means the target is not a bit-field.
        static Target of(CType type, long offset) {
            return new Target(type, offset, 0, 0);
        }
    }

    /** Bit ranges written so far, sorted by start bit, later writes winning. */
    private static final class Writes {
        /** Start bit to write. */
        private final TreeMap<Long, InitialWrite> byStartBit = new TreeMap<>();
        /**
         * Both flags are fixed per top-level initializer and checked for every expression it
         * contains.
         */
        final boolean requireConstant;
        final boolean constexpr;
        int silencedOverrides;

        Writes(boolean requireConstant, boolean constexpr) {
            this.requireConstant = requireConstant;
            this.constexpr = constexpr;
        }

        void add(InitialWrite write) {
            long start = startBit(write);
            long end = endBit(write);
            // Earlier writes overlapping the new one are dropped.
            Map.Entry<Long, InitialWrite> earlier = byStartBit.lowerEntry(start);
            // Stored writes never overlap one another, so only the nearest write starting before
            // the new one can reach across its start. For example, a 4-byte write at byte 0 (bits
            // 0 to 32) is dropped when a 1-byte write lands at byte 2 (bits 16 to 24).
            if (earlier != null && endBit(earlier.getValue()) > start) {
                byStartBit.remove(earlier.getKey());
            }
            // Writes starting inside the new range are covered by it and removed. The end is
            // exclusive, so a write starting exactly at the new end survives.
            byStartBit.subMap(start, true, end, false).clear();
            byStartBit.put(start, write);
        }

        boolean anyWithin(long start, long end) {
            Map.Entry<Long, InitialWrite> earlier = byStartBit.lowerEntry(start);
            return (earlier != null && endBit(earlier.getValue()) > start)
                || !byStartBit.subMap(start, true, end, false).isEmpty();
        }

        List<InitialWrite> sorted() {
            return new ArrayList<>(byStartBit.values());
        }

        private static long startBit(InitialWrite write) {
            // For example, byte offset 4 with bit offset 3 starts at bit 35.
            return write.offset() * 8L + write.bitOffset();
        }

        private static long endBit(InitialWrite write) {
            // A non-bit-field ends at its last whole byte, so a 4-byte write at offset 2 covers
            // bits 16 to 48.
            return write.isBitField()
                ? startBit(write) + write.bitWidth()
                : (write.offset() + write.size()) * 8L;
        }
    }

    InitializerAnalyzer(Analysis analysis) {
        this.analysis = analysis;
        this.layout = analysis.layout;
    }

    Initialization analyze(CType type, Initializer initializer, boolean requireConstant, boolean constexpr, Span span) {
        Writes writes = new Writes(requireConstant, constexpr);
        boolean braced = initializer instanceof BracedInitializer;
        CType completed;
        // An incomplete non-array type or a function type is reported. int is used so a size can
        // still be computed.
        if ((!type.isComplete() && !type.isArray()) || type.isFunction()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
            skip(initializer);
            completed = IntegerType.INT;
        } else if (Conversions.isVariablyModified(type)) {
            // A variably modified type is not initialized here; only the expressions are analyzed.
            skip(initializer);
            completed = IntegerType.INT;
        } else {
            completed = initialize(writes, Target.of(type, 0), initializer);
        }
        // An unknown-length array still without a length, as with empty braces, is reported and
        // given length 1 so its size is defined.
        if (completed instanceof ArrayType array && !array.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
            completed = ArrayType.of(array.element(), 1);
        }
        long size = layout.sizeOf(completed);
        // Braced initializers and those required to be constant both count as static
        // initialization.
        boolean staticInitialization = braced || requireConstant;
        return new Initialization(completed, size, staticInitialization, writes.sorted());
    }

    /**
     * Initializes one object, returning the (possibly completed) type.
     */
    CType initialize(Writes writes, Target target, Initializer initializer) {
        return switch (initializer) {
            case ExpressionInitializer expression -> expressionInitializer(writes, target, expression.expression());
            case BracedInitializer braces -> bracedInitializer(writes, target, braces);
        };
    }

    /**
     * Initializes an aggregate or single object from one expression, handling
     * the string literal case (a character array receives the string's
     * characters, which may be fewer, equal, or more than the array).
     */
    CType expressionInitializer(Writes writes, Target target, Expression expression) {
        CType type = target.type();
        if (type instanceof ArrayType array) {
            StringLiteral literal = stringLiteral(expression);
            if (literal != null && isCharacterArray(array, literal)) {
                return stringInitializer(writes, array, literal, expression, target.offset());
            }
            analysis.expressions.value(expression);
            analysis.report(DiagnosticCode.TYPE_MISMATCH, expression.span(),
                "context", Phrase.INITIALIZER, "expected", Phrase.BRACED_INITIALIZER,
                "actual", Analysis.spell(analysis.infoOf(expression).type()), "type", Analysis.spell(type));
            // An unknown-length array is given length 1 here, so the caller always gets a complete
            // array type.
            return array.isComplete() ? type : ArrayType.of(array.element(), 1);
        }
        if (!type.isComplete() || type.isFunction()) {
            // An incomplete or function type takes no value; the expression is only analyzed.
            analysis.expressions.value(expression);
            return type;
        }
        ExpressionAnalyzer.Assigned assigned = analysis.expressions.assignChecked(type, expression, Phrase.INITIALIZER);
        ConstantValue constant = assigned.constant();
        // Only a valid assignment is checked. The constexpr check runs only when a constant value
        // exists.
        if (writes.requireConstant && assigned.valid() && constant == null) {
            analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, expression.span());
        } else if (writes.constexpr && assigned.valid() && constant != null) {
            checkConstexprValue(type, expression);
        }
        // The write uses the unqualified type and the whole object size, narrowed to its bits for
        // a bit-field.
        writes.add(new InitialWrite(target.offset(), type.unqualified(), layout.sizeOf(type),
            target.bitOffset(), target.bitWidth(), new InitialValue.ExpressionValue(expression, constant)));
        return type;
    }

    /**
     * A {@code constexpr} initializer's value must suit its type: a pointer
     * needs a null pointer constant (null or integer zero), an integer needs
     * an integer constant whose value it represents, a floating type needs a
     * value it represents exactly.
     */
    private void checkConstexprValue(CType type, Expression expression) {
        CType target = type.unqualified();
        ExpressionInfo info = analysis.infoOf(expression);
        ConstantValue constant = info.constant();
        if (constant == null) {
            return; // no constant value
        }
        // Integer zero counts as a null pointer constant: 0 passes, 1 is reported.
        if (target.isPointer()) {
            if (constant instanceof NullPointerValue
                || (constant instanceof IntegerValue zero && zero.isZero())) {
                return;
            }
            reportConstexpr(expression, Phrase.NULL_POINTER_CONSTANT, Analysis.spell(info.type()));
        } else if (target.isInteger()) {
            // A floating constant is reported even when its value is whole, such as 2.0 for an
            // int.
            if (constant instanceof FloatingValue) {
                reportConstexpr(expression, Phrase.INTEGER_CONSTANT_EXPRESSION,
                    Analysis.spell(info.type()));
            } else if (constant instanceof IntegerValue exact) {
                BigInteger value = exact.value();
                if (!representable(value, target)) {
                    reportConstexpr(expression, Phrase.VALUE_REPRESENTABLE_IN,
                        value.toString(), "type", Analysis.spell(target));
                }
            }
        } else if (target.isFloating() && constant instanceof FloatingValue exact) {
            double value = exact.value();
            // Rounding through the target keeps the value exactly
            // when the target represents it.
            FloatingValue rounded = analysis.constants.floating(value, target);
            // Double.compare tells -0.0 from 0.0 and treats NaN as equal to itself. For a float
            // target, 0.5 survives rounding unchanged, while 0.1 does not and is reported.
            boolean exactlyRepresentable = Double.compare(rounded.value(), value) == 0;
            if (!exactlyRepresentable) {
                reportConstexpr(expression, Phrase.VALUE_REPRESENTABLE_IN,
                    exact.spelling(), "type", Analysis.spell(target));
            }
        }
    }

    private void reportConstexpr(Expression expression, Phrase expected, String actual, Object... extra) {
        List<Object> arguments = new ArrayList<>();
        Collections.addAll(arguments, "context", Phrase.CONSTEXPR_INITIALIZER, "expected", expected, "actual", actual);
        Collections.addAll(arguments, extra);
        analysis.report(DiagnosticCode.TYPE_MISMATCH, expression.span(), arguments.toArray());
    }

    private boolean representable(BigInteger value, CType target) {
        if (target instanceof IntegerType i && i.isBool()) {
            // Only 0 and 1 are accepted for bool, so 2 is reported even though it would convert to
            // true.
            return value.signum() == 0 || value.equals(BigInteger.ONE); // only false and true.
        }
        return analysis.constants.fits(value, target);
    }

    /**
     * The string literal, looking through redundant parentheses, or null.
     */
    static @Nullable StringLiteral stringLiteral(Expression expression) {
        return switch (expression) {
            case StringLiteral literal -> literal;
            // Any depth of parentheses is looked through, so (("a")) gives the literal.
            case ParenthesizedExpression parenthesized -> stringLiteral(parenthesized.expression());
            default -> null;
        };
    }

    boolean isCharacterArray(ArrayType array, StringLiteral literal) {
        // The literal's type is taken to be an array of an integer type, as both casts require.
        CType literalElement = ((ArrayType) analysis.expressions.analyze(literal).type()).element();
        CType element = array.element().unqualified();
        // A literal of a character kind may initialize any array of a character kind. Other
        // literals need an element type equal to their own.
        return element instanceof IntegerType type
            && (ExpressionAnalyzer.isCharacterKind(((IntegerType) literalElement).kind())
                ? ExpressionAnalyzer.isCharacterKind(type.kind())
                : element.equals(literalElement));
    }

    /**
     * Initializes a character array from a string literal, sizing it when the
     * extent is unknown and staying within the extent when it is known.
     */
    private CType stringInitializer(
        Writes writes, ArrayType array, StringLiteral literalNode, Expression expression, long offset) {
        ExpressionInfo info = analysis.expressions.analyze(literalNode);
        analysis.recordConverted(literalNode, info.type());
        // The parentheses get the same converted type as the literal inside them.
        if (expression instanceof ParenthesizedExpression) {
            analysis.expressions.analyze(expression);
            analysis.recordConverted(expression, info.type());
        }
        Integer index = analysis.tables.stringIndices.get(literalNode);
        telretra.lang.lex.StringLiteral literal = analysis.tables.stringConstants
            .get(index == null ? 0 : index);
        long literalLength = literal.length();
        ArrayType completed = array.length() == ArrayType.UNKNOWN_LENGTH
            ? ArrayType.of(array.element(), literalLength)
            : array;
        // A string initializing a known-size array writes only as many
        // characters as fit, silently; only an excess past the terminator is
        // reported.
        long copied = Math.min(literalLength, completed.length());
        // Take a literal length of 4, three characters and the terminator. char[3] copies 3 with
        // no report, char[2] copies 2 and reports actual 3, and an unknown extent becomes char[4].
        if (literalLength - 1 > completed.length()) {
            analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, expression.span(),
                "expected", completed.length(), "actual", literalLength - 1);
        }
        writes.add(new InitialWrite(offset, completed, layout.sizeOf(completed), 0, 0,
            new InitialValue.StringValue(literal, copied)));
        return completed;
    }

    /**
     * Initializes a braced initializer: a character array gets a single string
     * literal; an aggregate or union gets designators and positional entries;
     * a scalar gets a single entry (the rest is excess).
     */
    CType bracedInitializer(Writes writes, Target target, BracedInitializer braces) {
        List<InitializerListEntry> entries = braces.entries();
        CType type = target.type();
        // An additional brace level around a character array holding a string literal.
        Expression literal = type instanceof ArrayType array ? bracedString(array, entries) : null;
        // {"abc"} for a character array acts as "abc"; any further entries are excess.
        if (literal != null) {
            CType completed = expressionInitializer(writes, target, literal);
            if (entries.size() > 1) {
                // The actual count reported is the total number of entries.
                analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, entries.get(1).span(),
                    "expected", 1, "actual", entries.size());
                skip(entries.subList(1, entries.size()));
            }
            return completed;
        }
        // Arrays and records walk their entries with a cursor.
        if (type.isArray() || type.isRecord()) {
            if (!type.isComplete() && !type.isArray()) {
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, braces.span(), "type", Analysis.spell(type));
                skip(entries);
                return type;
            }
            Cursor cursor = new Cursor(writes, type, target.offset(), true);
            // A braced cursor never returns -1, and each call moves past at least one entry, so
            // this loop ends.
            for (int position = 0; position < entries.size(); ) {
                position = cursor.consume(entries, position);
            }
            return cursor.completedType(braces.span());
        }
        // A scalar takes a single braced entry.
        if (entries.isEmpty()) {
            return type;
        }
        InitializerListEntry first = RuntimeCompat.getFirst(entries);
        if (first.designation() != null) {
            // A scalar takes no designator.
            analysis.report(DiagnosticCode.TYPE_MISMATCH, first.designation().span(),
                "context", Phrase.DESIGNATOR, "expected", Phrase.ARRAY_STRUCT_OR_UNION, "actual", Analysis.spell(type));
            // The designator's indices are still evaluated, and the first initializer is still
            // applied to the scalar.
            skipDesignation(first.designation());
        }
        initialize(writes, target, first.initializer());
        if (entries.size() > 1) {
            analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, entries.get(1).span(),
                "expected", 1, "actual", entries.size());
            skip(entries.subList(1, entries.size()));
        }
        return type;
    }

    private @Nullable Expression bracedString(ArrayType array, List<InitializerListEntry> entries) {
        return !entries.isEmpty()
                && RuntimeCompat.getFirst(entries).designation() == null
                && RuntimeCompat.getFirst(entries).initializer() instanceof ExpressionInitializer expression
                && stringLiteral(expression.expression()) != null
                && isCharacterArray(array, stringLiteral(expression.expression()))
            ? expression.expression()
            : null;
    }

    /**
     * Entries that are dropped are still analyzed, though nothing is written for them.
     */
    private void skip(List<InitializerListEntry> entries) {
        for (InitializerListEntry entry : entries) {
            skipDesignation(entry.designation());
            skip(entry.initializer());
        }
    }

    void skipDesignation(@Nullable Designation designation) {
        if (designation == null) {
            return;
        }
        // Only array indices are evaluated; member names need no analysis.
        for (Designator designator : designation.designators()) {
            if (designator instanceof ArrayDesignator array) {
                analysis.expressions.value(array.index());
            }
        }
    }

    void skip(Initializer initializer) {
        switch (initializer) {
            case ExpressionInitializer expression -> analysis.expressions.value(expression.expression());
            case BracedInitializer braces -> skip(braces.entries());
        }
    }

    /**
     * Walks one aggregate level: a cursor and array length maintained while
     * entries are consumed, with array sizing and designated-initializer
     * resolution shared across the recursive levels designators create.
     */
    private final class Cursor {
        private final Writes writes;
        private final CType type;
        private final long base;
        private final boolean braced;
        private final DataLayout.@Nullable RecordLayout recordLayout;
        private final @Nullable ArrayType array;
        private long index;
        private long discoveredLength;
        private boolean excessReported;
        private boolean unionFilled;

        /**
         * braced is false for a level entered by brace elision or opened for a nested designator.
         */
        Cursor(Writes writes, CType type, long base, boolean braced) {
            this.writes = writes;
            this.type = type;
            this.base = base;
            this.braced = braced;
            TagDeclaration tag = Conversions.recordTag(type);
            this.recordLayout = tag == null ? null : layout.layoutOf(tag);
            this.array = type instanceof ArrayType array ? array : null;
        }

        private int memberCount() {
            return recordLayout == null ? 0 : recordLayout.members().size();
        }

        private boolean arrayLengthKnown(){
            return array != null && array.length() != ArrayType.UNKNOWN_LENGTH;
        }

        CType completedType(Span span) {
            // An unknown length is set only when something was placed. Otherwise the type stays
            // incomplete for the caller to report.
            if (array != null && !arrayLengthKnown() && discoveredLength > 0) {
                return analysis.types.boundedArray(array.element(), BigInteger.valueOf(discoveredLength), span);
            }
            return type;
        }

        private boolean isFull() {
            if (array != null) {
                // An array of unknown length is never full; it grows with each entry.
                return arrayLengthKnown()
                    && index >= array.length();
            }
            if (type instanceof UnionType) {
                return unionFilled;
            }
            return index >= memberCount();
        }

        /**
         * Consumes one entry — positional or designated — returning the index
         * of the next entry, or {@code -1} when a level without braces meets a
         * designated or excess entry (handing the entry up).
         */
        int consume(List<InitializerListEntry> entries, int position) {
            InitializerListEntry entry = entries.get(position);
            if (entry.designation() != null) {
                // A level opened by brace elision hands a designated entry to the enclosing braced
                // level, which resolves the whole designator.
                if (!braced) {
                    return -1; 
                }
                return designated(entries, position);
            }
            if (isFull()) {
                if (!braced) {
                    return -1; 
                }
                // Excess is reported once per brace level. For an array the actual count is the
                // current index plus the positional entries left; for a record it is one past the
                // member count.
                if (!excessReported) {
                    excessReported = true;
                    analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, entry.span(),
                        "expected", array != null ? array.length() : (long) memberCount(), "actual",
                        array != null ? countPositional(entries, position) : (long) memberCount() + 1);
                }
                skip(entry.initializer());
                return position + 1;
            }
            Target target = current();
            // With no subobject here, the entry is only analyzed and the position still advances.
            if (target == null) {
                // Passing over trailing unnamed bit-fields can leave this level full, and the entry
                // is then handled as excess or handed up.
                if (isFull()) {
                    return consume(entries, position);
                }
                skip(entry.initializer());
                advance();
                return position + 1;
            }
            int next = fill(entries, position, target);
            advance();
            return next;
        }

        private long countPositional(List<InitializerListEntry> entries, int from) {
            // This starts from the elements already placed, so {1, 2, 3} for int[2] reports actual
            // 3.
            long count = index;
            for (int i = from; i < entries.size() && entries.get(i).designation() == null; i++) {
                count++;
            }
            return count;
        }

        /**
         * Fills the current subobject from the entry: a brace initializes it
         * directly, a string literal for a character array or a compatible
         * record value initializes it directly, and anything else begins
         * consuming the following entries for it.
         */
        private int fill(List<InitializerListEntry> entries, int position, Target target) {
            Initializer initializer = entries.get(position).initializer();
            CType subtype = target.type();
            if (initializer instanceof BracedInitializer braces) {
                bracedInitializer(writes, target, braces);
                return position + 1;
            }
            Expression expression = ((ExpressionInitializer) initializer).expression();
            if (!subtype.isArray() && !subtype.isRecord()) { // A scalar member.
                expressionInitializer(writes, target, expression);
                return position + 1;
            }
            StringLiteral literal = stringLiteral(expression);
            if (subtype instanceof ArrayType array && literal != null && isCharacterArray(array, literal)) {
                expressionInitializer(writes, target, expression);
                return position + 1;
            }
            if (subtype.isRecord()) {
                // A compatible value initializes the record directly.
                ExpressionInfo info = analysis.expressions.analyze(expression);
                // A record expression of compatible type is taken whole instead of starting brace
                // elision.
                if (Conversions.valueType(info.type()).isCompatibleWith(subtype.unqualified())) {
                    expressionInitializer(writes, target, expression);
                    return position + 1;
                }
            }
            // An aggregate subobject without braces: it is filled from the following entries.
            Cursor inner = new Cursor(writes, subtype, target.offset(), false);
            int next = position;
            while (next < entries.size() && !inner.isFull()) {
                int consumed = inner.consume(entries, next);
                if (consumed < 0) {
                    break;
                }
                next = consumed;
            }
            // Nothing was consumed when the inner aggregate is full from the start, such as a
            // zero-length array or a record without members. The entry is dropped so the walk
            // still advances.
            if (next == position) {
                skip(entries.get(position).initializer());
                return position + 1;
            }
            return next;
        }

        /**
         * Resolves and initializes a designated entry, advancing the
         * enclosing cursors and consuming following entries for a nested
         * subobject that is not braced.
         */
        private int designated(List<InitializerListEntry> entries, int position) {
            InitializerListEntry entry = entries.get(position);
            Designation designation = entry.designation();
            if (designation == null) {
                return position;
            }
            List<Cursor> chain = new ArrayList<>();
            Target target = resolve(designation.designators(), 0, type, base, this, chain);
            if (target == null) {
                skipDesignation(designation);
                skip(entry.initializer());
                return position + 1;
            }
            // This is the same bit range as Writes.endBit: a bit-field spans its width and
            // anything else whole bytes. A zero-size target gives an empty range and is never
            // counted as an override.
            long start = target.offset() * 8 + target.bitOffset();
            long end = target.bitWidth() > 0
                ? start + target.bitWidth()
                : (target.offset() + layout.sizeOf(target.type())) * 8;
            boolean overridden = end > start && writes.anyWithin(start, end);
            // silencedOverrides is nonzero while an overriding entry is being initialized, so
            // writes nested inside it do not report again. Only the outermost overriding
            // designator is reported.
            if (overridden && writes.silencedOverrides == 0) {
                analysis.report(DiagnosticCode.OVERRIDDEN_INITIALIZER, designation.span(), "designator", spell(designation.designators()));
            }
            if (overridden) {
                writes.silencedOverrides++;
            }
            initialize(writes, target, entry.initializer());
            if (overridden) {
                writes.silencedOverrides--;
            }
            // Every level on the chain moves past the subobject it designated, so positional
            // entries that follow continue after it. For a union this also marks it filled.
            for (Cursor cursor : chain) {
                cursor.advance();
            }
            // Consume following entries for the designated subobject, when it is not braced.
            int next = position + 1;
            // Levels are drained deepest first. Level 0 is this cursor, which the caller's loop
            // continues. For example, after .a.b = 1, 2 the 2 goes to the member after b inside a.
            for (int level = chain.size() - 1; level >= 1; level--) {
                Cursor inner = chain.get(level);
                while (next < entries.size() && !inner.isFull()) {
                    int consumed = inner.consume(entries, next);
                    if (consumed < 0) {
                        // A designated or excess entry hands control back to this level.
                        return next;
                    }
                    next = consumed;
                }
            }
            return next;
        }

        private String spell(List<Designator> designators) {
            StringBuilder text = new StringBuilder();
            for (Designator designator : designators) {
                switch (designator) {
                    case MemberDesignator member -> text.append('.').append(member.member().name());
                    case ArrayDesignator array -> text.append('[')
                        .append(analysis.infoOf(array.index()).constant() instanceof IntegerValue value
                            ? value.value().toString() : "?")
                        .append(']');
                }
            }
            return text.toString();
        }

        /**
         * Resolves the subobject a designator list names, recording at each
         * level the cursor whose index advances by that level's designator.
         * Returns null after reporting when resolution fails.
         */
        private @Nullable Target resolve(
            List<Designator> designators, int depth, CType objectType, long objectBase, Cursor owner, List<Cursor> chain) {
            // The owner is recorded before its designator is resolved, so each cursor on the
            // chain comes before the cursors nested within it.
            chain.add(owner);
            Target resolvedTarget = switch (designators.get(depth)) {
                case ArrayDesignator arrayDesignator -> arrayDesignator(arrayDesignator, objectType, objectBase, owner);
                case MemberDesignator memberDesignator -> memberDesignator(memberDesignator, objectType, objectBase, owner);
            };
            if (resolvedTarget == null) {
                return null;
            }
            if (designators.get(depth) instanceof MemberDesignator && owner.recordLayout != null) {
                DataLayout.MemberLayout holder = owner.recordLayout.members().get((int) owner.index);
                // A member reached through an anonymous member is resolved again inside it, so
                // that level joins the chain and following entries continue within it.
                if (holder.member().isAnonymous() && holder.member().type().isRecord()) {
                    long holderBase = objectBase + holder.byteOffset();
                    Cursor anonymous = new Cursor(writes, holder.member().type(), holderBase, false);
                    return resolve(designators, depth, holder.member().type(), holderBase, anonymous, chain);
                }
            }
            if (depth + 1 < designators.size()) {
                if (!resolvedTarget.type().isArray() && !resolvedTarget.type().isRecord()) {
                    analysis.report(DiagnosticCode.TYPE_MISMATCH, designators.get(depth + 1).span(),
                        "context", Phrase.DESIGNATOR, "expected", Phrase.ARRAY_STRUCT_OR_UNION,
                        "actual", Analysis.spell(resolvedTarget.type()));
                    return null;
                }
                // This cursor is not braced, so after the designated entry it stops at any
                // designated or excess entry.
                Cursor inner = new Cursor(writes, resolvedTarget.type(), resolvedTarget.offset(), false);
                return resolve(designators, depth + 1, resolvedTarget.type(), resolvedTarget.offset(), inner, chain);
            }
            return resolvedTarget;
        }

        private @Nullable Target arrayDesignator(
            ArrayDesignator designator, CType objectType, long objectBase, Cursor owner) {
            if (!(objectType instanceof ArrayType array)) {
                analysis.report(DiagnosticCode.TYPE_MISMATCH, designator.span(),
                    "context", Phrase.DESIGNATOR, "expected", Phrase.ARRAY, "actual", Analysis.spell(objectType));
                // The index is still evaluated so its expression is analyzed, though nothing is
                // initialized.
                analysis.expressions.integerConstant(designator.index());
                return null;
            }
            IntegerValue value = analysis.expressions.integerConstant(designator.index());
            if (value == null) {
                return null;
            }
            boolean known = array.length() != ArrayType.UNKNOWN_LENGTH;
            // For an array of unknown length, an index whose array would be too
            // large is handed to boundedArray for diagnosis and initializes nothing.
            if (!known && value.value().signum() >= 0) {
                BigInteger needed = value.value().add(BigInteger.ONE);
                // Indices of 2^62 or more go straight to boundedArray, which keeps
                // needed.longValue() exact. Negative indices skip this check and are reported as
                // excess below.
                if (value.value().bitLength() >= 62
                    || !layout.fitsObjectSize(array.element(), needed.longValue())) {
                    analysis.types.boundedArray(array.element(), needed, designator.span());
                    return null;
                }
            }
            // -1 marks an index too large for a long and falls into the excess report with
            // negative indices. For an unknown length the expected count is reported as 0.
            long elementIndex = value.value().bitLength() < 62 ? value.longValue() : -1;
            if (elementIndex < 0 || (known && elementIndex >= array.length())) {
                analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, designator.span(),
                    "expected", known ? array.length() : 0L, "actual", value.value());
                return null;
            }
            // Positional entries after a designator continue from the element after this one, once
            // advance runs.
            owner.index = elementIndex;
            if (!known) {
                // For example, {[5] = 1} gives an unknown-length array a discovered length of 6.
                owner.discoveredLength = Math.max(owner.discoveredLength, elementIndex + 1);
            }
            long elementSize = layout.sizeOf(array.element());
            return Target.of(array.element(), objectBase + elementIndex * elementSize);
        }

        private @Nullable Target memberDesignator(
            MemberDesignator designator, CType objectType, long objectBase, Cursor owner) {
            TagDeclaration objectTag = Conversions.recordTag(objectType);
            if (objectTag == null || !objectTag.isComplete()) {
                analysis.report(DiagnosticCode.TYPE_MISMATCH, designator.span(),
                    "context", Phrase.DESIGNATOR, "expected", Phrase.STRUCT_OR_UNION, "actual", Analysis.spell(objectType));
                return null;
            }
            String name = designator.member().name();
            MemberPath path = MemberPath.find(layout, objectTag, name);
            if (path == null) {
                List<String> names = new ArrayList<>();
                MemberPath.collectNames(objectTag, names);
                String similar = Similarity.closest(name, names);
                analysis.reportWithSimilar(DiagnosticCode.NO_SUCH_MEMBER, designator.member().span(), "similar_member", similar,
                    analysis.expressions.similarMemberSpan(objectTag, similar),
                    RuntimeCompat.listOf(new Object[]{"name", name, "type", Analysis.spell(objectType.unqualified())}));
                return null;
            }
            // Move this level's cursor onto the direct member (or the
            // anonymous member holding it).
            owner.index = directMemberIndex(objectTag, path);
            TagDeclaration.Member member = path.member();
            return new Target(member.type(), objectBase + path.offset(),
                member.isBitField() ? path.bitOffset() : 0,
                member.isBitField() ? member.bitWidth() : 0);
        }

        /**
         * This relies on the layout listing members in the same order as the declaration, since
         * index i is read from both lists.
         */
        private int directMemberIndex(TagDeclaration objectTag, MemberPath path) {
            List<TagDeclaration.Member> members = objectTag.members();
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).equals(path.member())) {
                    return i;
                }
            }
            // Reached through an anonymous member: the last one starting at or before it that
            // holds its name, as the anonymous members of a union all start at 0.
            List<DataLayout.MemberLayout> entries = layout.layoutOf(objectTag).members();
            // For example, with anonymous members at byte offsets 0 and 8 and the named member
            // found at offset 12, the one at 8 is chosen.
            for (int i = members.size() - 1; i >= 0; i--) {
                if (members.get(i).isAnonymous() && entries.get(i).byteOffset() <= path.offset()
                        && Conversions.recordTag(members.get(i).type()) instanceof TagDeclaration holder
                        && MemberPath.find(layout, holder, path.member().name()) != null) {
                    return i;
                }
            }
            // When no anonymous member starts early enough, the cursor lands on the first member.
            return 0;
        }

        /**
         * The subobject at the current position, passing over unnamed
         * bit-fields; null when there is none or it takes no initializer.
         */
        private @Nullable Target current() {
            if (array != null) {
                if (!arrayLengthKnown()) {
                    // An unknown-length array grows to cover every position filled, so {1, 2, 3}
                    // discovers length 3.
                    discoveredLength = Math.max(discoveredLength, index + 1);
                }
                return Target.of(array.element(), base + index * layout.sizeOf(array.element()));
            }
            if (recordLayout != null && index < memberCount()) {
                DataLayout.MemberLayout entry = recordLayout.members().get((int) index);
                TagDeclaration.Member member = entry.member();
                if (member.isBitField() && member.name() == null) { // an unnamed bit-field takes no initializer.
                    // Recursion passes over consecutive unnamed bit-fields. Running past the last
                    // member returns null.
                    index++;
                    return current();
                }
                // A zero-length array member takes no initializer.
                CType type = member.type();
                // Returning null makes consume analyze and drop the entry at this position and
                // move past the member.
                if (type instanceof ArrayType members && members.length() == 0) {
                    return null;
                }
                return new Target(member.type(), base + entry.byteOffset(),
                    member.isBitField() ? entry.bitOffset() : 0,
                    member.isBitField() ? member.bitWidth() : 0);
            }
            return null;
        }

        private void advance() {
            index++;
            // A union takes one initializer. After any member, positional or designated, further
            // positional entries are excess.
            if (type instanceof UnionType) {
                unionFilled = true;
            }
        }

    }

}
