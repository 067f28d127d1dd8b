/*
 * Finds calls to the stdio printf and scanf functions, turns each literal format into an ordered
 * list of expected argument types, and compares the call's remaining arguments against that list
 * in order. check resolves stdio.h in the source manager and then walks the whole translation
 * unit. checkCall picks the format position, formatWants and its print or scan helper build the
 * Want list, and matches compares types. Every problem goes to the sink as
 * FORMAT_ARGUMENT_MISMATCH, with a reason of type, missing_address, too_few or too_many.
 */
package telretra.lang.sema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.libc.FormatSpec;
import telretra.lang.libc.ScanSpec;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.CType;
import telretra.lang.types.EnumType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.IntegerKind;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.VoidType;

/// Checks calls to the printf family and scanf declared in stdio.h whose
/// format argument is a byte string literal against the converted types of
/// the remaining arguments. Formats that cannot be analysed are skipped.
public final class FormatCheck {
    private static final String STDIO = StandardHeaders.pathOf("stdio.h");

    private FormatCheck() {
    }

    public static void check(SemanticModel model, SourceManager sources, DiagnosticSink sink) {
        // When stdio.h was never loaded, no function can be declared there, so the walk is skipped
        // entirely.
        Optional<SourceFile> stdio = sources.find(STDIO);
        if (stdio.isEmpty()) {
            return;
        }
        walk(model.translationUnit(), model, stdio.get().id(), sink);
    }

    /**
     * Pre-order recursion: a call is checked before its children, so calls nested inside arguments
     * are checked as well.
     */
    private static void walk(AstNode node, SemanticModel model, int stdioFile, DiagnosticSink sink) {
        if (node instanceof CallExpression call) {
            checkCall(call, model, stdioFile, sink);
        }
        for (AstNode child : node.children()) {
            walk(child, model, stdioFile, sink);
        }
    }

    private static void checkCall(CallExpression call, SemanticModel model, int stdioFile,
            DiagnosticSink sink) {
        // Only a possibly parenthesised identifier that resolves to a FunctionSymbol qualifies, so
        // `(printf)(...)` is checked but calls through other callee expressions are not.
        Expression callee = unwrap(call.callee());
        if (!(callee instanceof IdentifierExpression identifier)
                || !(model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol function)) {
            return;
        }
        // A same-named function declared outside stdio.h is ignored.
        if (function.span().sourceId() != stdioFile) {
            return;
        }
        // Position of the format argument, e.g. snprintf(buf, n, fmt, ...) gives 2; any other name
        // gives -1 and the call is skipped.
        int formatIndex = switch (function.name()) {
            case "printf", "scanf" -> 0;
            case "fprintf", "sprintf" -> 1;
            case "snprintf" -> 2;
            default -> -1;
        };
        List<Expression> arguments = call.arguments();
        // Also skips calls too short to contain the format, such as fprintf(stream).
        if (formatIndex < 0 || formatIndex >= arguments.size()) {
            return;
        }
        Expression format = arguments.get(formatIndex);
        boolean scan = function.name().equals("scanf");
        List<Want> wants = formatWants(format, model, scan);
        if (wants == null) {
            return;  // format not analysable
        }
        // Each Want consumes exactly one argument, starting right after the format.
        int argument = formatIndex + 1;
        for (Want want : wants) {
            // Arguments ran out: the error is placed on the format itself and checking stops,
            // since later Wants have nothing to compare.
            if (argument == arguments.size()) {
                report(sink, format, function, argument, want.conversion, want.expected,
                        "none", "too_few");
                return;
            }
            Expression actual = arguments.get(argument);
            CType converted = model.convertedType(actual);
            if (!matches(want.type, converted)) {
                // For scanf, a non-pointer argument is reported as a missing address: scanf("%d",
                // x) with int x gives missing_address, while scanf("%d", &l) with long l gives
                // type.
                String reason = scan && !(converted.unqualified() instanceof PointerType) ? "missing_address" : "type";
                report(sink, actual, function, argument, want.conversion, want.expected,
                        converted.spelling(), reason);
            }
            argument++;
        }
        // Only the first surplus argument is reported.
        if (argument < arguments.size()) {
            Expression extra = arguments.get(argument);
            report(sink, extra, function, argument, "none", "none",
                    model.convertedType(extra).spelling(), "too_many");
        }
    }

