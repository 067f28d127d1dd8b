/*
 * Resolves member names in records, looking through anonymous struct and union members and summing
 * offsets along the way, and lists every name reachable that way. find walks the layout's member
 * entries, while collectNames walks the declared members. Both use anonymousRecord to decide which
 * members to descend into.
 */
package telretra.lang.sema;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * A member reached by name from a record, possibly through anonymous struct or union members.
 *
 * @param member the member named
 * @param offset its byte offset from the start of the outer record (of its storage unit for a
 *     bit-field)
 * @param bitOffset a bit-field's bit offset within its storage unit; 0 otherwise
 */
public record MemberPath(TagDeclaration.Member member, long offset, int bitOffset) {

    /**
     * Finds {@code name} among the members of the complete record {@code tag}, descending into
     * anonymous records in declaration order; {@code null} when no member has that name.
     */
    static @Nullable MemberPath find(DataLayout layout, TagDeclaration tag, String name) {
        // Entries come from the layout, which supplies each member's byte and bit offsets.
        for (DataLayout.MemberLayout entry : layout.layoutOf(tag).members()) {
            TagDeclaration.Member member = entry.member();
            // A match at this level is returned before any later anonymous member is searched, so
            // the first match in declaration order wins.
            if (name.equals(member.name())) {
                return new MemberPath(member, entry.byteOffset(), entry.bitOffset());
            }
            TagDeclaration nested = anonymousRecord(member);
            if (nested != null) {
                MemberPath inner = find(layout, nested, name);
                if (inner != null) {
                    // Offsets compose: an anonymous struct at byte 8 that holds the member at byte
                    // 4 yields 12. The bit offset comes from the innermost member.
                    return new MemberPath(inner.member(), entry.byteOffset() + inner.offset(), inner.bitOffset());
                }
            }
        }
        return null;
    }

    /** Appends the name of every member reachable by name from {@code tag}, in declaration order. */
    static void collectNames(TagDeclaration tag, List<String> names) {
        for (TagDeclaration.Member member : tag.members()) {
            // Unnamed members add no name of their own; any names inside them are reached below.
            if (member.name() != null) {
                names.add(member.name());
            }
            TagDeclaration nested = anonymousRecord(member);
            if (nested != null) {
                collectNames(nested, names);
            }
        }
    }

    /** The complete record an anonymous non-bit-field member holds, if it is one. */
    private static @Nullable TagDeclaration anonymousRecord(TagDeclaration.Member member) {
        // Anonymous bit-fields hold no members to reach, so they are skipped.
        if (!member.isAnonymous() || member.isBitField()) {
            return null;
        }
        CType type = member.type().unqualified();
        TagDeclaration declaration = switch (type) {
            case StructType s -> s.declaration();
            case UnionType u -> u.declaration();
            default -> null;
        };
        // Incomplete records have no members to search.
        return declaration != null && declaration.isComplete() ? declaration : null;
    }
}
