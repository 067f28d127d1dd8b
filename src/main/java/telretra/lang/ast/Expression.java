package telretra.lang.ast;

/// Marker for [AstNode]s that compute a value.
public sealed interface Expression extends AstNode
        permits AlignofExpression, AssignmentExpression, BinaryExpression, CallExpression, CastExpression,
        CommaExpression, CompoundLiteral, ConditionalExpression, Constant, GenericSelection, IdentifierExpression,
        MemberExpression, ParenthesizedExpression, PostfixIncrementExpression, PrefixIncrementExpression,
        SizeofExpression, SizeofTypeExpression, StringLiteral, SubscriptExpression, UnaryExpression {
}
