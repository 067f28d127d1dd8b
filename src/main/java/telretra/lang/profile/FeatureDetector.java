package telretra.lang.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeArgumentClause;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.Designation;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.EnumTypeSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.SpecifierQualifierList;
import telretra.lang.ast.Statement;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.ast.WhileStatement;
import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;

/// Classifies the language features used in a parsed translation unit.
///
/// The detector walks the parsed [AstNode] tree rather than scanning raw source
/// text, so comments and the contents of string literals never produce false
/// positives. The walk is syntactic only: it reads the node shape and has no
/// access to symbol or type information.
public final class FeatureDetector {
  private FeatureDetector() {
  }

  /// Returns every feature used in `unit`, ordered by source position.
  ///
  /// Occurrences of the same feature appear as separate entries, each at the span
  /// of its own construct.
  /// @param unit the parsed translation unit to classify
  /// @return every feature occurrence in `unit`, in source order
  public static List<FeatureUsage> detect(TranslationUnit unit) {
    return detect((AstNode) unit);
  }

  /// Returns every feature used in `node` and everything below it, ordered by source
  /// position.
  ///
  /// This is [detect(TranslationUnit)] generalized to any subtree, so a client can
  /// audit a single function definition, a block, or an expression.
  /// @param node the subtree to classify
  /// @return every feature occurrence beneath `node`, in source order
  public static List<FeatureUsage> detect(AstNode node) {
    // A fresh walker per call, so suppressed nodes never carry over between calls. When `node` is
    // itself the inner array of a multidimensional declarator, no outer array suppressed it, so it
    // is reported as an array of its own.
    var walker = new Walker();
    walker.visit(node);
    walker.usages.sort(SOURCE_ORDER);
    return RuntimeCompat.listCopyOf(walker.usages);
  }

  /**
   * Sorted by source, then start, then end descending, so an enclosing construct comes before a
   * nested one that starts at the same offset: spans [10,30) and [10,14) sort with [10,30) first.
   * Entries equal on all three keys keep their report order because List.sort is stable, which
   * keeps COMPOUND_ASSIGNMENT ahead of its shift or bitwise entry.
   */
  private static final Comparator<FeatureUsage> SOURCE_ORDER =
      Comparator.comparingInt((FeatureUsage usage) -> usage.span().sourceId())
          .thenComparingInt(usage -> usage.span().start())
          .thenComparing(Comparator.comparingInt((FeatureUsage usage) -> usage.span().end()).reversed());

  /// Accumulates feature occurrences during a single recursive traversal.
  private static final class Walker {
    final List<FeatureUsage> usages = new ArrayList<>();

    /// Nodes that already contributed their feature, or must not contribute one, and are
    /// skipped when reached as children.
    ///
    /// A function declarator hiding behind a pointer reports one function-pointer
    /// occurrence, and the pointer wrapping it is suppressed. The inner arrays of a
    /// multidimensional declarator, the lone `void` of a parameter list and the braced
    /// initializer of a compound literal are suppressed as well.
    private final Set<AstNode> suppressed = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Pre-order: a node is classified before its children, which is what lets a parent put a child
     * into the suppressed set in time, as compound literals, parameter lists, function declarators
     * and arrays do. Suppression only silences a node's own report. Its children are still
     * visited, so a designation inside a compound literal's initializer is still reported.
     */
    void visit(AstNode node) {
      classify(node);
      for (AstNode child : node.children()) {
        visit(child);
      }
    }

    private void report(LanguageFeature feature, Span span) {
      usages.add(new FeatureUsage(feature, span));
    }

