/*
 * Labels of the case, default and identifier kinds, each carrying attribute specifiers.
 */
package telretra.lang.ast;

import java.util.List;

public sealed interface Label extends BlockItem permits CaseLabel, DefaultLabel, IdentifierLabel {
  List<AttributeSpecifier> attributes();
}
