/*
 * Keeps a stack of name scopes that the parser pushes and pops around its blocks, and asks to
 * decide whether an identifier begins a type name. Each scope maps a name to true for a typedef
 * and to false for an ordinary declaration. Lookup walks from the innermost scope outward, so the
 * nearest declaration of a name decides.
 */
package telretra.lang.parse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import telretra.lang.types.DataLayout;

/**
 * Tracks which identifiers name typedefs, scope by scope, so that the parser can tell a type name
 * from an ordinary identifier. An ordinary declaration in an inner scope hides a typedef of the
 * same name until that scope is popped.
 */
final class TypedefScope {
  /** Innermost scope first; each maps a declared name to whether it is a typedef. */
  private final Deque<Map<String, Boolean>> scopes = new ArrayDeque<>();

  /** Starts with the file scope open, holding the compiler's built-in typedef names. */
  TypedefScope() {
    push();
    // The push must come first, since declareTypedef writes into whatever scope is innermost and
    // would find none otherwise.
    declareTypedef(DataLayout.MAX_ALIGN_TYPEDEF);
  }

  /** Opens a scope. */
  void push() {
    scopes.push(new HashMap<>());
  }

  /** Closes the innermost scope, forgetting what was declared in it. */
  void pop() {
    scopes.pop();
  }

  /** Declares {@code name} as a typedef in the innermost scope. */
  void declareTypedef(final String name) {
    scopes.peek().put(name, Boolean.TRUE);
  }

  /** Declares {@code name} as an ordinary identifier in the innermost scope. */
  void declareOrdinary(final String name) {
    scopes.peek().put(name, Boolean.FALSE);
  }

  /** Whether {@code name}, as declared in the innermost scope that declares it, is a typedef. */
  boolean isTypedefName(final String name) {
    for (final var scope : scopes) {
      final var typedef = scope.get(name);
      if (typedef != null) {
        return typedef;
      }
    }
    // A name that no open scope declares counts as an ordinary identifier.
    return false;
  }
}