    private void classify(AstNode node) {
      switch (node) {
        // Statements.
        case IfStatement statement -> {
          report(LanguageFeature.IF_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.IF));
          Statement elseBranch = statement.elseBranch();
          if (elseBranch != null) {
            // The else entry has its own span, separate from the if keyword.
            report(LanguageFeature.ELSE_CLAUSE, elseSpan(statement.thenBranch().span(), elseBranch.span()));
          }
        }
        case SwitchStatement statement ->
            report(LanguageFeature.SWITCH_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.SWITCH));
        case CaseLabel label ->
            report(LanguageFeature.CASE_LABEL, keywordSpan(label.span(), label.attributes(), Keyword.CASE));
        // default is counted under the same feature as case.
        case DefaultLabel label ->
            report(LanguageFeature.CASE_LABEL, keywordSpan(label.span(), label.attributes(), Keyword.DEFAULT));
        case ForStatement statement ->
            report(LanguageFeature.FOR_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.FOR));
        case WhileStatement statement ->
            report(LanguageFeature.WHILE_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.WHILE));
        case DoStatement statement ->
            report(LanguageFeature.DO_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.DO));
        case BreakStatement statement ->
            report(LanguageFeature.BREAK_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.BREAK));
        case ContinueStatement statement ->
            report(LanguageFeature.CONTINUE_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.CONTINUE));
        case ReturnStatement statement ->
            report(LanguageFeature.RETURN_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.RETURN));
        case GotoStatement statement ->
            report(LanguageFeature.GOTO_STATEMENT, keywordSpan(statement.span(), statement.attributes(), Keyword.GOTO));
        // A label definition is counted under the goto feature, so a goto and its target label
        // give two entries.
        case IdentifierLabel label ->
            report(LanguageFeature.GOTO_STATEMENT, label.span());
        // These nodes report nothing themselves, but their children are still visited.
        case CompoundStatement compoundStatement -> {}
        case ExpressionStatement expressionStatement -> {}
        case LabeledStatement labeledStatement -> {}

        // Declarations and definitions.
        case FunctionDefinition definition ->
            report(LanguageFeature.FUNCTION_DEFINITION, definition.declarator().span());
        case SimpleDeclaration declaration -> classifyDeclarators(declaration);
        case StaticAssertDeclaration declaration ->
            report(LanguageFeature.STATIC_ASSERT_DECLARATION, keywordSpan(declaration.span(), List.of(), Keyword.STATIC_ASSERT));
        case AttributeDeclaration attributeDeclaration -> {}
        case AttributeSpecifier specifier ->
            report(LanguageFeature.ATTRIBUTE, specifier.span());
        case Attribute attribute -> {}
        case AttributeArgumentClause attributeArgumentClause -> {}

        // Specifiers and qualifiers.
        case StorageClassSpecifier specifier ->
            classifyStorageClass(specifier);
        case FunctionSpecifier specifier ->
            report(switch (specifier.keyword()) {
              case INLINE -> LanguageFeature.INLINE_SPECIFIER;
              case NORETURN -> LanguageFeature.NORETURN_SPECIFIER;
            }, specifier.span());
        case TypeQualifier qualifier -> classifyQualifier(qualifier);
        case AlignmentSpecifier specifier ->
            report(LanguageFeature.ALIGNAS_SPECIFIER, specifier.span());
        case DeclarationSpecifiers declarationSpecifiers ->
            classifyPrimitives(declarationSpecifiers.specifiers());
        case SpecifierQualifierList specifierQualifierList ->
            classifyPrimitives(specifierQualifierList.specifiers());
        // Primitive specifiers are classified together by their enclosing specifier list.
        case PrimitiveTypeSpecifier primitiveTypeSpecifier -> {}
        case StructOrUnionSpecifier specifier ->
            report(specifier.kind() == StructOrUnion.STRUCT ? LanguageFeature.STRUCT_TYPE : LanguageFeature.UNION_TYPE,
                keywordSpan(specifier.span(), List.of(), specifier.kind().keyword()));
        case EnumSpecifier specifier ->
            report(LanguageFeature.ENUM_TYPE, keywordSpan(specifier.span(), List.of(), Keyword.ENUM));
        case EnumTypeSpecifier specifier ->
            report(LanguageFeature.ENUM_FIXED_UNDERLYING_TYPE, specifier.span());
        case Enumerator enumerator -> {}
        case BitIntTypeSpecifier specifier ->
            report(LanguageFeature.BIT_INT_TYPE, specifier.span());
        case TypeofSpecifier specifier ->
            report(LanguageFeature.TYPEOF_SPECIFIER, specifier.span());
        case AtomicTypeSpecifier specifier -> {}
        case TypedefName typedefName -> {}

        // Records and parameters.
        case SimpleMemberDeclaration simpleMemberDeclaration -> {}
        case MemberDeclarator memberDeclarator -> {
          // Only a bit-field member reports; an ordinary member declarator adds nothing.
          if (memberDeclarator.isBitField()) {
            report(LanguageFeature.BIT_FIELD, memberDeclarator.span());
          }
        }
        case ParameterTypeList parameterList -> classifyParameters(parameterList);
        case ParameterDeclaration parameter -> {
          // A lone `void` parameter is suppressed by classifyParameters.
          if (!suppressed.contains(parameter)) {
            report(LanguageFeature.PARAMETER, parameter.span());
          }
        }

        // Declarators and array declarators.
        case InitDeclarator initDeclarator -> {}
        case TypeName typeName -> {}
        case Identifier identifier -> {}
        case TranslationUnit translationUnit -> {}
        case IdentifierDeclarator identifierDeclarator -> {}
        case ParenthesizedDeclarator parenthesizedDeclarator -> {}
        case ParenthesizedAbstractDeclarator parenthesizedAbstractDeclarator -> {}
        case PointerDeclarator pointerDeclarator -> classifyPointer(pointerDeclarator);
        case PointerAbstractDeclarator pointerAbstractDeclarator ->
            classifyPointer(pointerAbstractDeclarator);
        case FunctionDeclarator functionDeclarator ->
            classifyFunctionDeclarator(functionDeclarator);
        case FunctionAbstractDeclarator functionAbstractDeclarator ->
            classifyFunctionDeclarator(functionAbstractDeclarator);
        case ArrayDeclarator arrayDeclarator -> classifyArray(arrayDeclarator);
        case ArrayAbstractDeclarator arrayAbstractDeclarator ->
            classifyArray(arrayAbstractDeclarator);

        // Initializers.
        case BracedInitializer bracedInitializer -> {
          // The initializer of a compound literal is already reported with the literal.
          if (!suppressed.contains(bracedInitializer)) {
            report(LanguageFeature.INITIALIZER_LIST, bracedInitializer.span());
          }
        }
        case ExpressionInitializer expressionInitializer -> {}
        case InitializerListEntry entry -> {
          Designation designation = entry.designation();
          if (designation != null) {
            report(LanguageFeature.DESIGNATED_INITIALIZER, designation.span());
          }
        }
        case Designation designation -> {}
        case ArrayDesignator arrayDesignator -> {}
        case MemberDesignator memberDesignator -> {}

        // Expressions.
        case AssignmentExpression expression -> {
          // Both entries of a compound shift or bitwise assignment share the expression's span.
          for (LanguageFeature feature : operatorFeatures(expression.operator())) {
            report(feature, expression.span());
          }
        }
        case BinaryExpression expression ->
            report(operatorFeature(expression.operator()), expression.span());
        case UnaryExpression expression ->
            report(operatorFeature(expression.operator()), expression.span());
        case PrefixIncrementExpression expression ->
            report(LanguageFeature.INCREMENT_DECREMENT, expression.span());
        case PostfixIncrementExpression expression ->
            report(LanguageFeature.INCREMENT_DECREMENT, expression.span());
        case ConditionalExpression expression ->
            report(LanguageFeature.CONDITIONAL_OPERATOR, expression.span());
        case CommaExpression expression ->
            report(LanguageFeature.COMMA_OPERATOR, expression.span());
        case CastExpression expression ->
            report(LanguageFeature.CAST_EXPRESSION, expression.span());
        case SizeofExpression expression ->
            report(LanguageFeature.SIZEOF_OPERATOR, keywordSpan(expression.span(), List.of(), Keyword.SIZEOF));
        case SizeofTypeExpression expression ->
            report(LanguageFeature.SIZEOF_OPERATOR, keywordSpan(expression.span(), List.of(), Keyword.SIZEOF));
        case AlignofExpression expression ->
            report(LanguageFeature.ALIGNOF_OPERATOR, keywordSpan(expression.span(), List.of(), Keyword.ALIGNOF));
        case SubscriptExpression expression ->
            report(LanguageFeature.SUBSCRIPT_EXPRESSION, expression.span());
        case MemberExpression expression ->
            report(LanguageFeature.MEMBER_ACCESS, expression.span());
        case CallExpression call -> {
          report(LanguageFeature.FUNCTION_CALL, call.span());
        }
        case CompoundLiteral compoundLiteral -> {
          report(LanguageFeature.COMPOUND_LITERAL, compoundLiteral.span());
          // The written literal is its own construct; reporting its braced initializer too
          // would count the same `{...}` twice (once as the literal, once as a bare
          // initializer list).
          suppressed.add(compoundLiteral.initializer());
        }
        case GenericSelection selection ->
            report(LanguageFeature.GENERIC_SELECTION, keywordSpan(selection.span(), List.of(), Keyword.GENERIC));
        case GenericAssociation genericAssociation -> {}

        // Literals and primary expressions.
        case StringLiteral stringLiteral ->
            report(LanguageFeature.STRING_LITERAL, stringLiteral.span());
        case CharacterConstant characterConstant ->
            report(LanguageFeature.CHARACTER_CONSTANT, characterConstant.span());
        case FloatingConstant floatingConstant -> {
          report(LanguageFeature.FLOATING_CONSTANT, floatingConstant.span());
          classifyDigitSeparator(floatingConstant.spelling(), floatingConstant.span());
        }
        case IntegerConstant integerConstant -> {
          // Only a 0b or 0B prefix marks a binary literal. An integer constant otherwise reports
          // nothing except a digit separator.
          if (integerConstant.spelling().startsWith("0b") || integerConstant.spelling().startsWith("0B")) {
            report(LanguageFeature.BINARY_LITERAL, integerConstant.span());
          }
          classifyDigitSeparator(integerConstant.spelling(), integerConstant.span());
        }
        case PredefinedConstant predefinedConstant ->
            report(switch (predefinedConstant.kind()) {
              case NULLPTR -> LanguageFeature.NULLPTR_CONSTANT;
              // true and false are counted as bool usage.
              case TRUE, FALSE -> LanguageFeature.BOOL_TYPE;
            }, predefinedConstant.span());
        case IdentifierExpression identifierExpression -> {}
        case ParenthesizedExpression parenthesizedExpression -> {}
      }
    }

    private void classifyDigitSeparator(String spelling, Span span) {
      // Any apostrophe in the spelling counts, and it reports once per constant however many
      // separators it holds.
      if (spelling.indexOf('\'') >= 0) {
        report(LanguageFeature.DIGIT_SEPARATOR, span);
      }
    }

    private void classifyStorageClass(StorageClassSpecifier specifier) {
      LanguageFeature feature = switch (specifier.storageClass()) {
        case TYPEDEF -> LanguageFeature.TYPEDEF_DECLARATION;
        case EXTERN -> LanguageFeature.EXTERN_STORAGE;
        case STATIC -> LanguageFeature.STATIC_STORAGE;
        case THREAD_LOCAL -> LanguageFeature.THREAD_LOCAL_STORAGE;
        case AUTO -> LanguageFeature.AUTO_TYPE;
        case REGISTER -> LanguageFeature.REGISTER_STORAGE;
        case CONSTEXPR -> LanguageFeature.CONSTEXPR_STORAGE;
      };
      report(feature, specifier.span());
    }

    private void classifyQualifier(TypeQualifier qualifier) {
      switch (qualifier.keyword()) {
        case CONST -> report(LanguageFeature.CONST_QUALIFIER, qualifier.span());
        case VOLATILE -> report(LanguageFeature.VOLATILE_QUALIFIER, qualifier.span());
        case RESTRICT -> report(LanguageFeature.RESTRICT_QUALIFIER, qualifier.span());
        // Other qualifiers report nothing.
        default -> {}
      }
    }

    /// Classifies the primitive scalar type specifiers of a type, handling multi-word
    /// type spelling as a single feature rather than one count per keyword.
    private void classifyPrimitives(List<? extends AstNode> specifiers) {
      List<PrimitiveTypeSpecifier> primitives = RuntimeCompat.streamToList(specifiers.stream()
          .filter(PrimitiveTypeSpecifier.class::isInstance)
          .map(PrimitiveTypeSpecifier.class::cast));
      List<PrimitiveTypeSpecifier> longs = RuntimeCompat.streamToList(
          primitives.stream().filter(p -> p.keyword() == PrimitiveTypeKeyword.LONG));
      boolean withDouble = primitives.stream()
          .anyMatch(p -> p.keyword() == PrimitiveTypeKeyword.DOUBLE);
      boolean combinedReported = false;
      // At most one combined entry per specifier list, since combinedReported is shared by long
      // double and long long. `unsigned long long int` gives UNSIGNED_TYPE, one LONG_LONG_TYPE
      // spanning both longs, then INT_TYPE, and the second long is skipped. `double long` reports
      // LONG_DOUBLE_TYPE when the double is reached, and the long after it is skipped.
      for (PrimitiveTypeSpecifier primitive : primitives) {
        switch (primitive.keyword()) {
          case VOID -> report(LanguageFeature.VOID_TYPE, primitive.span());
          case CHAR -> report(LanguageFeature.CHAR_TYPE, primitive.span());
          case SHORT -> report(LanguageFeature.SHORT_TYPE, primitive.span());
          case INT -> report(LanguageFeature.INT_TYPE, primitive.span());
          case FLOAT -> report(LanguageFeature.FLOAT_TYPE, primitive.span());
          case DOUBLE -> {
            // With no long in the list this is a plain double. With a long present, only whichever
            // of the two keywords is reached first reports the combined type.
            if (longs.isEmpty()) {
              report(LanguageFeature.DOUBLE_TYPE, primitive.span());
            } else if (!combinedReported) {
              combinedReported = true;
              report(LanguageFeature.LONG_DOUBLE_TYPE, join(primitive.span(), RuntimeCompat.getFirst(longs).span()));
            }
          }
          case LONG -> {
            // Every long after the combined entry is dropped, including a third one.
            if (combinedReported) {
              // part of long double or long long, already reported
            } else if (withDouble) {
              combinedReported = true;
              PrimitiveTypeSpecifier theDouble = RuntimeCompat.optionalOrElseThrow(primitives.stream()
                  .filter(p -> p.keyword() == PrimitiveTypeKeyword.DOUBLE).findFirst());
              report(LanguageFeature.LONG_DOUBLE_TYPE, join(primitive.span(), theDouble.span()));
            } else if (longs.size() >= 2) {
              combinedReported = true;
              // The span joins the long being visited with the second long in the list.
              report(LanguageFeature.LONG_LONG_TYPE, join(primitive.span(), longs.get(1).span()));
            } else {
              report(LanguageFeature.LONG_TYPE, primitive.span());
            }
          }
          case SIGNED -> report(LanguageFeature.SIGNED_TYPE, primitive.span());
          case UNSIGNED -> report(LanguageFeature.UNSIGNED_TYPE, primitive.span());
          case BOOL -> report(LanguageFeature.BOOL_TYPE, primitive.span());
          // Other primitive keywords report nothing.
          default -> {}
        }
      }
    }

    /// Reports each variable declared by `declaration`, splitting out function
    /// prototypes. A declaration with a `typedef` storage class reports nothing here.
    private void classifyDeclarators(SimpleDeclaration declaration) {
      boolean typedef = declaration.specifiers().specifiers().stream().anyMatch(specifier ->
          specifier instanceof StorageClassSpecifier storage && storage.storageClass() == StorageClass.TYPEDEF);
      // The typedef specifier itself still reports TYPEDEF_DECLARATION when the walk reaches it;
      // only the variable and prototype entries are skipped.
      if (typedef) {
        return;
      }
      // A declaration without declarators reports nothing here.
      for (InitDeclarator declarator : declaration.declarators()) {
        // Reported at each declarator's span, so every name in one declaration is a separate
        // entry.
        report(declaresFunction(declarator.declarator())
            ? LanguageFeature.FUNCTION_PROTOTYPE
            : LanguageFeature.VARIABLE_DECLARATION, declarator.declarator().span());
      }
    }

    /// Classifies a function parameter list: flags a variadic signature and suppresses
    /// the lone `void` of a prototype that takes no arguments, so it is not reported as
    /// a parameter.
    private void classifyParameters(ParameterTypeList list) {
      if (list.variadic()) {
        report(LanguageFeature.VARIADIC_PARAMETERS, list.span());
      }
      // Only a single, non-variadic parameter can be the lone void. The void still reports
      // VOID_TYPE through its specifier list, since only the PARAMETER entry is suppressed.
      if (list.parameters().size() == 1 && !list.variadic() && isLoneVoid(RuntimeCompat.getFirst(list.parameters()))) {
        suppressed.add(RuntimeCompat.getFirst(list.parameters()));
      }
    }

    private void classifyPointer(Declarator declarator) {
      if (!suppressed.contains(declarator)) {
        report(LanguageFeature.POINTER_TYPE, declarator.span());
      }
    }

    private void classifyPointer(AbstractDeclarator declarator) {
      if (!suppressed.contains(declarator)) {
        report(LanguageFeature.POINTER_TYPE, declarator.span());
      }
    }

    /**
     * Fires when the inner declarator, after stripping parentheses, is a pointer, as in
     * Function(Parenthesized(Pointer(...))). One FUNCTION_POINTER_TYPE is reported at the function
     * declarator's span, and the pointer is suppressed before the walk reaches it. When the inner
     * is an identifier, nothing is reported here.
     */
    private void classifyFunctionDeclarator(FunctionDeclarator declarator) {
      Declarator inner = unwrap(declarator.inner());
      if (inner instanceof PointerDeclarator pointer) {
        report(LanguageFeature.FUNCTION_POINTER_TYPE, declarator.span());
        // The pointer is counted as part of the function pointer.
        suppressed.add(pointer);
      }
    }

    private void classifyFunctionDeclarator(FunctionAbstractDeclarator declarator) {
      AbstractDeclarator inner = unwrap(declarator.inner());
      if (inner instanceof PointerAbstractDeclarator pointer) {
        report(LanguageFeature.FUNCTION_POINTER_TYPE, declarator.span());
        suppressed.add(pointer);
      }
    }

    private void classifyArray(ArrayDeclarator arrayDeclarator) {
      if (suppressed.contains(arrayDeclarator)) {
        // The inner array of a multidimensional declarator is reported once at the
        // outermost; reporting it again here at its own span would double count.
        return;
      }
      int dimensions = 1;
      boolean variable = isVariableLength(arrayDeclarator.size(), arrayDeclarator.unspecifiedVariableLength());
      Declarator inner = unwrap(arrayDeclarator.element());
      // Counts dimensions down through nested array elements, looking through parentheses. Each
      // nested array is suppressed so that only the outermost reports. A three-level nest gives
      // one ARRAY_MULTIDIMENSIONAL at the outer span, plus one VARIABLE_LENGTH_ARRAY there if any
      // level has a variable bound. A pointer between levels stops the count, and the array
      // beneath it is then reported separately.
      while (inner instanceof ArrayDeclarator nested) {
        dimensions++;
        variable |= isVariableLength(nested.size(), nested.unspecifiedVariableLength());
        suppressed.add(nested);
        inner = unwrap(nested.element());
      }
      reportArray(dimensions, variable, arrayDeclarator.span());
    }

    private void classifyArray(ArrayAbstractDeclarator arrayAbstractDeclarator) {
      if (suppressed.contains(arrayAbstractDeclarator)) {
        return;
      }
      int dimensions = 1;
      boolean variable = isVariableLength(arrayAbstractDeclarator.size(), arrayAbstractDeclarator.unspecifiedVariableLength());
      AbstractDeclarator inner = unwrap(arrayAbstractDeclarator.element());
      // Same walk as for named declarators. A null element ends the loop because instanceof is
      // false for null.
      while (inner instanceof ArrayAbstractDeclarator nested) {
        dimensions++;
        variable |= isVariableLength(nested.size(), nested.unspecifiedVariableLength());
        suppressed.add(nested);
        inner = unwrap(nested.element());
      }
      reportArray(dimensions, variable, arrayAbstractDeclarator.span());
    }

    private void reportArray(int dimensions, boolean variable, Span span) {
      report(dimensions >= 2 ? LanguageFeature.ARRAY_MULTIDIMENSIONAL : LanguageFeature.ARRAY_1D, span);
      if (variable) {
        report(LanguageFeature.VARIABLE_LENGTH_ARRAY, span);
      }
    }

  }

  // Operator mapping.

  /// Maps a binary operator to its language-feature category.
  /// @param operator the operator to map
  /// @return the matching language feature
  public static LanguageFeature operatorFeature(BinaryOperator operator) {
    return switch (operator) {
      case MULTIPLY, DIVIDE, ADD, SUBTRACT -> LanguageFeature.ARITHMETIC_OPERATOR;
      case REMAINDER -> LanguageFeature.REMAINDER_OPERATOR;
      case SHIFT_LEFT, SHIFT_RIGHT -> LanguageFeature.SHIFT_OPERATOR;
      case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL, EQUAL, NOT_EQUAL -> LanguageFeature.COMPARISON_OPERATOR;
      case BITWISE_AND, BITWISE_XOR, BITWISE_OR -> LanguageFeature.BITWISE_OPERATOR;
      case LOGICAL_AND, LOGICAL_OR -> LanguageFeature.LOGICAL_OPERATOR;
    };
  }

  /// Maps a unary operator to its language-feature category.
  /// @param operator the operator to map
  /// @return the matching language feature
  public static LanguageFeature operatorFeature(UnaryOperator operator) {
    return switch (operator) {
      case PLUS, MINUS -> LanguageFeature.ARITHMETIC_OPERATOR;
      case BITWISE_NOT -> LanguageFeature.BITWISE_OPERATOR;
      case LOGICAL_NOT -> LanguageFeature.LOGICAL_OPERATOR;
      case ADDRESS_OF -> LanguageFeature.ADDRESS_OF_OPERATOR;
      case DEREFERENCE -> LanguageFeature.DEREFERENCE_OPERATOR;
    };
  }

  /// Maps an assignment operator to its language-feature categories.
  ///
  /// A simple assignment is one [LanguageFeature#ASSIGNMENT]. A compound assignment
  /// over an ordinary operator (`+=`, `*=`, ...) is one
  /// [LanguageFeature#COMPOUND_ASSIGNMENT]; a compound assignment over a shift or
  /// bitwise operator reports [LanguageFeature#COMPOUND_ASSIGNMENT] followed by that
  /// shift or bitwise feature.
  /// @param operator the assignment operator to map
  /// @return the matching language features, one per occurrence
  public static List<LanguageFeature> operatorFeatures(AssignmentOperator operator) {
    if (!operator.isCompound()) {
      return List.of(LanguageFeature.ASSIGNMENT);
    }
    // Only shift and bitwise operators add a second entry. `<<=` gives COMPOUND_ASSIGNMENT then
    // SHIFT_OPERATOR, while `+=` and `%=` give COMPOUND_ASSIGNMENT alone. A compound operator with
    // no binary operator also gives COMPOUND_ASSIGNMENT alone.
    return operator.binaryOperator()
        .map(FeatureDetector::operatorFeature)
        .filter(feature -> feature == LanguageFeature.SHIFT_OPERATOR
            || feature == LanguageFeature.BITWISE_OPERATOR)
        .<List<LanguageFeature>>map(feature -> List.of(LanguageFeature.COMPOUND_ASSIGNMENT, feature))
        .orElse(List.of(LanguageFeature.COMPOUND_ASSIGNMENT));
  }

  // Helpers.

  /// Returns `node`'s span narrowed to its leading keyword token. When the node opens
  /// with an attribute sequence the keyword does not start the span, so the whole span
  /// is returned unchanged, as it is for a missing span.
  static Span keywordSpan(Span node, List<AttributeSpecifier> attributes, Keyword keyword) {
    // When attributes come first, the keyword's offset cannot be found without the tokens, so the
    // full span is kept.
    if (node.isNone() || !attributes.isEmpty()) {
      return node;
    }
    // A `while` statement spanning [40,75) narrows to [40,45). The min keeps the end inside the
    // node when its span is shorter than the keyword.
    int end = Math.min(node.end(), node.start() + keyword.spelling().length());
    return new Span(node.sourceId(), node.start(), end);
  }

  /// The span of an `else` keyword: from the end of the `then` statement to the start
  /// of the `else` statement. The `else` keyword itself is not recorded as a parsed
  /// node, so this region is the most precise locatable extent of the occurrence.
  /// Falls back to the `else` statement's span when the two spans cannot be combined.
  static Span elseSpan(Span thenBranch, Span elseBranch) {
    // A then-branch ending at 20 and an else-branch starting at 26 give [20,26), which covers the
    // `else` keyword and the whitespace around it. A missing span, different sources or
    // overlapping spans fall back.
    if (thenBranch.isNone() || elseBranch.isNone() || thenBranch.sourceId() != elseBranch.sourceId()
        || thenBranch.end() > elseBranch.start()) {
      return elseBranch;
    }
    return new Span(thenBranch.sourceId(), thenBranch.end(), elseBranch.start());
  }

  /// Joins two spans from the same source; otherwise returns whichever of them is
  /// present, preferring the first.
  static Span join(Span first, Span second) {
    // If either span is missing or the sources differ, the first is kept unless it is the missing
    // one.
    if (first.isNone() || second.isNone() || first.sourceId() != second.sourceId()) {
      return first.isNone() ? second : first;
    }
    return first.union(second);
  }

  /// Strips parenthesized-declarator wrappers to reach the declarator that matters.
  static Declarator unwrap(Declarator declarator) {
    Declarator current = declarator;
    while (current instanceof ParenthesizedDeclarator parenthesized) {
      current = parenthesized.inner();
    }
    return current;
  }

  /// Strips parenthesized-abstract-declarator wrappers.
  static @Nullable AbstractDeclarator unwrap(@Nullable AbstractDeclarator declarator) {
    AbstractDeclarator current = declarator;
    while (current instanceof ParenthesizedAbstractDeclarator parenthesized) {
      current = parenthesized.inner();
    }
    return current;
  }

  /// Returns whether a declarator declares a function: looking through parentheses,
  /// the pointer, array or function declarator applied closest to the identifier must
  /// be a [FunctionDeclarator].
  static boolean declaresFunction(Declarator declarator) {
    // `applied` ends as the last pointer, array or function declarator passed before the
    // identifier, and parentheses never change it. So Pointer(Function(Identifier)) declares a
    // function, while Function(Pointer(Identifier)) declares a variable. The loop returns only on
    // reaching the identifier.
    Declarator current = declarator;
    Declarator applied = null;
    while (true) {
      switch (current) {
        case ParenthesizedDeclarator parenthesized -> current = parenthesized.inner();
        case PointerDeclarator pointer -> {
          applied = pointer;
          current = pointer.inner();
        }
        case ArrayDeclarator array -> {
          applied = array;
          current = array.element();
        }
        case FunctionDeclarator function -> {
          applied = function;
          current = function.inner();
        }
        case IdentifierDeclarator identifier -> {
          return applied instanceof FunctionDeclarator;
        }
      }
    }
  }

  /// Returns whether a parameter is the lone `void` marking a prototype that takes no
  /// arguments, which is a nullary marker rather than a real parameter.
  static boolean isLoneVoid(ParameterDeclaration parameter) {
    // A named or abstract declarator, any attribute, or a second specifier disqualifies it, so
    // `void x` stays a parameter.
    return parameter.declarator() == null && parameter.abstractDeclarator() == null
        && parameter.attributes().isEmpty()
        && parameter.specifiers().attributes().isEmpty()
        && parameter.specifiers().specifiers().size() == 1
        && RuntimeCompat.getFirst(parameter.specifiers().specifiers()) instanceof PrimitiveTypeSpecifier primitive
        && primitive.keyword() == PrimitiveTypeKeyword.VOID;
  }

  /// Decides whether an array is variable-length: an unspecified bound, or a length
  /// expression that is not a compile-time constant.
  static boolean isVariableLength(@Nullable Expression size, boolean unspecified) {
    // A missing size without the unspecified flag, as in an array of unknown size, is not
    // variable-length.
    return unspecified || (size != null && !isSyntacticallyConstant(size));
  }

  /// Decides whether an expression is a compile-time constant using purely
  /// syntactic rules, with no access to symbol or type information. Constants,
  /// `sizeof`/`_Alignof`, and operators and casts over those leaves are constant;
  /// anything naming a variable is not.
  private static boolean isSyntacticallyConstant(Expression expression) {
    // Any identifier makes a bound non-constant, because names are not resolved. A bound named by
    // an enumerator therefore counts as variable-length. sizeof and _Alignof count as constant
    // whatever their operand, and a cast is judged by its operand alone.
    return switch (expression) {
      case IntegerConstant _, FloatingConstant _, CharacterConstant _, PredefinedConstant _ -> true;
      case SizeofExpression _, SizeofTypeExpression _, AlignofExpression _ -> true;
      case ParenthesizedExpression parenthesized ->
          isSyntacticallyConstant(parenthesized.expression());
      case UnaryExpression unary -> switch (unary.operator()) {
        case PLUS, MINUS, BITWISE_NOT, LOGICAL_NOT -> isSyntacticallyConstant(unary.operand());
        case ADDRESS_OF, DEREFERENCE -> false;
      };
      case BinaryExpression binary ->
          isSyntacticallyConstant(binary.left()) && isSyntacticallyConstant(binary.right());
      case ConditionalExpression conditional ->
          isSyntacticallyConstant(conditional.condition())
              && isSyntacticallyConstant(conditional.thenExpression())
              && isSyntacticallyConstant(conditional.elseExpression());
      case CastExpression cast -> isSyntacticallyConstant(cast.operand());
      case IdentifierExpression _, AssignmentExpression _, PrefixIncrementExpression _,
           PostfixIncrementExpression _, CallExpression _, StringLiteral _, SubscriptExpression _,
           MemberExpression _, CommaExpression _, GenericSelection _, CompoundLiteral _ -> false;
    };
  }
}