    private static void report(DiagnosticSink sink, Expression at, FunctionSymbol function,
            int argument, String conversion, String expected, String actual, String reason) {
        // The position is one-based, so in printf("%d", x) the argument x at index 1 is reported
        // as position 2.
        sink.report(DiagnosticCode.FORMAT_ARGUMENT_MISMATCH, at.span(),
                "function", function.name(), "position", argument + 1,
                "conversion", conversion, "expected", expected,
                "actual", actual, "reason", reason);
    }

    /**
     * Strips any number of nested parentheses.
     */
    private static Expression unwrap(Expression expression) {
        Expression current = expression;
        while (current instanceof ParenthesizedExpression parenthesized) {
            current = parenthesized.expression();
        }
        return current;
    }

    private static @Nullable List<Want> formatWants(Expression format, SemanticModel model, boolean scan) {
        Expression unwrapped = unwrap(format);
        if (unwrapped instanceof StringLiteral literal) {
            telretra.lang.lex.StringLiteral decoded = model.stringLiteralOf(literal);
            // Literals without a byte-encoded prefix are treated as unanalysable.
            if (!decoded.prefix().isByteEncoded()) {
                return null;
            }
            byte[] spelling = decoded.bytes();
            // the format ends at the first NUL
            int length = 0;
            // "a%d\0%s" is checked as "a%d" only.
            while (length < spelling.length && spelling[length] != 0) {
                length++;
            }
            byte[] runtime = Arrays.copyOf(spelling, length);
            return scan ? scanWants(runtime) : printWants(runtime);
        }
        return null;
    }

    /// `null` = format not analysable (unsupported conversion shape).
    private static @Nullable List<Want> printWants(byte[] format) {
        List<Want> wants = new ArrayList<>();
        int index = 0;
        while (index < format.length) {
            if (format[index] != '%') {
                index++;
                continue;
            }
            // spec.end() is where scanning resumes, just past this specification.
            FormatSpec spec = FormatSpec.parse(format, index);
            index = spec.end();
            char conversion = spec.conversion();
            boolean widecharOrString = spec.length() == FormatSpec.LengthModifier.L
                    && (conversion == 'c' || conversion == 's');
            // Invalid specs, %n, and %c or %s with the L length modifier make the whole format
            // unanalysable, so the call is skipped rather than partially checked.
            if (!spec.isValid() || conversion == 'n' || widecharOrString) {
                return null;
            }
            // "%%" consumes no argument.
            if (conversion == '%') {
                continue;
            }
            String spelling = spec.spelling(format);
            // A width or precision of -2 adds an int Want ahead of the conversion's own, width
            // before precision, matching the argument order.
            if (spec.width() == -2) {
                wants.add(new Want(spelling, INT, "int"));
            }
            if (spec.precision() == -2) {
                wants.add(new Want(spelling, INT, "int"));
            }
            wants.add(printWant(spec, spelling));
        }
        return wants;
    }

