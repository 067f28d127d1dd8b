/*
 * Runs source through the real preprocessor and parser, with an in-memory resolver serving one
 * header, and inspects the resulting AST. One program must produce every concrete node class.
 * Typedef names from a header must steer declarator parsing. Statements must come out as the
 * expected block items, and operators must group by precedence and associativity, shown by a fully
 * parenthesizing printer. Syntax errors must be reported once each, with parsing going on
 * afterwards. The helpers keep no state: each parse builds its own collector and source manager.
 */
package telretra.lang.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.source.SourceManager;

class ParserTest {

  /** A parsed unit and the codes of the diagnostics reported on the way. */
  private record Parsed(TranslationUnit unit, List<DiagnosticCode> codes) {}

  /** Preprocesses and parses {@code text}, with one header {@code types.h}, as the compiler does. */
  private static Parsed parse(final String text) {
    // A fresh collector per call keeps the codes of one parse from leaking into the next.
    final var diagnostics = new DiagnosticCollector();
    final var sources = new SourceManager();
    // The header supplies the typedef `size` and the macro LIMIT, both used by the declaration
    // test.
    final var headers = Map.of("types.h", "typedef unsigned long size;\n#define LIMIT 3\n");
    final var preprocessor = new Preprocessor(sources,
        InMemoryIncludeResolver.ofHeaders(sources, headers, List.of()),
        PreprocessorOptions.defaults(), diagnostics);
    // Parsers.parse draws tokens of main.c through the preprocessor, so includes and macros are
    // expanded before parsing.
    final var unit = Parsers.parse(sources.add("main.c", text), preprocessor, diagnostics);
    return new Parsed(unit, diagnostics.diagnostics().stream().map(Diagnostic::code).toList());
  }

  /** The expression of the {@code index}th statement of the body of {@code function}. */
  private static Expression expressionAt(final FunctionDefinition function, final int index) {
    // Assumes the item is an expression statement; any other item raises ClassCastException.
    return ((ExpressionStatement) function.body().items().get(index)).expression();
  }

  /** Writes an expression fully parenthesized, to show how its operators group. */
  private static String shape(final Expression expression) {
    // Binary, assignment and conditional forms get parentheses, so "x = 1 - 2 - 3" prints "(x =
    // ((1 - 2) - 3))". Any node not matched falls to its simple class name instead of failing.
    return switch (expression) {
      case IdentifierExpression identifier -> identifier.name();
      case IntegerConstant constant -> constant.spelling();
      // The prefix has no separator, so `(y)` prints as "pareny".
      case ParenthesizedExpression parenthesized -> "paren" + shape(parenthesized.expression());
      case BinaryExpression binary -> "(" + shape(binary.left()) + " "
          + binary.operator().punctuator().spelling() + " " + shape(binary.right()) + ")";
      case AssignmentExpression assignment -> "(" + shape(assignment.target()) + " "
          + assignment.operator().punctuator().spelling() + " " + shape(assignment.value()) + ")";
      case ConditionalExpression conditional -> "(" + shape(conditional.condition()) + " ? "
          + shape(conditional.thenExpression()) + " : " + shape(conditional.elseExpression()) + ")";
      // The target type is dropped, and only the operand is shown.
      case CastExpression cast -> "cast(" + shape(cast.operand()) + ")";
      // Unary and postfix forms print without parentheses, so their grouping shows only through
      // the binary parentheses around them.
      case UnaryExpression unary -> unary.operator().punctuator().spelling() + shape(unary.operand());
      case PostfixIncrementExpression postfix -> shape(postfix.operand()) + "++";
      case SubscriptExpression subscript -> shape(subscript.array()) + "[" + shape(subscript.index()) + "]";
      case MemberExpression member -> shape(member.object()) + member.operator().punctuator().spelling()
          + member.member().name();
      // Only the number of arguments is printed, not their shapes.
      case CallExpression call -> shape(call.callee()) + "(" + call.arguments().size() + " args)";
      case SizeofTypeExpression ignored -> "sizeof(type)";
      default -> expression.getClass().getSimpleName();
    };
  }

  /** The node classes of a tree, and of the sealed hierarchy under a type. */
  private static void collect(final AstNode node, final Set<Class<?>> into) {
    // Classes go into a set, so repeated node kinds count once.
    into.add(node.getClass());
    node.children().forEach(child -> collect(child, into));
  }

  private static void concrete(final Class<?> type, final Set<Class<?>> into) {
    // Sealed types recurse into their permitted subclasses, and any class that is not sealed is
    // kept. The result is every concrete class under the root, whether final or non-sealed.
    if (type.isSealed()) {
      for (final var subtype : type.getPermittedSubclasses()) {
        concrete(subtype, into);
      }
    } else {
      into.add(type);
    }
  }

