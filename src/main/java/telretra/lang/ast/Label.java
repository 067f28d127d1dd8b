package telretra.lang.ast;

import java.util.List;

/**
 * A label is also a block item and carries its own attributes.
 */
public interface Label extends BlockItem {
  List<AttributeSpecifier> attributes();
}