    private static Want printWant(FormatSpec spec, String spelling) {
        switch (spec.conversion()) {
            case 'd', 'i', 'o', 'u', 'x', 'X' -> {
                // hh and h compare as int, l, j, z and t as long, and ll and L as long long; e.g.
                // %lu gives unsigned long.
                IntegerKind base = switch (spec.length()) {
                    case NONE, HH, H -> IntegerKind.INT;
                    case L, J, Z, T -> IntegerKind.LONG;
                    case LL, BIG_L -> IntegerKind.LONG_LONG;
                };
                IntegerKind signed = spec.isSigned() ? base : base.unsignedVariant();
                // The j, z and t modifiers use typedef names in the message only; matching still
                // uses the kind chosen above.
                String expected = switch (spec.length()) {
                    case J -> spec.isSigned() ? "intmax_t" : "uintmax_t";
                    case Z -> "size_t";
                    case T -> "ptrdiff_t";
                    default -> signed.spelling();
                };
                return new Want(spelling, IntegerType.of(signed), expected);
            }
            case 's' -> {
                return new Want(spelling, CHAR_POINTER, CHAR_POINTER.spelling());
            }
            case 'c' -> {
                // %c wants int, not char.
                return new Want(spelling, INT, "int");
            }
            case 'p' -> {
                return new Want(spelling, PointerType.to(VoidType.VOID), "void *");
            }
            // Every other conversion is treated as floating: L selects long double, anything else
            // double, so %f and %lf both want double.
            default -> {
                FloatingType floating = spec.length() == FormatSpec.LengthModifier.BIG_L
                        ? FloatingType.LONG_DOUBLE : FloatingType.DOUBLE;
                return new Want(spelling, floating, floating.spelling());
            }
        }
    }

    private static @Nullable List<Want> scanWants(byte[] format) {
        List<Want> wants = new ArrayList<>();
        for (ScanSpec spec : ScanSpec.parseAll(format)) {
            if (!spec.supported()) {
                return null;
            }
            CType pointee = switch (spec.kind()) {
                // For 'f', no l gives float and any number of l gives double.
                case 'f' -> spec.longs() == 0 ? FloatingType.FLOAT : FloatingType.DOUBLE;
                case 's', 'c' -> IntegerType.CHAR;
                default -> {
                    // Zero, one, or two or more l select int, long and long long; only d and i
                    // stay signed.
                    IntegerKind kind = spec.longs() == 0 ? IntegerKind.INT
                            : spec.longs() == 1 ? IntegerKind.LONG : IntegerKind.LONG_LONG;
                    boolean signed = spec.kind() == 'd' || spec.kind() == 'i';
                    yield IntegerType.of(signed ? kind : kind.unsignedVariant());
                }
            };
            PointerType pointer = PointerType.to(pointee);
            // Every scanf Want is a pointer to the target type, spelled as that pointer in
            // messages.
            wants.add(new Want(spec.spelling(format), pointer, pointer.spelling()));
        }
        return wants;
    }

    /// Integers match by rank, floating types exactly, pointers by their
    /// pointees; a wanted void pointer accepts any pointer or nullptr, and a
    /// complete enum compares as its underlying type.
    private static boolean matches(CType wanted, CType actual) {
        // Qualifiers are ignored, and a complete enum stands in for its underlying integer type.
        CType have = actual.unqualified();
        if (have instanceof EnumType enumType && enumType.isComplete()) {
            have = enumType.declaration().underlyingType().unqualified();
        }
        return switch (wanted) {
            // Only rank is compared, so signedness never causes a mismatch: %u accepts an int, but
            // %d rejects a long.
            case IntegerType w -> have instanceof IntegerType h && h.kind().rank() == w.kind().rank();
            case FloatingType w -> have instanceof FloatingType h && h.kind() == w.kind();
            case PointerType w when w.pointee().isVoid() ->
                    have instanceof PointerType || have instanceof NullptrType;
            // Pointees are compared recursively with the same rules, so a scanf %d given a long *
            // mismatches.
            case PointerType w -> have instanceof PointerType h
                    && matches(w.pointee(), h.pointee());
            // Wanted types outside these kinds accept any argument.
            default -> true;
        };
    }

    private static final IntegerType INT = IntegerType.INT;
    private static final PointerType CHAR_POINTER = PointerType.to(IntegerType.CHAR);

    /**
     * conversion and expected are used only in messages; type drives matching.
     */
    private record Want(String conversion, CType type, String expected) {
    }
}
