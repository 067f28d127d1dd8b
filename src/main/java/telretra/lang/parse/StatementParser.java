/*
 * Builds statement trees from the token stream by recursive descent. parseStatement first takes
 * off attribute specifiers and any label, then dispatches on the leading token to a method per
 * statement kind, and those methods call back into parseStatement for bodies and branches. The
 * parser shares the context's cursor, its attribute, expression and declaration sub-parsers, and
 * the typedef scope stack. Compound statements and for loops push that stack and pop it in finally
 * blocks, so scopes stay balanced when a ParseAbort unwinds. Errors are reported through the
 * context and escalate as ParseAbort; a block catches them per item and resynchronizes, while a
 * for header skips its remaining clauses before rethrowing.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/** Parses statements together with their labels. */
final class StatementParser {
  private final ParserContext context;
  /**
   * This is the same object as context.cursor, so consuming tokens through either one moves a
   * single shared position.
   */
  private final TokenCursor cursor;

  StatementParser(final ParserContext context) {
    this.context = context;
    this.cursor = context.cursor;
  }

  /**
   * Parses a statement, including any leading attribute specifiers and label prefixes, within the
   * nesting depth bound.
   */
  Statement parseStatement() {
    // Entered before the try, so exitNesting runs only after a successful enter; each stacked
    // label recurses through here, adding one level per label.
    context.enterNesting();
    try {
      // Attributes are parsed before the label test, so they attach to a following label if there
      // is one and otherwise to the statement.
      final var leading = context.attributes.parseSequence();
      if (atLabel()) {
        final var label = parseLabel(leading);
        // Recursion lets labels stack, e.g. case 1: case 2: x; becomes LabeledStatement(case 1,
        // LabeledStatement(case 2, x)).
        final var labeled = parseStatement();
        return new LabeledStatement(Spans.join(label.span(), labeled.span()), label, labeled);
      }
      return parseUnlabeledStatement(leading);
    } finally {
      context.exitNesting();
    }
  }

  /**
   * Case and default are recognised by keyword alone, but an identifier counts as a label only
   * with a colon one token ahead, which separates foo: from an expression statement starting with
   * foo.
   */
  private boolean atLabel() {
    final var token = cursor.peek();
    return token.is(Keyword.CASE)
        || token.is(Keyword.DEFAULT)
        || token.kind() == TokenKind.IDENTIFIER && cursor.peek(1).is(Punctuator.COLON);
  }

  private Label parseLabel(final List<AttributeSpecifier> leading) {
    final var start = cursor.peek();
    // When attributes are present, the label's span starts at the first specifier so the
    // attributes fall inside it.
    final Span span = leading.isEmpty() ? start.span() : leading.get(0).span();
    if (cursor.accept(Keyword.CASE)) {
      final var value = context.expressions.parseConstantExpression();
      // A range such as case 1 ... 5: is reported, then its upper bound is parsed and discarded so
      // parsing resumes at the colon; the label keeps only the lower value.
      if (cursor.at(Punctuator.ELLIPSIS)) {
        context.reportUnexpected(cursor.advance(), Phrase.CASE_LABEL); // GNU case range, unsupported
        context.expressions.parseConstantExpression();
      }
      context.expect(Punctuator.COLON);
      return new CaseLabel(cursor.spanFrom(span), leading, value);
    }
    if (cursor.accept(Keyword.DEFAULT)) {
      context.expect(Punctuator.COLON);
      return new DefaultLabel(cursor.spanFrom(span), leading);
    }
    // Both callers reach this only after atLabel matched, so here an identifier followed by a
    // colon is expected.
    final var name = context.expectIdentifier(Phrase.LABEL);
    context.expect(Punctuator.COLON);
    return new IdentifierLabel(cursor.spanFrom(span), leading, name);
  }

