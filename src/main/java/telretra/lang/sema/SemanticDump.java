/*
 * Turns a frozen SemanticModel into plain text in three fixed sections: tags, symbols and the
 * syntax tree. render drives everything: it calls tag and symbol once per model entry, then node
 * walks the tree on an explicit PendingNode stack. node calls describe, which picks a helper by
 * node kind; expression and initDeclarator lines may embed the text built by initialization. All
 * output goes into the one shared buffer, and the excerpt function chosen by the print overload
 * decides whether source text is quoted, with an empty result meaning no quote.
 */
package telretra.lang.sema;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/// Text rendering of a [SemanticModel] as an indented tree, with each annotated node carrying
/// its answers inline. Nodes that produce no line are skipped and their children keep the
/// parent's depth.
///
/// Sections: `== tags` lists every [TagDeclaration] with completeness, enumerators and the
/// computed record layout with member offsets; `== symbols` lists every [Symbol] with its
/// declaration index, type and flags; `== tree` walks every node through [AstNode#children] and
/// appends expression answers (type, converted type, value category, bit-field flag, constant),
/// identifier resolutions, string-constant indices and initializations. Source excerpts appear
/// only via the [SourceFile] overload.
public final class SemanticDump {
  /**
   * One indentation unit; node repeats it once per depth level, and tag uses it once for
   * enumerator and member lines.
   */
  private static final String INDENT = "  ";

  /// Maximum quoted-excerpt width in characters.
  private static final int EXCERPT_LIMIT = 48;

  private final SemanticModel model;
  /**
   * Maps a span to its source text; expression and quoteOrKind treat an empty result as no excerpt
   * available.
   */
  private final Function<Span, String> excerpt;
  /**
   * render appends here without clearing first, so each instance renders exactly once; both print
   * overloads build a fresh instance per call.
   */
  private final StringBuilder out = new StringBuilder();

  private SemanticDump(SemanticModel model,
                       Function<Span, String> excerpt) {
    this.model = model;
    this.excerpt = excerpt;
  }

  /// Renders `model` without source excerpts.
  ///
  /// @param model the frozen analysis result
  /// @return the dump text
  public static String print(SemanticModel model) {
    // The excerpt always returns the empty string, so expression lines carry no quote and
    // quoteOrKind always falls back to the node's class name.
    return new SemanticDump(model, span -> "").render();
  }

  /// Renders `model` with expression nodes quoting their source text, clipped to a fixed width;
  /// spans that are none, belong to another source or run past its end print without an excerpt.
  ///
  /// @param model  the frozen analysis result
  /// @param source the source the model was analysed from
  /// @return the dump text
  public static String print(SemanticModel model, SourceFile source) {
    // The three checks run before textOf is reached, so a span from another source or one ending
    // past the text yields an empty excerpt; for example, a span ending at 120 in a 100-character
    // source prints without a quote.
    return new SemanticDump(model, span ->
        !span.isNone() && span.sourceId() == source.id() && span.end() <= source.length()
            ? source.textOf(span) : "").render();
  }

  /**
   * Sections always appear in this order, and tags and symbols print in the order the model's
   * lists return them.
   */
  private String render() {
    out.append("== tags\n");
    for (TagDeclaration tag : model.tags()) tag(tag);
    out.append("== symbols\n");
    for (Symbol symbol : model.symbols()) symbol(symbol);
    out.append("== tree\n");
    node(model.translationUnit(), 0);
    return out.toString();
  }

