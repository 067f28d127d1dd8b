/*
 * Infers C types for small expression fragments by walking the expression tree recursively against
 * a scope. Any subexpression that cannot be typed yields null, and that null passes up through
 * every enclosing case. Member access goes through recordOf, which resolves `.` or `->` to a
 * complete struct or union declaration. Subscript and dereference go through elementOf, which
 * peels one array or pointer level. visibleMembers flattens anonymous nested records into one list
 * of names reachable by member access.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/** Lightweight static typing for simple expression fragments. */
final class FragmentTypes {

    private FragmentTypes() {
    }

    /** The static type of {@code expression}, when it is simple and inferable; {@code null} otherwise. */
    static @Nullable CType typeOf(Expression expression, Scope scope) {
        return switch (expression) {
            // A name missing from the scope gives null rather than an error.
            case IdentifierExpression id -> scope.lookup(id.name()).map(Symbol::type).orElse(null);
            case ParenthesizedExpression p -> typeOf(p.expression(), scope);
            case MemberExpression m -> {
                CType object = typeOf(m.object(), scope);
                // The operator decides whether the object's type must be the record itself or a
                // pointer to it; a member name absent from the record also yields null.
                TagDeclaration record = object == null ? null : recordOf(object, m.operator());
                yield record == null
                        ? null
                        : record.findMember(m.member().name())
                                .map(TagDeclaration.Member::type)
                                .orElse(null);
            }
            case SubscriptExpression s -> {
                CType array = typeOf(s.array(), scope);
                yield array == null ? null : elementOf(array);
            }
            case CallExpression c -> {
                CType callee = typeOf(c.callee(), scope);
                // Both a direct call such as `f()` and a call through a function pointer such as
                // `fp()` reach the FunctionType here; any other callee type gives null.
                CType function = callee instanceof PointerType p ? p.pointee() : callee;
                yield function instanceof FunctionType f ? f.returnType() : null;
            }
            case UnaryExpression u -> {
                CType operand = typeOf(u.operand(), scope);
                yield switch (u.operator()) {
                    // Dereference reuses elementOf, so `*arr` on an array types the same as
                    // `arr[0]`.
                    case DEREFERENCE -> operand == null ? null : elementOf(operand);
                    case ADDRESS_OF -> operand == null ? null : PointerType.to(operand);
                    default -> null;
                };
            }
            // Increments, prefix or postfix, keep their operand's type unchanged.
            case PostfixIncrementExpression p -> typeOf(p.operand(), scope);
            case PrefixIncrementExpression p -> typeOf(p.operand(), scope);
            // Every other expression kind, such as casts, literals or binary operators, is left
            // untyped.
            default -> null;
        };
    }

    /** The complete record behind {@code type} ({@code .} on the record, {@code ->} through a pointer). */
    static @Nullable TagDeclaration recordOf(CType type, MemberAccessOperator operator) {
        CType object = type;
        if (operator == MemberAccessOperator.ARROW) {
            // Qualifiers on the pointer are stripped before the pointer check, and anything
            // other than a pointer gives null for ->.
            if (!(object.unqualified() instanceof PointerType pointer)) {
                return null;
            }
            object = pointer.pointee();
        }
        // For `.` the object type is used as given; stripping qualifiers lets a const struct still
        // resolve.
        TagDeclaration declaration = switch (object.unqualified()) {
            case StructType s -> s.declaration();
            case UnionType u -> u.declaration();
            default -> null;
        };
        // A record that is not complete gives null, so callers never see the member list of an
        // incomplete type.
        return declaration != null && declaration.isComplete() ? declaration : null;
    }

    /** The members reachable by name in {@code record}, descending anonymous structs and unions. */
    static List<TagDeclaration.Member> visibleMembers(TagDeclaration record) {
        List<TagDeclaration.Member> members = new ArrayList<>();
        collectMembers(record, members);
        return members;
    }

    private static void collectMembers(TagDeclaration record, List<TagDeclaration.Member> into) {
        for (TagDeclaration.Member member : record.members()) {
            // Named members are added directly, while an anonymous member is replaced by its own
            // members in order, recursively; for example `struct { int a; union { int b; float c;
            // }; }` gives a, b, c.
            if (!member.isAnonymous()) {
                into.add(member);
                continue;
            }
            TagDeclaration nested = switch (member.type().unqualified()) {
                case StructType s -> s.declaration();
                case UnionType u -> u.declaration();
                default -> null;
            };
            // Anonymous members whose type is not a complete struct or union contribute nothing.
            if (nested != null && nested.isComplete()) {
                collectMembers(nested, into);
            }
        }
    }

    private static @Nullable CType elementOf(CType type) {
        return switch (type.unqualified()) {
            case ArrayType a -> a.element();
            case PointerType p -> p.pointee();
            default -> null;
        };
    }
}
