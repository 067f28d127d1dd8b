/*
 * A struct or union type specifier; `definition` separates `struct s { }` from a bare `struct s`,
 * since an empty member list cannot tell them apart, and the tag is nullable.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// A struct or union specifier; `definition` tells a braced member list from a reference by tag.
public record StructOrUnionSpecifier(
        Span span,
        StructOrUnion kind,
        List<AttributeSpecifier> attributes,
        @Nullable Identifier tag,
        boolean definition,
        List<MemberDeclaration> members)
        implements TypeSpecifier {

    public StructOrUnionSpecifier {
        attributes = List.copyOf(attributes);
        members = List.copyOf(members);
    }

    @Override
    public List<? extends AstNode> children() {
        // Children run attributes, tag, then members, in their written order.
        return Children.concat(attributes, Children.of(tag), members);
    }
}