  /**
   * Incomplete tags stop after their id, and enums list enumerators instead of a layout, so only
   * complete non-enum tags reach layoutOf.
   */
  private void tag(TagDeclaration tag) {
    out.append(tag).append(" (#").append(tag.id()).append(')');
    if (!tag.isComplete()) {
      out.append(" incomplete\n");
      return;
    }
    if (tag.kind() == TagDeclaration.Kind.ENUM) {
      out.append(" underlying=").append(tag.underlyingType().spelling()).append('\n');
      for (TagDeclaration.Enumerator enumerator : tag.enumerators())
        out.append(INDENT).append(enumerator.name()).append(" = ")
            .append(enumerator.value()).append('\n');
      return;
    }
    DataLayout.RecordLayout layout = model.layout().layoutOf(tag);
    out.append(" size=").append(layout.size()).append(" align=").append(layout.alignment()).append('\n');
    for (DataLayout.MemberLayout member : layout.members()) {
      // Unnamed members have a null name and print as <anonymous>.
      out.append(INDENT)
          .append(member.member().name() == null ? "<anonymous>" : member.member().name())
          .append(": ").append(member.member().type().spelling())
          .append(" @").append(member.byteOffset());
      // Bit-fields add their bit offset and width after the byte offset, so a member at byte 4,
      // bit 3, width 5 prints as "@4 bits 3+5".
      if (member.member().isBitField())
        out.append(" bits ").append(member.bitOffset()).append('+').append(member.member().bitWidth());
      out.append('\n');
    }
  }

  /**
   * Each line has the declaration index as a prefix, a body that depends on the symbol kind and
   * the span as a suffix. The pattern switch has no default, so the language requires these five
   * cases to cover every Symbol subtype.
   */
  private void symbol(Symbol symbol) {
    out.append('#').append(symbol.declarationIndex()).append(' ');
    switch (symbol) {
      case VariableSymbol variable -> {
        out.append(variable.isParameter() ? "parameter " : "variable ")
            .append(name(variable)).append(": ").append(variable.type().spelling())
            .append(" [").append(variable.storageDuration().name().toLowerCase(java.util.Locale.ROOT))
            .append(", ").append(variable.linkage().name().toLowerCase(java.util.Locale.ROOT));
        if (variable.isDefinition()) out.append(", definition");
        if (variable.isConstexpr()) out.append(", constexpr");
        // The unused flag is not printed for parameters or for variables with an empty name, which
        // name() shows as <compound literal>.
        if (!variable.isUsed() && !variable.isParameter() && !variable.name().isEmpty())
          out.append(", unused");
        if (variable.isAddressTaken()) out.append(", address taken");
        out.append(']');
        variable.constantValue().ifPresent(value -> out.append(" = ").append(value.spelling()));
      }
      case FunctionSymbol function -> {
        out.append("function ").append(function.name()).append(": ")
            .append(function.type().spelling())
            .append(" [").append(function.linkage().name().toLowerCase(java.util.Locale.ROOT));
        if (function.isDefined()) out.append(", defined");
        if (function.isInline()) out.append(", inline");
        if (function.isNoreturn()) out.append(", noreturn");
        out.append(']');
      }
      case TypedefSymbol typedef ->
          out.append("typedef ").append(typedef.name()).append(" = ").append(typedef.type().spelling());
      case EnumConstantSymbol constant ->
          out.append("enumerator ").append(constant.name()).append(" = ").append(constant.value())
              .append(" : ").append(constant.type().spelling());
      case LabelSymbol label ->
          out.append("label ").append(label.name()).append(label.isDefined() ? "" : " (undefined)");
    }
    out.append(" @").append(symbol.span()).append('\n');
  }

  /**
   * Gives empty-named symbols a readable placeholder instead of printing nothing.
   */
  private static String name(Symbol symbol) {
    return symbol.name().isEmpty() ? "<compound literal>" : symbol.name();
  }