  @Test
  void parsesEveryKindOfNode() {
    // One program reaches every node kind, including attributes, bit-fields, an enum with a fixed
    // type, _BitInt, typeof, alignas, designated and compound-literal initializers, _Generic,
    // labels and goto.
    final var parsed = parse("""
        [[deprecated("old"), gnu::cold]] inline int old(void);
        typedef struct node { struct node *next; _Atomic(int) value; unsigned flag : 1; } node;
        enum mode : unsigned char { OFF, ON = 1, };
        static_assert(sizeof(node) > 0, "size");
        _BitInt(12) wide;
        typeof(wide) same;
        alignas(16) char buffer[32];
        int (*pick(int which))(int, ...);
        const char *names[] = { [0] = "a", [2] = "b" "c" };
        struct point { int x, y; } origin = { .y = 2, .x = 1 };
        int main(void) {
          node n = { 0 };
          node *p = &n;
          int *q = (int[]){4, 5};
          long size = sizeof n / sizeof(node) + alignof(double);
          double d = _Generic(size, long: 1.5, default: 2e3);
          char c = 'x';
          bool b = true && !nullptr;
          p->value += n.value << 2 | (0x10 ^ 0b11) & 07;
          for (size = 0; size < 10; size++, c--) continue;
          while (b) break;
          do ++size; while (old());
          switch (c) { case 'x': [[fallthrough]]; default: if (b) again: ; }
          int (*f)(int) = (int (*)(int)) 0;
          goto again;
          return q[1] ? *q : -1;
        }
        """);
    assertEquals(List.of(), parsed.codes());
    final Set<Class<?>> found = new HashSet<>();
    collect(parsed.unit(), found);
    final Set<Class<?>> all = new HashSet<>();
    concrete(AstNode.class, all);
    // Whatever remains was never produced. Adding a class under AstNode fails this test until this
    // program builds one.
    all.removeAll(found);
    assertEquals(Set.of(), all);
  }

  @Test
  void parsesDeclarationsWithTypedefNamesAndNestedDeclarators() {
    final var parsed = parse("""
        #include "types.h"
        struct point { int x, y : 4; };
        static const size *table[LIMIT], (*handler)(int, char *);
        size count = sizeof(size);
        """);
    assertEquals(List.of(), parsed.codes());
    final var unit = parsed.unit();
    // The typedef from the included header is the first of the four declarations.
    assertEquals(4, unit.declarations().size());
    final var typedef = (SimpleDeclaration) unit.declarations().get(0);
    // The first specifier of the header's declaration is the typedef storage class.
    assertEquals(StorageClass.TYPEDEF,
        ((StorageClassSpecifier) typedef.specifiers().specifiers().getFirst()).storageClass());
    final var struct = (StructOrUnionSpecifier)
        ((SimpleDeclaration) unit.declarations().get(1)).specifiers().specifiers().getFirst();
    assertTrue(struct.definition());
    assertEquals("point", struct.tag().name());

    // The name from the header is a type: `*table[3]` is an array of pointers, `(*handler)(...)` a
    // pointer to a function of two parameters.
    final var tables = (SimpleDeclaration) unit.declarations().get(2);
    // After `static` and `const`, the third specifier is the header's typedef name.
    assertEquals("size", ((TypedefName) tables.specifiers().specifiers().get(2)).name());
    final Declarator table = tables.declarators().get(0).declarator();
    // The pointer node wraps the array declarator, and the array size reads "3" because LIMIT was
    // expanded before parsing.
    final var array = (ArrayDeclarator) ((PointerDeclarator) table).inner();
    assertEquals("3", ((IntegerConstant) array.size()).spelling());
    assertEquals("table", ((IdentifierDeclarator) array.element()).name().name());
    // The function declarator is outermost, holding the parenthesized pointer around the name.
    final var handler = (FunctionDeclarator) tables.declarators().get(1).declarator();
    assertEquals(2, handler.parameters().parameters().size());
    final var pointer = (PointerDeclarator) ((ParenthesizedDeclarator) handler.inner()).inner();
    assertEquals("handler", ((IdentifierDeclarator) pointer.inner()).name().name());

    final var count = (SimpleDeclaration) unit.declarations().get(3);
    // Because `size` is a typedef name, `size count` parses as a declaration, and `sizeof(size)`
    // takes a type rather than an expression.
    assertInstanceOf(TypedefName.class, count.specifiers().specifiers().getFirst());
    assertInstanceOf(SizeofTypeExpression.class,
        ((ExpressionInitializer) count.declarators().get(0).initializer()).expression());
  }

