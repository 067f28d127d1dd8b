package telretra.lang.ast;

import java.util.List;

/// A statement without a label in front, which carries its own leading attributes.
public sealed interface UnlabeledStatement extends Statement, BlockItem
        permits ExpressionStatement, JumpStatement, PrimaryBlock {

    /// The attribute specifiers written before the statement.
    List<AttributeSpecifier> attributes();
}