  /**
   * Iterative pre-order walk, so deep trees cannot overflow the call stack. Depth grows only when
   * describe yields a line; for example, a node at depth 2 whose describe result is null passes
   * depth 2 on to its children, so they line up with it.
   */
  private void node(AstNode root, int rootDepth) {
    var stack = new ArrayDeque<PendingNode>();
    stack.push(new PendingNode(root, rootDepth));
    while (!stack.isEmpty()) {
      PendingNode pending = stack.pop();
      String line = describe(pending.node());
      int childDepth = pending.depth();
      if (line != null) {
        out.append(INDENT.repeat(pending.depth())).append(line).append('\n');
        childDepth = pending.depth() + 1;
      }
      List<? extends AstNode> children = pending.node().children();
      // Pushed in reverse so the children pop in source order.
      for (int i = children.size() - 1; i >= 0; i--)
        stack.push(new PendingNode(children.get(i), childDepth));
    }
  }

  /**
   * A null result suppresses the node's line. Declarator, parameter and enumerator nodes that have
   * no symbol in the model print nothing, while an unresolved FunctionDefinition still prints a
   * placeholder. Goto and label nodes use labelOf directly, so they depend on the model always
   * holding a label for them.
   */
  private @Nullable String describe(AstNode node) {
    return switch (node) {
      case Expression expression -> expression(expression);
      case InitDeclarator initDeclarator -> initDeclarator(initDeclarator);
      case IdentifierDeclarator declarator ->
          model.symbolOf(declarator).map(symbol -> symbol.declarationIndex() + name(symbol)).orElse(null);
      case ParameterDeclaration parameter ->
          model.symbolOf(parameter)
              .map(symbol -> symbol.declarationIndex() + name(symbol) + symbol.type().spelling())
              .orElse(null);
      case FunctionDefinition definition ->
          model.symbolOf(definition).map(symbol -> symbol.declarationIndex() + symbol.name())
              .orElse("FunctionDefinition (not analysed)");
      case Enumerator enumerator ->
          model.symbolOf(enumerator).map(symbol -> symbol.declarationIndex() + symbol.name()).orElse(null);
      case StructOrUnionSpecifier specifier -> tagLine(specifier);
      case EnumSpecifier specifier -> tagLine(specifier);
      case TypeName typeName -> typeSpelling(typeName);
      case SwitchStatement statement -> switchLine(statement);
      case GotoStatement statement -> {
        LabelSymbol label = model.labelOf(statement);
        yield label.declarationIndex() + label.name();
      }
      case IdentifierLabel label -> {
        LabelSymbol symbol = model.labelOf(label);
        yield symbol.declarationIndex() + symbol.name();
      }
      default -> null;
    };
  }

  /**
   * An IllegalArgumentException from tagOf is taken to mean the specifier declares or refers to no
   * tag, so only its class name is printed.
   */
  private String tagLine(TypeSpecifier specifier) {
    try {
      TagDeclaration tag = model.tagOf(specifier);
      return specifier.getClass().getSimpleName() + tag + tag.id();
    } catch (IllegalArgumentException notTagUse) {
      return specifier.getClass().getSimpleName();
    }
  }

  /**
   * An IllegalArgumentException from typeOf means the model holds no type for this name, and a
   * placeholder is printed instead.
   */
  private String typeSpelling(TypeName typeName) {
    try {
      return model.typeOf(typeName).spelling();
    } catch (IllegalArgumentException unanalysed) {
      return "(not analysed)";
    }
  }

  /**
   * Case values are joined in table order with commas; for example, cases 1 and 3 on an int with a
   * default give "SwitchStatement on int cases=[1, 3] default".
   */
  private String switchLine(SwitchStatement statement) {
    SwitchTable table = model.switchTableOf(statement);
    StringBuilder line = new StringBuilder("SwitchStatement on ")
        .append(table.controllingType().spelling());
    line.append(" cases=[");
    for (int i = 0; i < table.cases().size(); i++)
      line.append(i == 0 ? "" : ", ").append(table.cases().get(i).value());
    line.append(']');
    if (table.hasDefault()) line.append(" default");
    return line.toString();
  }