  private UnlabeledStatement parseUnlabeledStatement(final List<AttributeSpecifier> leading) {
    final var start = cursor.peek();
    final Span span = leading.isEmpty() ? start.span() : leading.get(0).span();
    if (start.is(Punctuator.LEFT_BRACE)) {
      return parseCompoundStatement(leading);
    }
    // A lone semicolon is the null statement, with no attributes and no expression; attributes
    // followed by a semicolon are rejected here because only parseBlockItem turns them into an
    // attribute declaration.
    if (start.is(Punctuator.SEMICOLON)) {
      if (!leading.isEmpty()) {
        context.reportExpectedExpression(start);
        throw context.abort();
      }
      cursor.advance();
      return new ExpressionStatement(start.span(), RuntimeCompat.listOf(), null);
    }
    // asKeyword is empty for identifiers and punctuators, and mapping that to null sends them
    // through the case null arm to the declaration and expression checks below.
    switch (start.asKeyword().orElse(null)) {
      case null -> {}
      case IF -> {
        return parseIfStatement(leading, span);
      }
      case SWITCH -> {
        return parseSwitchStatement(leading, span);
      }
      case WHILE -> {
        return parseWhileStatement(leading, span);
      }
      case DO -> {
        return parseDoStatement(leading, span);
      }
      case FOR -> {
        return parseForStatement(leading, span);
      }
      case GOTO -> {
        cursor.advance();
        final var label = context.expectIdentifier(Phrase.GOTO_STATEMENT);
        final var end = context.expectSemicolon();
        return new GotoStatement(Spans.join(span, end), leading, label);
      }
      case CONTINUE -> {
        cursor.advance();
        final var end = context.expectSemicolon();
        return new ContinueStatement(Spans.join(span, end), leading);
      }
      case BREAK -> {
        cursor.advance();
        final var end = context.expectSemicolon();
        return new BreakStatement(Spans.join(span, end), leading);
      }
      case RETURN -> {
        cursor.advance();
        final var value =
            cursor.at(Punctuator.SEMICOLON) ? null : context.expressions.parseExpression();
        final var end = context.expectSemicolon();
        return new ReturnStatement(Spans.join(span, end), leading, value);
      }
      // A stray else lands here, because parseIfStatement consumes any else that directly follows
      // its then-branch.
      case ELSE -> {
        context.reportUnexpected(start, Phrase.STATEMENT);
        throw context.abort();
      }
      default -> { // Keywords with no statement form fall through to the expression statement.
      }
    }
    // This runs only after keyword dispatch, so e.g. the body of if (x) int y; reaches here and
    // aborts instead of being parsed as a declaration.
    if (context.declarations.startsDeclaration()) {
      // A declaration is not a statement; only block items may be declarations.
      context.reportUnexpected(start, Phrase.STATEMENT);
      throw context.abort();
    }
    // Any other token, including keywords with no statement form, starts an expression statement
    // that must end in a semicolon.
    final var expression = context.expressions.parseExpression();
    final var end = context.expectSemicolon();
    return new ExpressionStatement(Spans.join(span, end), leading, expression);
  }