  @Test
  void parsesFunctionWithControlFlow() {
    final var parsed = parse("""
        int sum(int n) {
          int total = 0;
          for (int i = 0; i < n; i++) {
            if (i % 2) continue; else total += i;
          }
          while (n > 0) n--;
          do { total--; } while (total > 100);
          switch (n) { case 1: break; default: return -1; }
        again:
          goto again;
          return total;
        }
        """);
    assertEquals(List.of(), parsed.codes());
    final var unit = parsed.unit();
    final var function = (FunctionDefinition) unit.declarations().getFirst();
    assertEquals("sum", ((IdentifierDeclarator)
        ((FunctionDeclarator) function.declarator()).inner()).name().name());
    // The label `again:` comes out as its own item, followed by a separate goto item, rather than
    // owning the next statement.
    final List<Class<?>> kinds = function.body().items().stream()
        .<Class<?>>map(BlockItem::getClass).toList();
    assertEquals(List.of(SimpleDeclaration.class, ForStatement.class, WhileStatement.class,
        DoStatement.class, SwitchStatement.class, IdentifierLabel.class, GotoStatement.class,
        ReturnStatement.class), kinds);

    final var loop = (ForStatement) function.body().items().get(1);
    // A for-loop that declares its counter fills initDeclaration and leaves initExpression null.
    assertInstanceOf(SimpleDeclaration.class, loop.initDeclaration());
    assertNull(loop.initExpression());
    assertEquals("(i < n)", shape(loop.condition()));
    final var branch = (IfStatement) ((CompoundStatement) loop.body()).items().getFirst();
    assertEquals("(total += i)",
        shape(((ExpressionStatement) branch.elseBranch()).expression()));
    final var cases = (CompoundStatement) ((SwitchStatement) function.body().items().get(4)).body();
    // `case 1:`, `break;`, `default:` and `return -1;` are four items, since switch labels are
    // separate items too.
    assertEquals(4, cases.items().size());
  }

  @Test
  void groupsOperatorsByPrecedenceAndAssociativity() {
    final var parsed = parse("""
        typedef int T;
        void f(void) {
          x = 1 - 2 - 3;
          x = y = 1 + 2 * 3 << 1;
          x = a || b && c ? d : e ? f : g;
          x = (T) y + (y) + z;
          x = -p[1]->m++ == sizeof (T) * 2;
        }
        """);
    assertEquals(List.of(), parsed.codes());
    final var unit = parsed.unit();
    // Index 1, because the typedef of T is declaration 0.
    final var function = (FunctionDefinition) unit.declarations().get(1);
    // Subtraction groups to the left; the assignments on the next line group to the right, with
    // shift looser than `+` and `+` looser than `*`.
    assertEquals("(x = ((1 - 2) - 3))", shape(expressionAt(function, 0)));
    assertEquals("(x = (y = ((1 + (2 * 3)) << 1)))", shape(expressionAt(function, 1)));
    // `&&` binds tighter than `||`, and a nested conditional groups into the else branch.
    assertEquals("(x = ((a || (b && c)) ? d : (e ? f : g)))", shape(expressionAt(function, 2)));
    // `(T)` names a type, so it casts; `(y)` is only a parenthesized operand.
    assertEquals("(x = ((cast(y) + pareny) + z))", shape(expressionAt(function, 3)));
    // `sizeof (T) * 2` applies sizeof to the type and then multiplies, while `==` binds loosest of
    // all.
    assertEquals("(x = (-p[1]->m++ == (sizeof(type) * 2)))", shape(expressionAt(function, 4)));
  }

  @Test
  void reportsEachSyntaxErrorOnceAndGoesOnWithTheNextDeclaration() {
    // A missing `;` at the end of a line.
    var parsed = parse("int a = 1\nint b = 2;\n");
    // Only the one EXPECTED_TOKEN is reported, and the next line still parses as its own
    // declaration.
    assertEquals(List.of(DiagnosticCode.EXPECTED_TOKEN), parsed.codes());
    assertEquals(2, parsed.unit().declarations().size());

    // A closing brace too many, and one missing at the end of the file.
    parsed = parse("int f(void) { return 1; }\n}\nint g;\n");
    // The extra brace gives one UNEXPECTED_TOKEN, and both f and g are still kept.
    assertEquals(List.of(DiagnosticCode.UNEXPECTED_TOKEN), parsed.codes());
    assertEquals(2, parsed.unit().declarations().size());
    parsed = parse("int f(void) { if (1) { return 1; }\n");
    // A missing final brace is reported once, and the function definition is still built.
    assertEquals(List.of(DiagnosticCode.EXPECTED_TOKEN), parsed.codes());
    assertInstanceOf(FunctionDefinition.class, parsed.unit().declarations().getFirst());

    // Stray tokens: within a statement, that statement is skipped; between declarations, they are
    // skipped up to the next declaration.
    parsed = parse("int f(void) { x = 1 + ); y = 2; }\n) ) int g;\n");
    // The broken expression is reported first; then the two stray `)` between declarations give a
    // single UNEXPECTED_TOKEN.
    assertEquals(List.of(DiagnosticCode.EXPECTED_EXPRESSION, DiagnosticCode.UNEXPECTED_TOKEN),
        parsed.codes());
    assertEquals(2, parsed.unit().declarations().size());
    final var body = ((FunctionDefinition) parsed.unit().declarations().getFirst()).body();
    // The skipped statement leaves no item, so `y = 2` becomes the body's first item.
    assertEquals("(y = 2)", shape(((ExpressionStatement) body.items().getFirst()).expression()));
  }
}