  /**
   * The line is built in a fixed order: class name, optional quote, span, type, value category,
   * bit-field flag, converted type, constant, then the annotation for the node's kind.
   */
  private String expression(Expression expression) {
    StringBuilder line = new StringBuilder(expression.getClass().getSimpleName());
    String text = excerpt.apply(expression.span());
    if (!text.isEmpty()) line.append(' ').append(quote(text));
    line.append(" @").append(expression.span());
    line.append(" : ").append(model.typeOf(expression).spelling());
    line.append(' ').append(model.valueCategory(expression).name().toLowerCase(java.util.Locale.ROOT));
    if (model.isBitField(expression)) line.append(" bit-field");
    CType converted = model.convertedType(expression);
    // The converted type appears only when it differs from the expression's own type; for example,
    // type char converted to int adds " -> int".
    if (!converted.equals(model.typeOf(expression)))
      line.append(" -> ").append(converted.spelling());
    model.constantValue(expression).ifPresent(value -> line.append(" = ").append(value.spelling()));
    if (expression instanceof IdentifierExpression identifier)
      model.symbolOf(identifier).ifPresent(symbol -> line.append(" #").append(symbol.declarationIndex()));
    if (expression instanceof StringLiteral literal)
      line.append(" string#").append(model.stringConstantIndexOf(literal));
    if (expression instanceof CompoundLiteral literal)
      model.initializationOf(literal).ifPresent(init -> line.append(' ').append(initialization(init)));
    return line.toString();
  }

  /**
   * Returns a placeholder instead of null, so an InitDeclarator with no symbol still gets a line,
   * and its children still indent beneath it.
   */
  private String initDeclarator(InitDeclarator initDeclarator) {
    Optional<Symbol> symbol = model.symbolOf(initDeclarator);
    if (symbol.isEmpty()) return "InitDeclarator (not analysed)";
    var line = new StringBuilder("InitDeclarator #").append(symbol.get().declarationIndex())
        .append(' ').append(name(symbol.get())).append(": ").append(symbol.get().type().spelling());
    model.initializationOf(initDeclarator).ifPresent(init -> line.append(' ').append(initialization(init)));
    return line.toString();
  }

  private String initialization(Initialization initialization) {
    StringBuilder text = new StringBuilder("init{size=").append(initialization.size());
    if (initialization.zeroFilled()) text.append(" zero");
    for (InitialWrite write : initialization.writes()) {
      text.append("; @").append(write.offset());
      if (write.isBitField()) text.append('.').append(write.bitOffset()).append('+').append(write.bitWidth());
      text.append(' ').append(write.type().spelling()).append(" = ");
      switch (write.value()) {
        case InitialValue.ExpressionValue value -> {
          ConstantValue constant = value.constant();
          // A write whose expression has no constant value falls back to the quoted source text,
          // or to the class name when there is no excerpt.
          text.append(constant != null ? constant.spelling() : quoteOrKind(value.expression()));
        }
        case InitialValue.StringValue value ->
            text.append("string(").append(value.copiedUnits()).append("")
                .append(value.literal().length()).append(')');
      }
    }
    return text.append('}').toString();
  }

  /**
   * Used only for non-constant initializer expressions, and never returns an empty string.
   */
  private String quoteOrKind(Expression expression) {
    String text = excerpt.apply(expression.span());
    return text.isEmpty() ? expression.getClass().getSimpleName() : quote(text);
  }

  /**
   * Carriage returns are removed and newlines and tabs become spaces, which keeps the excerpt on
   * one line.
   */
  private static String quote(String text) {
    String collapsed = text.replace("\r", "").replace('\n', ' ').replace('\t', ' ');
    // Text longer than 48 characters is cut to its first 45; truncation happens before escaping,
    // so the escaped result can be longer than 45.
    if (collapsed.length() > EXCERPT_LIMIT) collapsed = collapsed.substring(0, EXCERPT_LIMIT - 3);
    // Backslashes are doubled before quotes are escaped, so the backslash added in front of each
    // quote is not doubled again.
    return collapsed.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