  /**
   * The typedef scope and nesting level opened for the block are released in finally whatever
   * escapes, and a missing closing brace is only reported, so the block is still returned.
   */
  CompoundStatement parseCompoundStatement(final List<AttributeSpecifier> leading) {
    final var open = cursor.peek();
    final Span start = leading.isEmpty() ? open.span() : leading.get(0).span();
    context.expect(Punctuator.LEFT_BRACE);
    context.enterNesting();
    context.typedefs.push();
    final List<BlockItem> items = new ArrayList<>();
    // Set after a fallthrough attribute declaration, which must be followed by a case or default
    // label.
    boolean afterFallthrough = false;
    try {
      // Stopping at end of file as well as at the brace means an unterminated block ends at the
      // sentinel instead of looping.
      while (!cursor.at(Punctuator.RIGHT_BRACE) && !cursor.atEndOfFile()) {
        final int before = cursor.position();
        final var first = cursor.peek();
        final int previousItems = items.size();
        // A ParseAbort from one item is absorbed: the cursor is resynchronized and the item is
        // dropped, so later items still parse and the pending fallthrough is forgotten.
        try {
          parseBlockItem(items);
        } catch (final ParseAbort abort) {
          context.synchronizeToSemicolonOrBrace();
          afterFallthrough = false;
        }
        // Only an item that was actually added updates the fallthrough state.
        if (items.size() > previousItems) {
          final var added = items.get(items.size() - 1);
          // For example, [[fallthrough]]; x = 1; reports an expected case at x, because the next
          // item is neither a case nor a default label.
          if (afterFallthrough && !(added instanceof CaseLabel) && !(added instanceof DefaultLabel)) {
            context.reportExpected(Keyword.CASE.spelling(), first);
          }
          afterFallthrough =
              added instanceof final AttributeDeclaration decl && isFallthrough(decl);
        }
        // Forces progress: if an item and its recovery consumed nothing, one token is skipped so
        // the loop cannot spin on the same token.
        if (cursor.position() == before) {
          cursor.advance();
        }
      }
    } finally {
      context.typedefs.pop();
      context.exitNesting();
    }
    // A fallthrough declaration that is the block's last item has no label after it, so it is
    // reported at the token where the block ends.
    if (afterFallthrough) {
      context.reportExpected(Keyword.CASE.spelling(), cursor.peek());
    }
    if (!cursor.accept(Punctuator.RIGHT_BRACE)) {
      context.reportExpected(Punctuator.RIGHT_BRACE.spelling(), cursor.peek());
    }
    return new CompoundStatement(cursor.spanFrom(start), leading, items);
  }

  /**
   * Any specifier in the declaration can match, but only attributes without a prefix count, under
   * either the plain or the underscore-wrapped name.
   */
  private static boolean isFallthrough(final AttributeDeclaration declaration) {
    for (final var specifier : declaration.attributes()) {
      for (final var attribute : specifier.attributes()) {
        final var name = attribute.name().name();
        if (attribute.prefix() == null
            && (name.equals("fallthrough") || name.equals("__fallthrough__"))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tests run in order: attributes followed by a semicolon become an attribute declaration, then
   * labels, then declarations including unknown type names, then statements; unlike
   * parseStatement, a label here is its own item and is not wrapped around the next statement.
   */
  private void parseBlockItem(final List<BlockItem> items) {
    final var leading = context.attributes.parseSequence();
    final var start = cursor.peek();
    if (start.is(Punctuator.SEMICOLON) && !leading.isEmpty()) {
      cursor.advance();
      items.add(new AttributeDeclaration(Spans.join(leading.get(0).span(), start.span()), leading));
    } else if (atLabel()) {
      items.add(parseLabel(leading));
    } else if (context.declarations.startsDeclaration() || atUnknownTypeDeclaration()) {
      items.add(context.declarations.parseDeclaration(leading));
    } else {
      items.add(parseUnlabeledStatement(leading));
    }
  }

  /**
   * At an identifier that may begin a statement, reports whether it instead heads an unknown-type
   * declaration such as {@code mystery_t value = 0;}.
   */
  private boolean atUnknownTypeDeclaration() {
    return cursor.atIdentifier() && context.declarations.looksLikeUnknownTypeName(0, false);
  }

  /**
   * Shared by if, switch, while and do; the closing parenthesis goes through expectClosing, while
   * the opening one uses plain expect.
   */
  private Expression parseParenthesizedCondition() {
    context.expect(Punctuator.LEFT_PAREN);
    final var condition = context.expressions.parseExpression();
    context.expectClosing(Punctuator.RIGHT_PAREN);
    return condition;
  }

  private IfStatement parseIfStatement(final List<AttributeSpecifier> leading, final Span start) {
    // Callers dispatch on the keyword without consuming it, so each statement method consumes it
    // itself.
    cursor.advance();
    final var condition = parseParenthesizedCondition();
    final var thenBranch = parseStatement();
    // Else binds to the nearest if, because the nested parseStatement for the then-branch takes
    // any else before this level sees it.
    final var elseBranch = cursor.accept(Keyword.ELSE) ? parseStatement() : null;
    return new IfStatement(cursor.spanFrom(start), leading, condition, thenBranch, elseBranch);
  }

  private SwitchStatement parseSwitchStatement(
      final List<AttributeSpecifier> leading, final Span start) {
    cursor.advance();
    final var controlling = parseParenthesizedCondition();
    final var body = parseStatement();
    return new SwitchStatement(cursor.spanFrom(start), leading, controlling, body);
  }

  private WhileStatement parseWhileStatement(
      final List<AttributeSpecifier> leading, final Span start) {
    cursor.advance();
    final var condition = parseParenthesizedCondition();
    final var body = parseStatement();
    return new WhileStatement(cursor.spanFrom(start), leading, condition, body);
  }

  private DoStatement parseDoStatement(final List<AttributeSpecifier> leading, final Span start) {
    cursor.advance();
    final var body = parseStatement();
    // A do body with no while after it aborts the whole statement instead of continuing.
    if (!cursor.accept(Keyword.WHILE)) {
      context.reportExpected(Keyword.WHILE.spelling(), cursor.peek());
      throw context.abort();
    }
    final var condition = parseParenthesizedCondition();
    final var end = context.expectSemicolon();
    // Unlike if and while, the span ends at the semicolon that expectSemicolon returns.
    return new DoStatement(Spans.join(start, end), leading, body, condition);
  }

  private ForStatement parseForStatement(final List<AttributeSpecifier> leading, final Span start) {
    cursor.advance();
    context.expect(Punctuator.LEFT_PAREN);
    // Declarations in the init clause are scoped to the loop.
    context.typedefs.push();
    try {
      final var header = parseForHeader();
      final var body = parseStatement();
      return new ForStatement(
          cursor.spanFrom(start),
          leading,
          header.initDeclaration(),
          header.initExpression(),
          header.condition(),
          header.step(),
          body);
    } finally {
      context.typedefs.pop();
    }
  }

  /** The four optional clauses of a {@code for} header. */
  private record ForHeader(
      @Nullable Declaration initDeclaration,
      @Nullable Expression initExpression,
      @Nullable Expression condition,
      @Nullable Expression step) {}

  /**
   * Parses the clauses of a {@code for} header through its closing parenthesis. On failure the
   * rest of the header is skipped before the failure is rethrown.
   */
  private ForHeader parseForHeader() {
    // Remembered so that recovery can skip from the start of the header to its closing
    // parenthesis.
    final int headerStart = cursor.position();
    try {
      final @Nullable Declaration initDeclaration;
      final @Nullable Expression initExpression;
      final Token clauseStart = cursor.peek();
      final var clauseAttributes = context.attributes.parseSequence();
      // No separate semicolon is expected in this branch, so it relies on parseDeclaration to
      // consume the one that ends the init clause.
      if (context.declarations.startsDeclaration() || atUnknownTypeDeclaration()) {
        initDeclaration = context.declarations.parseDeclaration(clauseAttributes);
        initExpression = null;
      } else if (!clauseAttributes.isEmpty()) {
        final var semicolon = cursor.peek();
        if (!semicolon.is(Punctuator.SEMICOLON)) {
          context.reportExpectedExpression(clauseStart);
          throw context.abort();
        }
        cursor.advance();
        initDeclaration =
            new AttributeDeclaration(
                Spans.join(clauseAttributes.get(0).span(), semicolon.span()), clauseAttributes);
        initExpression = null;
      } else {
        // Each empty clause stays null, so for (;;) has no init, no condition and no step.
        initDeclaration = null;
        initExpression =
            cursor.at(Punctuator.SEMICOLON) ? null : context.expressions.parseExpression();
        context.expect(Punctuator.SEMICOLON);
      }
      final var condition =
          cursor.at(Punctuator.SEMICOLON) ? null : context.expressions.parseExpression();
      context.expect(Punctuator.SEMICOLON);
      final var step =
          cursor.at(Punctuator.RIGHT_PAREN) ? null : context.expressions.parseExpression();
      context.expectClosing(Punctuator.RIGHT_PAREN);
      return new ForHeader(initDeclaration, initExpression, condition, step);
    } catch (final ParseAbort abort) {
      context.skipRestOfParenthesizedHeader(headerStart);
      throw abort;
    }
  }
}
