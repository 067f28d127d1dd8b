/*
 * Turns C source text into a tree of blocks, fields and slots whose offsets point back into that
 * text, using raw text wherever the structure cannot be shown. The constructor preprocesses and
 * parses, then relexes the written text to record tokens, line breaks, comments, directive lines,
 * outermost macro calls, unseen tokens and feature usages; later steps only read these. The entry
 * methods pass top-level nodes to vertical, which builds node blocks through a callback and adds
 * directive lines, gap blocks and comments. Nested builds run through guarded, which yields macro
 * uses or raw blocks, while block rejects macro calls that straddle parts and assigns features.
 */
package telretra.lang.blocks;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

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
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.BlockItem;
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
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.Designation;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.MemberDeclaration;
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
import telretra.lang.ast.PredefinedConstantKind;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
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
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.edit.Comments;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.DirectiveUse;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.MacroInvocation;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.FeatureGate;
import telretra.lang.profile.FeatureUsage;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Projects a parsed C file into a {@link BlockDocument}: blocks, fields and
 * slots that point into the file text. Whatever cannot be projected becomes a
 * raw block.
 */
public final class Projector {

  // --- record and state -------------------------------------------------------------

  private record Range(int start, int end) {}

  /**
   * Cap on nested guarded builds. Once depth reaches it, guarded returns a raw block for the range
   * instead of building further, which bounds the recursion on deeply nested input.
   */
  private static final int MAXIMUM_DEPTH = 160;
  /**
   * Name of the wrapper function that projectFragment puts around a fragment. The wrapper is found
   * afterwards by the offsets of its body, not by this name.
   */
  private static final String FRAGMENT_FUNCTION = "__telretra_fragment";
  /**
   * Orders fields, slots and blocks by start offset. The binary searches in inside and holding
   * depend on that order.
   */
  private static final Comparator<Ranged> BY_START = Comparator.comparingInt(Ranged::start);

  /**
   * The text the parser saw, which for a fragment is the synthetic wrapper text. Every offset in
   * this class indexes it, and every field's text is cut from it.
   */
  private final String text;
  /**
   * Source id of that text. Spans with any other id come from headers or expansions; they are
   * skipped, or rejected by range.
   */
  private final int main;
  private final TranslationUnit unit;

  /** The file's own tokens in document order, without newlines. */
  private final List<Token> tokens;
  // Start and end offset of each token.
  private final int[] starts;
  private final int[] ends;

  /** The newline starts in the file. */
  private final int[] newlines;

  /** Prefix counts of unseen tokens, tokens.size() + 1 entries. */
  private final int[] unseen;

  /** The comments of the file. */
  private final Comments comments;

  /** The directive lines of the file, by start. */
  private final List<Line> lines;

  /** The outermost macro invocations in the file, flat start/end pairs. */
  private final int[] invocations;
  /** One flag per invocation: none of its tokens reached the parser. */
  private final boolean[] silent;

  /** Feature usages in the file, by start. */
  private final List<FeatureUsage> usages;

  private final boolean strict;
  /**
   * Number of error diagnostics reported while tokenizing and parsing. project passes it to its
   * caller before projection starts.
   */
  private final int errors;
  /**
   * Current nesting of guarded builds. It is raised before a build runs and lowered in a finally
   * block, so it returns to its old value even when a build throws.
   */
  private int depth;
  /**
   * Range of the parameter declaration currently being built, or null. parameter sets and restores
   * it, and owns reads it when it decides who owns the PARAMETER feature.
   */
  private @Nullable Range parameter;

  /**
   * Runs the preprocessor and parser once, then derives every position fact from a separate lexing
   * of the written text. The fields are assigned in the order below because later helpers read
   * earlier fields.
   */
  private Projector(String path, String text, IncludeResolverFactory headers, boolean strict) {
    this.text = text;
    this.strict = strict;
    var sources = new SourceManager();
    var file = sources.add(path, text);
    this.main = file.id();
    // Only the number of errors is kept.
    var count = new int[] {0};
    // The sink counts errors through a one-element array, because a lambda cannot assign a
    // captured local. The diagnostics themselves are dropped.
    var sink = (DiagnosticSink)
        diagnostic -> {
          if (diagnostic.isError()) {
            count[0] = count[0] + 1;
          }
        };

    var preprocessor =
        new Preprocessor(sources, headers.create(sources), PreprocessorOptions.defaults(), sink);
    // The preprocessed token stream. The parser consumes it here, and unseen and silent walk it
    // again below.
    var stream = Parsers.tokenize(file, preprocessor, sink);
    this.unit = new Parser(stream, sink).parseTranslationUnit();
    // Read only after parsing, so the count covers every error the sink received during
    // preprocessing, tokenizing and parsing.
    this.errors = count[0];

    // The file's raw tokens; newlines are kept apart, the end-of-file token is dropped.
    this.tokens = new ArrayList<>();
    var breaks = new ArrayList<Integer>();
    // A second, independent lexing of the file, with its diagnostics discarded, gives the tokens
    // as written, before any macro expansion. Every token index the projector uses refers to this
    // list, not to the preprocessed stream.
    for (var token : new PreprocessingLexer(file, DiagnosticSink.discarding()).all()) {
      if (token.kind() == TokenKind.NEWLINE) {
        breaks.add(token.span().start());
      } else if (!token.isEndOfFile()) {
        tokens.add(token);
      }
    }
    // Parallel offset arrays. Since the tokens are in document order, starts ascends, which the
    // binary search in token needs.
    this.starts = new int[tokens.size()];
    this.ends = new int[tokens.size()];
    for (var i = 0; i < tokens.size(); i++) {
      starts[i] = tokens.get(i).span().start();
      ends[i] = tokens.get(i).span().end();
    }
    this.newlines = breaks.stream().mapToInt(Integer::intValue).toArray();
    this.comments = Comments.scan(text);
    // Order matters from here on. lines and lineEnd need tokens, starts, ends and newlines;
    // outermost calls line and so needs lines; unseen and silent read invocations; usages also
    // calls line.
    this.lines = lines(preprocessor.directives(), preprocessor.includes());
    this.invocations = outermost(preprocessor.invocations());
    this.unseen = unseen(stream);
    this.silent = silent(stream);

    // Sources under the built-in <telretra>/ prefix are not players.
    IntPredicate players = id -> id >= 0 && !sources.get(id).path().startsWith("<telretra>/");
    this.usages = usages(preprocessor, players);
  }

  // --- entries ----------------------------------------------------------------------

  /**
   * Projects a whole file.
   */
  public static BlockDocument project(String path, String text, IncludeResolverFactory headers) {
    // Non-strict: failures fall back to one raw block, and the error count is ignored.
    return project(path, text, headers, false);
  }

  // Strict mode rethrows projector failures instead of falling back to raw text.
  static BlockDocument project(
      String path, String text, IncludeResolverFactory headers, boolean strict) {
    // Discards the error count.
    return project(path, text, headers, strict, _ -> {});
  }

  // The error count is reported before projection can fail.
  @SuppressFBWarnings(
      value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION",
      justification = "strict projection rethrows a projector bug unchanged")
  static BlockDocument project(
      String path,
      String text,
      IncludeResolverFactory headers,
      boolean strict,
      IntConsumer errors) {
    try {
      var projector = new Projector(path, text, headers, strict);
      errors.accept(projector.errors);
      // The whole text is one DECLARATIONS slot, from offset 0 to the end, and external builds a
      // block for each top-level declaration.
      var items = projector.vertical(
          SlotShape.DECLARATIONS,
          0,
          text.length(),
          projector.unit.declarations(),
          projector::external);
      return new BlockDocument(path, text, SlotShape.DECLARATIONS, items);
    } catch (RuntimeException e) {
      if (strict) {
        throw e;
      }
      // Reached only when a failure escapes every guarded build, such as an Unprojectable from
      // range over a top-level node with an empty span. Strict mode rethrows even that. The result
      // is one raw block over the trimmed text.
      return unprojected(path, text, SlotShape.DECLARATIONS);
    }
  }

  /**
   * Projects a fragment of statements, parsed as the body of a function that
   * follows the prelude.
   */
  public static BlockDocument projectFragment(
      String path, String text, IncludeResolverFactory headers, String prelude) {
    // Non-strict form of the fragment entry.
    return projectFragment(path, text, headers, prelude, false);
  }

  @SuppressFBWarnings(
      value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION",
      justification = "strict projection rethrows a projector bug unchanged")
  static BlockDocument projectFragment(
      String path, String text, IncludeResolverFactory headers, String prelude, boolean strict) {
    // The wrapper opening is the prelude, a line break if the prelude is non-empty and lacks one,
    // then the header and opening brace of a void function. With the prelude "int x;" it is "int
    // x;\nvoid __telretra_fragment(void) {\n"; with an empty prelude it is only the header line.
    var opening = prelude + (!prelude.isEmpty() && !prelude.endsWith("\n") ? "\n" : "")
        + "void " + FRAGMENT_FUNCTION + "(void) {\n";
    // The fragment follows the opening unchanged and is closed by "\n}\n", so it occupies exactly
    // the offsets from opening.length() to opening.length() + text.length().
    var synthetic = opening + text + "\n}\n";
    try {
      var projector = new Projector(path, synthetic, headers, strict);
      // The wrapper's body braces sit right around the fragment.
      var start = opening.length();
      var end = start + text.length();
      // The wrapper is the definition whose body span starts at start - 2, the '{' before the
      // opening's final line break, and ends at end + 2, just after the "\n}" that follows the
      // fragment. If the fragment's braces do not balance, the body no longer matches these
      // offsets and the fragment stays unprojected.
      for (var declaration : projector.unit.declarations()) {
        if (declaration instanceof FunctionDefinition function
            && function.body().span().sourceId() == projector.main
            && function.body().span().start() == start - 2
            && function.body().span().end() == end + 2) {
          var blocks = projector.vertical(
              SlotShape.STATEMENTS, start, end, function.body().items(), projector::blockItem);
          // A last block that runs past the fragment's end has swallowed wrapper text, so the loop
          // stops and the fragment falls back to raw text.
          if (!blocks.isEmpty() && blocks.getLast().end() > end) {
            break;
          }
          var items = new ArrayList<Block>();
          for (var block : blocks) {
            // Offsets move back by start so that they index the fragment text itself, which is the
            // text the BlockDocument receives.
            items.add(shift(block, start));
          }
          return new BlockDocument(path, text, SlotShape.STATEMENTS, items);
        }
      }
    } catch (RuntimeException e) {
      if (strict) {
        throw e;
      }
    }
    // Reached when no definition matched, when a block overran the fragment, or when a non-strict
    // build failed outside guarded.
    return unprojected(path, text, SlotShape.STATEMENTS);
  }

  // The fallback: one raw block over the text without its surrounding blanks.
  private static BlockDocument unprojected(String path, String text, SlotShape shape) {
    // Leading and trailing blanks are trimmed first. An empty or all-blank text yields a document
    // with no blocks.
    var start = 0;
    var end = text.length();
    while (start < end && BlockDocument.isBlank(text, start)) {
      start++;
    }
    while (end > start && BlockDocument.isBlank(text, end - 1)) {
      end--;
    }
    var items = new ArrayList<Block>();
    if (start < end) {
      var field = new Field(FieldRole.TEXT, start, end, text.substring(start, end));
      items.add(
          new Block(BlockKind.RAW, start, end, List.of(field), List.of(), Set.of()));
    }
    return new BlockDocument(path, text, shape, items);
  }

  // Moves a block tree back by delta, out of the synthetic fragment file.
  private static Block shift(Block block, int delta) {
    // Rebuilds the tree recursively. Every block, field and slot offset is reduced by delta;
    // kinds, roles, field text and features are kept. A field at 150 with delta 100 moves to 50.
    var fields = new ArrayList<Field>();
    for (var field : block.fields()) {
      fields.add(new Field(field.role(), field.start() - delta, field.end() - delta, field.text()));
    }
    var slots = new ArrayList<Slot>();
    for (var slot : block.slots()) {
      var blocks = new ArrayList<Block>();
      for (var child : slot.blocks()) {
        blocks.add(shift(child, delta));
      }
      slots.add(new Slot(slot.role(), slot.shape(), slot.start() - delta, slot.end() - delta, blocks));
    }
    return new Block(block.kind(), block.start() - delta, block.end() - delta, fields, slots, block.features());
  }

  // --- preprocessing facts ----------------------------------------------------------

  private List<Line> lines(List<DirectiveUse> directives, List<IncludeDirective> includes) {
    // Collects one Line per main-file directive and per include, then sorts them by start for the
    // binary searches in firstLine and line. A directive use counts only when its first token is
    // '#' or the _Pragma operator. Includes are added separately and keep their recorded span as
    // the header.
    var found = new ArrayList<Line>();
    for (var use : directives) {
      var start = use.span().start();
      var first = token(start);
      // Directive uses from other sources, and uses starting after the last token, are skipped.
      if (use.span().sourceId() != main || first >= tokens.size()) {
        continue;
      }
      // A directive begins with # or is a _Pragma operator.
      var operator = tokens.get(first).isIdentifier("_Pragma");
      if (!operator && !tokens.get(first).is(Punctuator.HASH)) {
        continue;
      }
      // A '#' directive ends at the last token on its line. A _Pragma operator instead ends at its
      // closing parenthesis, which may lie on a later line.
      var end = lineEnd(start);
      if (operator) {
        end = ends[first];
        if (first + 1 < tokens.size() && tokens.get(first + 1).is(Punctuator.LEFT_PAREN)) {
          try {
            end = ends[matching(first + 1)];
          } catch (Unprojectable _) {
            // An unbalanced _Pragma ends at its name.
          }
        }
      }
      found.add(new Line(start, end, use.name(), null));
    }
    for (var include : includes) {
      if (include.span().sourceId() != main) {
        continue;
      }
      // Walks back to the # that opens the include line.
      var hash = Math.min(token(include.span().start()), tokens.size() - 1);
      while (hash > 0 && (!tokens.get(hash).is(Punctuator.HASH) || !tokens.get(hash).has(Token.START_OF_LINE))) {
        hash--;
      }
      var start = starts[hash];
      // The include's span becomes the line's header span. directive uses it only when it lies
      // after the directive name and within the line.
      found.add(new Line(start, lineEnd(start), "include", include.span()));
    }
    found.sort(Comparator.comparingInt(Line::start));
    return found;
  }

  // The end of the last token on the line that holds start.
  private int lineEnd(int start) {
    // next is the first line break at or after start, and token(limit) - 1 is the last token
    // starting before that break. The max with token(start) keeps the result at least at the token
    // at start. For "#define N 4\n" at 0 with the break at 11, the result is the end of "4",
    // offset 11.
    var next = lowerBound(i -> newlines[i], newlines.length, start);
    var limit = next < newlines.length ? newlines[next] : text.length();
    return ends[Math.max(token(limit) - 1, token(start))];
  }

  // The outermost macro invocations written in the main file outside directive lines.
  private int[] outermost(List<MacroInvocation> all) {
    // Keeps main-file invocations with a non-empty span that do not start inside a directive line.
    // It then drops every invocation that starts before the end of the last kept one. Sorting by
    // start, then by end descending, puts the widest invocation at each start first, so nested
    // ones are dropped: spans (10,30), (10,20), (15,18) and (30,40) leave the pairs 10,30,30,40.
    // The result is sorted and disjoint, which the binary searches over it require.
    var spans = new ArrayList<Span>();
    for (var invocation : all) {
      var span = invocation.invocation();
      if (span.sourceId() == main && span.end() > span.start() && line(span.start()) == null) {
        spans.add(span);
      }
    }
    spans.sort(Comparator.comparingInt(Span::start).thenComparing(Span::end, (a, b) -> b - a));
    var pairs = new int[2 * spans.size()];
    var count = 0;
    for (var span : spans) {
      if (count != 0 && span.start() < pairs[count - 1]) {
        continue;
      }
      pairs[count++] = span.start();
      pairs[count++] = span.end();
    }
    // Trims the pair array to the pairs actually kept.
    return Arrays.copyOf(pairs, count);
  }

  // Prefix counts of the file tokens that neither reached the parser nor lie in an invocation.
  private int[] unseen(List<Token> stream) {
    // A file token counts as seen when it starts inside the span of a main-file stream token, or
    // inside an outermost invocation. counts[i] is the number of unseen tokens among the first i.
    // With seen flags T, F, T, T, F the counts are 0, 0, 1, 1, 1, 2, and unseen(start, end)
    // subtracts two entries.
    var seen = new boolean[tokens.size()];
    // Tokens that reached the parser.
    for (var token : stream) {
      var span = token.span();
      if (span.sourceId() == main) {
        for (var i = token(span.start()); i < tokens.size() && starts[i] < span.end(); i++) {
          seen[i] = true;
        }
      }
    }
    // Tokens inside macro invocations.
    for (var i = 0; i < invocations.length; i += 2) {
      for (var t = token(invocations[i]); t < tokens.size() && starts[t] < invocations[i + 1]; t++) {
        seen[t] = true;
      }
    }
    var counts = new int[tokens.size() + 1];
    for (var i = 0; i < tokens.size(); i++) {
      counts[i + 1] = counts[i] + (seen[i] ? 0 : 1);
    }
    return counts;
  }

  // Per invocation: true when none of its written tokens reached the parser.
  private boolean[] silent(List<Token> stream) {
    // An invocation stays silent unless some main-file stream token starts inside it. For each
    // stream token, firstInvocation(start + 1) - 2 is the last invocation starting at or before
    // the token, and it is -2 when none does. That invocation is marked when the token starts
    // before its end.
    var result = new boolean[invocations.length / 2];
    Arrays.fill(result, true);
    for (var token : stream) {
      var span = token.span();
      // The last invocation starting at or before the token.
      var i = firstInvocation(span.start() + 1) - 2;
      if (span.sourceId() == main && i >= 0 && span.start() < invocations[i + 1]) {
        result[i / 2] = false;
      }
    }
    return result;
  }

  // --- usages -----------------------------------------------------------------------

  // Usages in the main file; a directive usage at a line start widens to the whole line.
  private List<FeatureUsage> usages(Preprocessor preprocessor, IntPredicate players) {
    // Keeps only the main-file usages reported for the syntax tree and for the directives, then
    // sorts them by start for the binary search in features. A directive usage that begins exactly
    // where a directive line begins is widened to the whole line, so it lies inside the directive
    // block that spans that line.
    var all = preprocessor.invocations();
    var found = new ArrayList<FeatureUsage>();
    for (var usage : FeatureGate.playerUsages(unit, all, players)) {
      if (usage.span().sourceId() == main) {
        found.add(usage);
      }
    }
    for (var usage : FeatureGate.playerUsages(preprocessor.directives(), all, players)) {
      var span = usage.span();
      if (span.sourceId() != main) {
        continue;
      }
      var line = line(span.start());
      found.add(line != null && line.start() == span.start()
          ? new FeatureUsage(usage.feature(), new Span(main, line.start(), line.end()))
          : usage);
    }
    found.sort(Comparator.comparingInt(usage -> usage.span().start()));
    return found;
  }

  // --- the slot: granularity core ---------------------------------------------------

  // The blocks of a vertical slot: nodes, directive lines, gaps and comments.
  private <T extends AstNode> List<Block> vertical(
      SlotShape shape, int start, int end, List<T> nodes, BiFunction<T, Range, Block> build) {
    // Builds the blocks of a vertical slot between start and end. Each main-file node becomes a
    // block through item, and directive lines not covered by a node block are added. After
    // sorting, a block that starts before the previous one ends is merged with it into one raw
    // block: (0,10), (5,20) and (25,30) become raw (0,20) and (25,30).
    var blocks = new ArrayList<Block>();
    for (var node : nodes) {
      if (node.span().sourceId() != main) {
        continue;
      }
      // range runs outside any guarded build here. A node with an empty span therefore throws
      // Unprojectable to the caller, which is an enclosing guarded build or the entry point's
      // catch.
      var range = range(node);
      blocks.add(item(node, range, build));
    }
    // A snapshot of the node blocks alone, in node order, so each directive line is tested against
    // nodes and not against lines added in the loop below.
    var items = List.copyOf(blocks);
    // Directive lines not inside a node become blocks of their own.
    for (var i = firstLine(start); i < lines.size() && lines.get(i).start() < end; i++) {
      var line = lines.get(i);
      // A line that runs past the slot end, or lies inside a node block, gets no block of its own
      // here.
      if (line.end() <= end && !inside(items, line.start(), line.end())) {
        blocks.add(guarded(line.start(), line.end(), () -> directive(line)));
      }
    }
    blocks.sort(BY_START);
    var merged = new ArrayList<Block>();
    for (var block : blocks) {
      // Blocks that only touch, one ending where the next starts, stay separate.
      if (!merged.isEmpty() && block.start() < merged.getLast().end()) {
        // Overlapping blocks merge into one raw block.
        var previous = merged.removeLast();
        merged.add(raw(previous.start(), Math.max(previous.end(), block.end())));
      } else {
        merged.add(block);
      }
    }
    // Gaps are filled first, and comments are skipped while doing so. Comments are placed
    // afterwards among the final blocks, raw ones included.
    return withComments(shape, start, end, withGaps(shape, start, end, merged));
  }

  // A node written as one macro call and a semicolon becomes a macro use.
  private <T extends AstNode> Block item(T node, Range range, BiFunction<T, Range, Block> build) {
    // A node other than an expression statement becomes a MACRO_USE that includes the ';' when its
    // text, up to the token before its final ';', is exactly one outermost invocation. For
    // "DECLARE(x);" with the invocation at 0 to 10 and the node at 0 to 11, the block covers 0 to
    // 11, with the name DECLARE and the text "(x)".
    if (!(node instanceof ExpressionStatement)) {
      var last = token(range.end()) - 1;
      if (last > 0
          && tokens.get(last).is(Punctuator.SEMICOLON)
          && isInvocation(range.start(), ends[last - 1])) {
        return macroUse(range.start(), range.end(), ends[last - 1]);
      }
    }
    var block = guarded(range.start(), range.end(), () -> build.apply(node, range));
    // When the built block leaves unseen text unaccounted for, the whole node becomes raw so that
    // no written token is lost.
    return foreign(block) ? raw(range.start(), range.end()) : block;
  }

  // True when the block holds unseen tokens that no vertical slot or embed accounts for.
  private boolean foreign(Block item) {
    // Starts from the unseen tokens in the block's range. It subtracts those under each vertical
    // slot, whose own gap blocks show them, and those under each EMBED child. Other children are
    // searched the same way through an explicit stack. A positive remainder lies in fields or
    // horizontal slots that would not show it. The search stops once the count reaches zero.
    var count = unseen(item.start(), item.end());
    var pending = new ArrayDeque<Block>();
    pending.push(item);
    while (count > 0 && !pending.isEmpty()) {
      for (var slot : pending.pop().slots()) {
        if (slot.shape().isVertical()) {
          count -= unseen(slot.start(), slot.end());
          continue;
        }
        for (var child : slot.blocks()) {
          if (child.kind() == BlockKind.EMBED) {
            count -= unseen(child.start(), child.end());
            continue;
          }
          pending.push(child);
        }
      }
    }
    return count > 0;
  }

  // Fills the gaps between blocks: silent macro calls alone become macro uses,
  // any other text a raw block.
  private List<Block> withGaps(SlotShape shape, int start, int end, List<Block> blocks) {
    // Walks each gap between the cursor and the next block, or the slot end after the last block,
    // skipping blanks and comments. A silent invocation starting at the offset and ending in the
    // gap becomes a macro use and is jumped over; any other non-blank character makes the run
    // mixed. Uses alone are added one by one, and a mixed run becomes one raw block from its first
    // to its last non-blank character. "  FOO(1) BAR " gives two macro uses; "  FOO(1) x " gives
    // one raw block from F to x.
    var result = new ArrayList<Block>();
    var cursor = start;
    // The comment index only moves forward across all gaps, since the cursor does too.
    var comment = firstComment(start);
    for (var i = 0; i <= blocks.size(); i++) {
      var next = i < blocks.size() ? blocks.get(i).start() : end;
      // In an enumerator list, the first comma after an enumerator, seen before any other
      // non-blank text, is list punctuation and is skipped.
      var comma = shape == SlotShape.ENUMERATORS && i > 0 && blocks.get(i - 1).kind() == BlockKind.ENUMERATOR;
      var rawStart = -1;
      var rawEnd = -1;
      var uses = new ArrayList<Block>();
      var onlyUses = true;
      var offset = cursor;
      while (offset < next) {
        // Comments are jumped over, so comment text never opens or extends a raw run. A raw run
        // may still span a comment that lies between its first and last characters.
        while (comment < comments.size() && comments.end(comment) <= offset) {
          comment++;
        }
        if (comment < comments.size() && comments.start(comment) <= offset) {
          offset = comments.end(comment);
          continue;
        }
        // One comma right after an enumerator belongs to the list.
        if (comma && rawStart < 0 && text.charAt(offset) == ',') {
          comma = false;
        } else if (!BlockDocument.isBlank(text, offset)) {
          rawStart = rawStart < 0 ? offset : rawStart;
          var use = firstInvocation(offset);
          // The invocation must start at this offset, end no later than the next block, and be
          // silent.
          if (use < invocations.length && invocations[use] == offset && invocations[use + 1] <= next && silent[use / 2]) {
            rawEnd = invocations[use + 1];
            uses.add(macroUse(offset, rawEnd, rawEnd));
            offset = rawEnd;
            continue;
          }
          onlyUses = false;
          rawEnd = offset + 1;
        }
        offset++;
      }
      if (rawStart >= 0) {
        if (onlyUses) {
          result.addAll(uses);
        } else {
          result.add(raw(rawStart, rawEnd));
        }
      }
      if (i < blocks.size()) {
        result.add(blocks.get(i));
        // The next gap starts where this block ends.
        cursor = blocks.get(i).end();
      }
    }
    return result;
  }

  // Places comments: one trailing a block becomes its note, one on the same line
  // before a block widens that block, any other stands alone.
  private List<Block> withComments(SlotShape shape, int start, int end, List<Block> blocks) {
    var result = new ArrayList<Block>(blocks.size());
    // Walks the comments that end within the slot, starting from the first comment at or after
    // start, alongside the blocks. Blocks that end before a comment are emitted first. A comment
    // inside the next block makes the walk jump past that block's end. A run of comments separated
    // only by same-line white space is handled as one note. The list from withGaps is changed in
    // place when a comment widens a block.
    var b = 0;
    var c = firstComment(start);
    while (c < comments.size() && comments.end(c) <= end) {
      var noteStart = comments.start(c);
      while (b < blocks.size() && blocks.get(b).end() <= noteStart) {
        result.add(blocks.get(b++));
      }
      // The block starts at or before the comment and, having survived the loop above, ends after
      // it, so it contains the comment. The comments up to its end are left to it, and the block
      // itself is emitted later.
      if (b < blocks.size() && blocks.get(b).start() <= noteStart) {
        // Comments inside a block belong to it.
        c = firstComment(blocks.get(b).end());
        continue;
      }
      var noteEnd = comments.end(c++);
      // Comments on the same line join the run.
      while (c < comments.size() && horizontal(noteEnd, comments.start(c))) {
        noteEnd = comments.end(c++);
      }
      var previous = result.isEmpty() ? null : result.getLast();
      // For "x = 1; // set" the SET block takes the comment as a trailing note, and its end grows
      // to the note's end. A standalone COMMENT block never takes a note.
      if (previous != null && previous.kind() != BlockKind.COMMENT && noteFollows(previous.end(), noteStart, shape)) {
        result.set(result.size() - 1, withNote(previous, noteStart, noteEnd));
      } else if (b < blocks.size() && horizontal(noteEnd, blocks.get(b).start())) {
        var next = blocks.get(b);
        blocks.set(b, new Block(next.kind(), noteStart, next.end(), next.fields(), next.slots(), next.features()));
      } else {
        result.add(leaf(BlockKind.COMMENT, noteStart, noteEnd, List.of(field(FieldRole.TEXT, noteStart, noteEnd))));
      }
    }
    while (b < blocks.size()) {
      result.add(blocks.get(b++));
    }
    return result;
  }

  // Adds a trailing note, descending into a last vertical slot that ends with the block.
  private Block withNote(Block block, int start, int end) {
    // The note goes recursively into the last block of the last slot when that slot is vertical
    // and non-empty and both the slot and its last block end where this block ends; the slot and
    // the block then grow to the note's end. In "if (a) x = 1; // n" the unbraced THEN slot ends
    // with the IF block, so the note lands on the SET block. Otherwise the note becomes a NOTE
    // field of this block.
    var slots = block.slots();
    if (!slots.isEmpty()) {
      var last = slots.getLast();
      if (last.shape().isVertical()
          && !last.isEmpty()
          && last.end() == block.end()
          && last.blocks().getLast().end() == block.end()) {
        var inner = new ArrayList<Block>(last.blocks());
        inner.set(inner.size() - 1, withNote(inner.getLast(), start, end));
        var changed = new ArrayList<Slot>(slots);
        changed.set(
            changed.size() - 1,
            new Slot(last.role(), last.shape(), last.start(), end, inner));
        return new Block(
            block.kind(),
            block.start(),
            end,
            block.fields(),
            changed,
            block.features());
      }
    }
    var fields = new ArrayList<>(block.fields());
    fields.add(field(FieldRole.NOTE, start, end));
    return new Block(block.kind(), block.start(), end, fields, slots, block.features());
  }

  // --- directives -------------------------------------------------------------------

  private Block directive(Line line) {
    // Splits a directive line into a KEYWORD field, for the directive name or for _Pragma, and
    // NAME, HEADER, LITERAL or TEXT fields for the rest. A part that cannot be split, such as an
    // unbalanced macro parameter list, throws Unprojectable, which the guarded caller turns into
    // raw text.
    var first = token(line.start());
    var fields = new ArrayList<Field>();
    // For _Pragma("once") the tokens are _Pragma, '(', the string and ')'. close is token 3, and
    // since 3 > 0 + 2, the LITERAL field covers token 2. A _Pragma line that ends at its name gets
    // only the KEYWORD.
    if (line.name().equals("pragma") && tokens.get(first).isIdentifier("_Pragma")) {
      fields.add(tokenField(FieldRole.KEYWORD, first));
      var close = token(line.end()) - 1; // The closing parenthesis of the operator.
      if (close > first + 2) {
        fields.add(field(FieldRole.LITERAL, starts[first + 2], ends[close - 1]));
      }
      return leaf(BlockKind.PRAGMA, line.start(), line.end(), fields);
    }
    // The directive name is taken as the token right after the '#'.
    var name = first + 1; // The directive name token.
    fields.add(tokenField(FieldRole.KEYWORD, name));
    var rest = name + 1;
    // more is true when some token follows the name on the same line.
    var more = rest < tokens.size() && starts[rest] < line.end();
    var kind = directiveKind(line.name());
    switch (kind) {
      case DEFINE, UNDEF -> {
        if (more) {
          fields.add(tokenField(FieldRole.NAME, rest));
          var next = rest + 1;
          // A '(' that touches the name marks a function-like macro, and its parameter list, up to
          // the matching ')', is one TEXT field. In "#define F (x)" the space makes "(x)" part of
          // the replacement instead. The replacement, if any, is a second TEXT field that runs to
          // the line end.
          if (kind == BlockKind.DEFINE && next < tokens.size() && tokens.get(next).is(Punctuator.LEFT_PAREN) && starts[next] == ends[rest]) {
            var close = matching(next);
            fields.add(field(FieldRole.TEXT, starts[next], ends[close]));
            next = close + 1;
          }
          if (next < tokens.size() && starts[next] < line.end()) {
            fields.add(field(FieldRole.TEXT, starts[next], line.end()));
          }
        }
      }
      case INCLUDE -> {
        var header = line.header();
        // The recorded header is kept only when it lies after the directive name and within the
        // line.
        if (header != null && header.start() >= ends[name] && header.end() <= line.end()) {
          // A direct include keeps the written header name.
          fields.add(field(FieldRole.HEADER, header.start(), header.end()));
        } else if (more) {
          // Otherwise the rest of the line as written.
          fields.add(field(FieldRole.HEADER, starts[rest], line.end()));
        }
      }
      case EMBED -> {
        if (more) {
          // A <header> runs to the closing '>', the rest of the line is text.
          var last = rest;
          if (tokens.get(rest).is(Punctuator.LESS)) {
            while (last + 1 < tokens.size() && starts[last + 1] < line.end() && !tokens.get(last).is(Punctuator.GREATER)) {
              last++;
            }
          }
          // For "#embed <data.bin> limit(4)" the HEADER field is "<data.bin>" and the TEXT field
          // is "limit(4)". A '<' without a '>' on the line makes the HEADER run to the line's last
          // token.
          fields.add(field(FieldRole.HEADER, starts[rest], ends[last]));
          if (last + 1 < tokens.size() && starts[last + 1] < line.end()) {
            fields.add(field(FieldRole.TEXT, starts[last + 1], line.end()));
          }
        }
      }
      default -> {
        if (more) {
          fields.add(field(FieldRole.TEXT, starts[rest], line.end()));
        }
      }
    }
    return leaf(kind, line.start(), line.end(), fields);
  }

  private static BlockKind directiveKind(String name) {
    // Any directive name not listed here, the conditional directives among them, maps to
    // CONDITIONAL_LINE.
    return switch (name) {
      case "include" -> BlockKind.INCLUDE;
      case "define" -> BlockKind.DEFINE;
      case "undef" -> BlockKind.UNDEF;
      case "pragma" -> BlockKind.PRAGMA;
      case "embed" -> BlockKind.EMBED;
      case "error" -> BlockKind.ERROR;
      case "warning" -> BlockKind.WARNING;
      case "line" -> BlockKind.LINE;
      default -> BlockKind.CONDITIONAL_LINE;
    };
  }

  // --- declarations and declarators -------------------------------------------------

  private Block external(ExternalDeclaration declaration, Range range) {
    // Dispatches on the sealed declaration type: function definitions and all other declarations
    // have separate builders.
    return switch (declaration) {
      case FunctionDefinition function -> function(function, range);
      case Declaration other -> declaration(other, range);
    };
  }

  private Block function(FunctionDefinition function, Range range) {
    // Fields and slots can be added in any order, because block sorts them by start. The body gets
    // the definition's start as container, so a comment after the opening brace, on the line where
    // the definition starts, becomes the function's note.
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    attributes(function.attributes(), fields);
    head(function.specifiers(), range.start(), fields, slots);
    declarator(function.declarator(), fields, slots);
    slots.add(body(SlotRole.BODY, function.body(), range.start(), true, fields));
    return block(BlockKind.FUNCTION, range, fields, slots);
  }

  // A typedef declares a type, a single function declarator without initializer
  // is a prototype, anything else declares variables.
  private Block declaration(Declaration declaration, Range range) {
    // "typedef int t;" is a TYPEDEF, "int f(void);" is a PROTOTYPE, and "int (*fp)(void);" and
    // "int a, b = 2;" are VARIABLE blocks. Typedef and variable declarators go into a DECLARATORS
    // list slot, each built under its own guard, so a failing declarator becomes raw on its own.
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    return switch (declaration) {
      case AttributeDeclaration attributes -> {
        attributes(attributes.attributes(), fields);
        yield block(BlockKind.ATTRIBUTE_DECLARATION, range, fields, slots);
      }
      case StaticAssertDeclaration assertion -> staticAssert(assertion, range);
      case SimpleDeclaration simple -> {
        var specifiers = simple.specifiers().specifiers();
        var declarators = simple.declarators();
        // A bare struct, union or enum declaration is a tag block.
        if (declarators.isEmpty()
            && simple.attributes().isEmpty()
            && simple.specifiers().attributes().isEmpty()
            && specifiers.size() == 1
            && (specifiers.getFirst() instanceof StructOrUnionSpecifier
                || specifiers.getFirst() instanceof EnumSpecifier)) {
          yield tag(specifiers.getFirst(), range);
        }
        var typedef = specifiers.stream()
            .anyMatch(specifier ->
                specifier instanceof StorageClassSpecifier storage && storage.storageClass() == StorageClass.TYPEDEF);
        BlockKind kind;
        if (typedef) {
          kind = BlockKind.TYPEDEF;
        } else if (declarators.size() == 1
            && declarators.getFirst().initializer() == null
            && declaresFunction(declarators.getFirst().declarator())) {
          kind = BlockKind.PROTOTYPE;
        } else {
          kind = BlockKind.VARIABLE;
        }
        attributes(simple.attributes(), fields);
        head(simple.specifiers(), range.start(), fields, slots);
        if (kind == BlockKind.PROTOTYPE) {
          // A prototype shows its declarator directly.
          declarator(declarators.getFirst().declarator(), fields, slots);
        } else {
          var blocks = new ArrayList<Block>();
          for (var declarator : declarators) {
            var at = range(declarator);
            // Typedef declarators are passed variable = false and so get no initializer slot.
            blocks.add(guarded(at, () -> initDeclarator(declarator, at, kind == BlockKind.VARIABLE)));
          }
          // slots.getLast() is the TYPE slot that head always adds, so an empty declarator list
          // sits at the end of the type.
          slots.add(list(
              SlotRole.DECLARATORS, SlotShape.DECLARATORS, blocks, slots.getLast().end()));
        }
        yield block(kind, range, fields, slots);
      }
    };
  }

  private Block initDeclarator(InitDeclarator declarator, Range range, boolean variable) {
    // Function declarators, as in "int a, f(void);", get no initializer slot either.
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    declarator(declarator.declarator(), fields, slots);
    if (variable && !declaresFunction(declarator.declarator())) {
      // A variable always gets an initializer slot, empty when none is written.
      var initializer = declarator.initializer();
      if (initializer == null) {
        // For "int a, b = 2;", a gets an empty slot at the end of its declarator range, widened
        // over any invocation, and b gets a slot over "2".
        var at = range(declarator.declarator()).end();
        slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, at, at, List.of()));
      } else {
        var at = range(initializer);
        slots.add(new Slot(
            SlotRole.INITIALIZER,
            SlotShape.INITIALIZER,
            at.start(),
            at.end(),
            List.of(initializer(initializer))));
      }
    }
    return block(BlockKind.DECLARATOR, range, fields, slots);
  }

  private Block staticAssert(StaticAssertDeclaration assertion, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    // The KEYWORD is the first token of the range. Without a message, the empty MESSAGE slot sits
    // at the end of the condition.
    fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
    var condition = socket(SlotRole.CONDITION, SlotShape.CONDITION, assertion.condition());
    slots.add(condition);
    // The message is optional.
    slots.add(optional(SlotRole.MESSAGE, assertion.message(), condition.end()));
    return block(BlockKind.STATIC_ASSERT, range, fields, slots);
  }

  private void head(DeclarationSpecifiers specifiers, int start, List<Field> fields, List<Slot> slots) {
    // Leading storage-class and function specifiers become KEYWORD fields of the owner. Everything
    // from the first other specifier on, including later storage classes, goes into one TYPE slot.
    // For "static inline int f(void)" the fields are static and inline, and the TYPE slot covers
    // "int".
    var all = specifiers.specifiers();
    var first = 0;
    while (first < all.size()
        && (all.get(first) instanceof StorageClassSpecifier
            || all.get(first) instanceof FunctionSpecifier)) {
      fields.add(field(FieldRole.KEYWORD, range(all.get(first))));
      first++;
    }
    // When no type specifier is left, the specifier attributes become fields, and an empty TYPE
    // slot sits after the last field, or at the start when there are no fields.
    if (first == all.size()) {
      attributes(specifiers.attributes(), fields);
      var at = fields.isEmpty() ? start : fields.getLast().end();
      slots.add(new Slot(SlotRole.TYPE, SlotShape.TYPE, at, at, List.of()));
      return;
    }
    // The specifier attributes go into the type slot.
    var attributes = specifiers.attributes();
    var typeStart = range(all.get(first)).start();
    var typeEnd = range(all.getLast()).end();
    if (!attributes.isEmpty()) {
      typeEnd = Math.max(typeEnd, range(attributes.getLast()).end());
    }
    // The slot runs from the first type specifier to the last specifier or to the last specifier
    // attribute, whichever ends later.
    slots.add(type(all.subList(first, all.size()), attributes, null, typeStart, typeEnd));
  }

  private Slot type(TypeName name) {
    // The slot covers the whole type name, abstract declarator included, with its range widened
    // over invocations.
    var range = range(name);
    return type(
        name.specifiers().specifiers(),
        name.specifiers().attributes(),
        name.abstractDeclarator(),
        range.start(),
        range.end());
  }

  private Slot type(
      List<? extends DeclarationSpecifier> specifiers,
      List<AttributeSpecifier> attributes,
      @Nullable AbstractDeclarator declarator,
      int start,
      int end) {
    // A lone struct, union, enum, typeof or _BitInt specifier fills the slot with its own block.
    // Any _Atomic(T) becomes raw. A lone non-alignment specifier written as exactly one macro call
    // is built unguarded. Everything else is built under a guard.
    Block block;
    if (declarator == null && attributes.isEmpty() && specifiers.size() == 1 && whole(specifiers.getFirst())) {
      block = specifier(specifiers.getFirst());
    } else if (specifiers.stream().anyMatch(AtomicTypeSpecifier.class::isInstance)) {
      // _Atomic(T) stays raw C.
      block = raw(start, end);
    } else if (declarator == null
        && attributes.isEmpty()
        && specifiers.size() == 1
        && isInvocation(start, end)
        && !(specifiers.getFirst() instanceof AlignmentSpecifier)) {
      // A lone specifier written as one macro call is built unguarded.
      block = typeBlock(specifiers, attributes, null, start, end);
    } else {
      block = guarded(start, end, () -> typeBlock(specifiers, attributes, declarator, start, end));
    }
    return new Slot(SlotRole.TYPE, SlotShape.TYPE, start, end, List.of(block));
  }

  private static boolean whole(DeclarationSpecifier only) {
    // The specifiers that have a block of their own and need no surrounding TYPE block when they
    // stand alone.
    return only instanceof StructOrUnionSpecifier
        || only instanceof EnumSpecifier
        || only instanceof TypeofSpecifier
        || only instanceof BitIntTypeSpecifier;
  }

  private Block typeBlock(
      List<? extends DeclarationSpecifier> specifiers,
      List<AttributeSpecifier> attributes,
      @Nullable AbstractDeclarator declarator,
      int start,
      int end) {
    // Simple specifiers become KEYWORD or NAME fields, and compound ones become SPECIFIER slots
    // that hold the specifier's block. Storage-class and function specifiers land here when they
    // follow the first type specifier, because head leaves them in the list. An abstract
    // declarator adds its pointer, array and function parts to the same block.
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    for (var specifier : specifiers) {
      var range = range(specifier);
      switch (specifier) {
        case PrimitiveTypeSpecifier _ -> fields.add(field(FieldRole.KEYWORD, range));
        case TypeQualifier _ -> fields.add(field(FieldRole.KEYWORD, range));
        case StorageClassSpecifier _ -> fields.add(field(FieldRole.KEYWORD, range));
        case FunctionSpecifier _ -> fields.add(field(FieldRole.KEYWORD, range));
        case TypedefName _ -> fields.add(field(FieldRole.NAME, range));
        case StructOrUnionSpecifier _ -> slots.add(specifierSlot(specifier, range));
        case EnumSpecifier _ -> slots.add(specifierSlot(specifier, range));
        case TypeofSpecifier _ -> slots.add(specifierSlot(specifier, range));
        case BitIntTypeSpecifier _ -> slots.add(specifierSlot(specifier, range));
        case AlignmentSpecifier _ -> slots.add(specifierSlot(specifier, range));
        case AtomicTypeSpecifier _ -> {
          // Unreachable: _Atomic(T) takes the raw branch.
          throw new Unprojectable("_Atomic(T) stays raw C");
        }
      }
    }
    attributes(attributes, fields);
    if (declarator != null) {
      abstractDeclarator(declarator, fields, slots);
    }
    return block(BlockKind.TYPE, new Range(start, end), fields, slots);
  }

  private Slot specifierSlot(DeclarationSpecifier specifier, Range range) {
    // A one-block SPECIFIER slot of TYPE shape over the specifier's range.
    return new Slot(SlotRole.SPECIFIER, SlotShape.TYPE, range.start(), range.end(), List.of(specifier(specifier)));
  }

  private Block specifier(DeclarationSpecifier specifier) {
    var range = range(specifier);
    // Built under a guard, so a specifier that fails becomes raw text inside its slot.
    return guarded(range, () -> specifierBlock(specifier, range));
  }

  private Block specifierBlock(DeclarationSpecifier specifier, Range range) {
    // typeof and alignas take either an expression operand or a type name, and _BitInt takes a
    // width. In each case the KEYWORD is the first token of the range.
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    return switch (specifier) {
      case StructOrUnionSpecifier tag -> tag(tag, range);
      case EnumSpecifier tag -> tag(tag, range);
      case TypeofSpecifier typeof -> {
        fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
        var operand = typeof.expression();
        var name = typeof.typeName();
        if (operand != null) {
          slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, operand));
        } else if (name != null) {
          slots.add(type(name));
        }
        yield block(BlockKind.TYPEOF, range, fields, slots);
      }
      case AlignmentSpecifier alignment -> {
        fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
        var operand = alignment.expression();
        var name = alignment.typeName();
        if (operand != null) {
          slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, operand));
        } else if (name != null) {
          slots.add(type(name));
        }
        yield block(BlockKind.ALIGNAS, range, fields, slots);
      }
      case BitIntTypeSpecifier bits -> {
        fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
        slots.add(socket(SlotRole.SIZE, SlotShape.VALUE, bits.width()));
        yield block(BlockKind.BIT_INT, range, fields, slots);
      }
      // typeBlock and type pass only compound specifiers here, so the keyword, name and _Atomic
      // cases throw. The throw happens under a guard, which yields raw text outside strict mode.
      case PrimitiveTypeSpecifier _ -> throw new IllegalArgumentException("a keyword");
      case TypeQualifier _ -> throw new IllegalArgumentException("a keyword");
      case StorageClassSpecifier _ -> throw new IllegalArgumentException("a keyword");
      case FunctionSpecifier _ -> throw new IllegalArgumentException("a keyword");
      case TypedefName _ -> throw new IllegalArgumentException("a name");
      case AtomicTypeSpecifier _ -> throw new IllegalArgumentException("raw C");
    };
  }

  private Block tag(DeclarationSpecifier specifier, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    // range may be the whole enclosing declaration, semicolon included, while own is the specifier
    // itself; the keyword and the braces are looked up in own. For "struct point { int x; };" the
    // block covers the ';', but the MEMBERS slot closes at the '}' of own.
    var own = range(specifier);
    fields.add(tokenField(FieldRole.KEYWORD, token(own.start())));
    if (specifier instanceof StructOrUnionSpecifier struct) {
      attributes(struct.attributes(), fields);
      var name = struct.tag();
      if (name != null) {
        fields.add(field(FieldRole.NAME, range(name)));
      }
      if (struct.definition()) {
        slots.add(braced(SlotRole.MEMBERS, SlotShape.MEMBERS, own, range.start(), struct.members(), this::member, fields));
      }
      return block(
          struct.kind() == StructOrUnion.UNION ? BlockKind.UNION : BlockKind.STRUCT,
          range,
          fields,
          slots);
    }
    var enumeration = (EnumSpecifier) specifier;
    attributes(enumeration.attributes(), fields);
    var name = enumeration.tag();
    if (name != null) {
      fields.add(field(FieldRole.NAME, range(name)));
    }
    // A fixed underlying type gets a type slot.
    var fixed = enumeration.underlyingType();
    // A fixed underlying type, as in "enum color : unsigned char", gets a TYPE slot over the type
    // after the colon. The colon itself stays outside every field and slot.
    if (fixed != null) {
      var list = fixed.specifiers();
      var at = range(list);
      slots.add(type(list.specifiers(), list.attributes(), null, at.start(), at.end()));
    }
    if (enumeration.definition()) {
      // The ENUMERATORS shape lets withGaps and noteFollows treat the commas after enumerators as
      // list punctuation.
      slots.add(braced(SlotRole.ENUMERATORS, SlotShape.ENUMERATORS, own, range.start(), enumeration.enumerators(), this::enumerator, fields));
    }
    return block(BlockKind.ENUM, range, fields, slots);
  }

  private Block member(MemberDeclaration declaration, Range range) {
    return switch (declaration) {
      case StaticAssertDeclaration assertion -> staticAssert(assertion, range);
      case SimpleMemberDeclaration member -> {
        // Builds a TYPE slot for the specifiers and a DECLARATORS list that starts where the type
        // ends. Only a bare struct or union becomes a tag block here; a bare enum member
        // declaration does not.
        var list = member.specifiers();
        // A nested struct or union without declarators is a tag block.
        if (member.declarators().isEmpty()
            && member.attributes().isEmpty()
            && list.attributes().isEmpty()
            && list.specifiers().size() == 1
            && list.specifiers().getFirst() instanceof StructOrUnionSpecifier) {
          yield tag(list.specifiers().getFirst(), range);
        }
        var fields = new ArrayList<Field>();
        var slots = new ArrayList<Slot>();
        attributes(member.attributes(), fields);
        var at = range(list);
        slots.add(type(list.specifiers(), list.attributes(), null, at.start(), at.end()));
        var blocks = new ArrayList<Block>();
        for (var declarator : member.declarators()) {
          var own = range(declarator);
          blocks.add(guarded(own, () -> memberDeclarator(declarator, own)));
        }
        slots.add(list(SlotRole.DECLARATORS, SlotShape.DECLARATORS, blocks, at.end()));
        yield block(BlockKind.MEMBER, range, fields, slots);
      }
    };
  }

  private Block memberDeclarator(MemberDeclarator declarator, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    var inner = declarator.declarator(); // An unnamed bit-field has no declarator.
    if (inner != null) {
      declarator(inner, fields, slots);
    }
    // "int : 3;" yields only a WIDTH slot, and "int x : 3;" yields the name field plus the WIDTH
    // slot.
    var width = declarator.bitFieldWidth();
    if (width != null) {
      slots.add(socket(SlotRole.WIDTH, SlotShape.VALUE, width));
    }
    return block(BlockKind.DECLARATOR, range, fields, slots);
  }

  private Block enumerator(Enumerator enumerator, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    fields.add(field(FieldRole.NAME, range(enumerator.name())));
    attributes(enumerator.attributes(), fields);
    // Without a value, the VALUE slot is empty at the end of the name or of the last attribute.
    // fields.getLast() is the last field added, which is also the last in text order.
    slots.add(optional(SlotRole.VALUE, enumerator.value(), fields.getLast().end()));
    return block(BlockKind.ENUMERATOR, range, fields, slots);
  }

  private Block parameter(ParameterDeclaration declaration, Range range) {
    // Remembers the parameter being built, for feature ownership.
    var outer = parameter;
    // Restoring the old value in finally keeps it correct for parameters nested inside
    // function-pointer parameters, and also when a build throws.
    parameter = range;
    try {
      var fields = new ArrayList<Field>();
      var slots = new ArrayList<Slot>();
      attributes(declaration.attributes(), fields);
      head(declaration.specifiers(), range.start(), fields, slots);
      var declarator = declaration.declarator();
      var abstractDeclarator = declaration.abstractDeclarator();
      if (declarator != null) {
        declarator(declarator, fields, slots);
      } else if (abstractDeclarator != null) {
        abstractDeclarator(abstractDeclarator, fields, slots);
      }
      return block(BlockKind.PARAMETER, range, fields, slots);
    } finally {
      parameter = outer;
    }
  }

  // Walks the declarator inwards; array and function suffixes run afterwards, innermost first.
  private void declarator(Declarator declarator, List<Field> fields, List<Slot> slots) {
    // Pointer stars, opening parentheses and the name are added while the walk goes inwards.
    // Closing parentheses and array and function suffixes wait on a stack and run innermost first,
    // which puts them in text order. For "(*p)[4]" the walk adds '(', '*' and p, then pops ')' and
    // finally the array suffix.
    var suffixes = new ArrayDeque<Runnable>();
    @Nullable Declarator current = declarator;
    while (current != null) {
      var range = range(current);
      switch (current) {
        case PointerDeclarator pointer -> {
          pointer(range, pointer.attributes(), pointer.qualifiers(), fields);
          current = pointer.inner();
        }
        case ParenthesizedDeclarator group -> {
          fields.add(tokenField(FieldRole.GROUP, token(range.start())));
          suffixes.push(() -> fields.add(tokenField(FieldRole.GROUP, token(range.end()) - 1)));
          current = group.inner();
        }
        case ArrayDeclarator array -> {
          var open = token(range(array.element()).end()); // The bracket right after the element.
          suffixes.push(() -> array(open, array.size(), array.unspecifiedVariableLength(), array.attributes(), fields, slots));
          current = array.element();
        }
        case FunctionDeclarator function -> {
          var open = token(range(function.inner()).end());
          suffixes.push(() -> function(open, function.parameters(), function.attributes(), fields, slots));
          current = function.inner();
        }
        case IdentifierDeclarator identifier -> {
          fields.add(field(FieldRole.NAME, range(identifier.name())));
          attributes(identifier.attributes(), fields);
          current = null;
        }
      }
    }
    while (!suffixes.isEmpty()) {
      suffixes.pop().run();
    }
  }

  private void abstractDeclarator(AbstractDeclarator declarator, List<Field> fields, List<Slot> slots) {
    // The same walk as declarator, except that an abstract declarator may lack an inner part. As
    // in "[3]", the bracket or parenthesis is then the first token of the declarator itself. The
    // walk ends when no inner part remains.
    var suffixes = new ArrayDeque<Runnable>();
    @Nullable AbstractDeclarator current = declarator;
    while (current != null) {
      var range = range(current);
      switch (current) {
        case PointerAbstractDeclarator pointer -> {
          pointer(range, pointer.attributes(), pointer.qualifiers(), fields);
          current = pointer.inner();
        }
        case ParenthesizedAbstractDeclarator group -> {
          fields.add(tokenField(FieldRole.GROUP, token(range.start())));
          suffixes.push(() -> fields.add(tokenField(FieldRole.GROUP, token(range.end()) - 1)));
          current = group.inner();
        }
        case ArrayAbstractDeclarator array -> {
          var element = array.element();
          var open = element == null ? token(range.start()) : token(range(element).end());
          suffixes.push(() -> array(open, array.size(), array.unspecifiedVariableLength(), array.attributes(), fields, slots));
          current = element;
        }
        case FunctionAbstractDeclarator function -> {
          var inner = function.inner();
          var open = inner == null ? token(range.start()) : token(range(inner).end());
          suffixes.push(() -> function(open, function.parameters(), function.attributes(), fields, slots));
          current = inner;
        }
      }
    }
    while (!suffixes.isEmpty()) {
      suffixes.pop().run();
    }
  }

  private void pointer(Range range, List<AttributeSpecifier> attributes, List<TypeQualifier> qualifiers, List<Field> fields) {
    // The '*' is the first token of the pointer's range. Attributes and qualifiers such as const
    // follow as fields.
    fields.add(tokenField(FieldRole.POINTER, token(range.start())));
    attributes(attributes, fields);
    for (var qualifier : qualifiers) {
      fields.add(field(FieldRole.KEYWORD, range(qualifier)));
    }
  }

  private void array(
      int open,
      @Nullable Expression size,
      boolean unspecified,
      List<AttributeSpecifier> attributes,
      List<Field> fields,
      List<Slot> slots) {
    // Every token between '[' and the size, or ']' when there is no size, becomes a KEYWORD field,
    // so "[static 3]" yields static and a SIZE slot over 3. In "[*]" the star is an OPERATOR field
    // and no SIZE slot is made, while "[]" gets an empty SIZE slot at the ']'.
    var close = matching(expect(open, Punctuator.LEFT_BRACKET));
    var sizeToken = size == null ? close : token(range(size).start());
    for (var i = open + 1; i < sizeToken; i++) {
      var star = unspecified && tokens.get(i).is(Punctuator.STAR);
      fields.add(tokenField(star ? FieldRole.OPERATOR : FieldRole.KEYWORD, i));
    }
    if (size != null) {
      slots.add(socket(SlotRole.SIZE, SlotShape.VALUE, size));
    } else if (!unspecified) {
      // An empty size slot at the closing bracket, unless the size is *.
      slots.add(new Slot(SlotRole.SIZE, SlotShape.VALUE, starts[close], starts[close], List.of()));
    }
    attributes(attributes, fields);
  }

  private void function(
      int open,
      @Nullable ParameterTypeList parameters,
      List<AttributeSpecifier> attributes,
      List<Field> fields,
      List<Slot> slots) {
    // The PARAMETERS slot lies between the parentheses, and each parameter is built under its own
    // guard. "()" and "(void)" give no blocks; for "(void)" no separator check runs, so the slot
    // spans the keyword with nothing in it.
    var close = matching(expect(open, Punctuator.LEFT_PAREN));
    var start = ends[open];
    var end = starts[close];
    var blocks = new ArrayList<Block>();
    if (parameters == null || !isVoid(parameters)) {
      var variadic = parameters != null && parameters.variadic();
      for (var parameter : parameters == null ? List.<ParameterDeclaration>of() : parameters.parameters()) {
        var range = range(parameter);
        blocks.add(guarded(range, () -> parameter(parameter, range)));
      }
      if (variadic) {
        // The ellipsis is a field; the slot ends at the last parameter.
        var ellipsis = expect(close - 1, Punctuator.ELLIPSIS);
        fields.add(tokenField(FieldRole.ELLIPSIS, ellipsis));
        // The ellipsis must be the last token before ')'. Because trailing is true, one comma may
        // follow the last parameter, like the one in "int n, ...". The slot then ends at the last
        // parameter, or sits empty at '(' for "(...)".
        separated(start, starts[ellipsis], written(blocks), true);
        end = blocks.isEmpty() ? start : blocks.getLast().end();
      } else {
        separated(start, end, written(blocks), false);
      }
    }
    slots.add(new Slot(SlotRole.PARAMETERS, SlotShape.PARAMETERS, start, end, blocks));
    attributes(attributes, fields);
  }

  private static boolean isVoid(ParameterTypeList parameters) {
    // True only for a single non-variadic parameter written as plain void, with no declarator,
    // abstract declarator or attribute. "(void *)" has an abstract declarator and so is a real
    // parameter.
    if (parameters.variadic() || parameters.parameters().size() != 1) {
      return false;
    }
    var only = parameters.parameters().getFirst();
    var specifiers = only.specifiers().specifiers();
    return only.declarator() == null
        && only.abstractDeclarator() == null
        && only.attributes().isEmpty()
        && only.specifiers().attributes().isEmpty()
        && specifiers.size() == 1
        && specifiers.getFirst() instanceof PrimitiveTypeSpecifier primitive
        && primitive.keyword() == PrimitiveTypeKeyword.VOID;
  }

  /** Whether the declared name is a function: its derivation next to the name is a function declarator. */
  private static boolean declaresFunction(Declarator declarator) {
    // Parentheses are skipped, so the last non-parenthesis derivation met before the name decides.
    // "*f(void)" declares a function that returns a pointer and yields true. "(*fp)(void)"
    // declares a pointer and yields false.
    var innermost = (Declarator) null;
    Declarator current = declarator;
    while (true) {
      switch (current) {
        case PointerDeclarator pointer -> {
          innermost = pointer;
          current = pointer.inner();
        }
        case ArrayDeclarator array -> {
          innermost = array;
          current = array.element();
        }
        case FunctionDeclarator function -> {
          innermost = function;
          current = function.inner();
        }
        case ParenthesizedDeclarator group -> current = group.inner();
        case IdentifierDeclarator _ -> {
          return innermost instanceof FunctionDeclarator;
        }
      }
    }
  }

  // --- statements -------------------------------------------------------------------

  private Block blockItem(BlockItem item, Range range) {
    // Dispatches on the sealed block-item type: declarations, labels and unlabeled statements each
    // have their own builder.
    return switch (item) {
      case Declaration declaration -> declaration(declaration, range);
      case Label label -> label(label, range);
      case UnlabeledStatement statement -> statement(statement, range);
    };
  }

  private Block label(Label label, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    // Attributes come first in every label. A case label gets a VALUE slot, default gets nothing
    // more, and an identifier label gets its name.
    attributes(label.attributes(), fields);
    return switch (label) {
      case CaseLabel value -> {
        slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, value.value()));
        yield block(BlockKind.CASE, range, fields, slots);
      }
      case DefaultLabel _ -> block(BlockKind.DEFAULT, range, fields, slots);
      case IdentifierLabel name -> {
        fields.add(field(FieldRole.NAME, range(name.name())));
        yield block(BlockKind.LABEL, range, fields, slots);
      }
    };
  }

  private Block statement(UnlabeledStatement statement, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    return switch (statement) {
      case ExpressionStatement expression -> expressionStatement(expression, range);
      case BreakStatement jump -> {
        attributes(jump.attributes(), fields);
        yield block(BlockKind.BREAK, range, fields, slots);
      }
      case ContinueStatement jump -> {
        attributes(jump.attributes(), fields);
        yield block(BlockKind.CONTINUE, range, fields, slots);
      }
      case GotoStatement jump -> {
        attributes(jump.attributes(), fields);
        fields.add(field(FieldRole.NAME, range(jump.label())));
        yield block(BlockKind.GOTO, range, fields, slots);
      }
      case ReturnStatement jump -> {
        attributes(jump.attributes(), fields);
        // The keyword is the first token after any attributes, so a bare "return;" gets an empty
        // VALUE slot right after the keyword.
        var keyword = keyword(jump.attributes(), range);
        slots.add(optional(SlotRole.VALUE, jump.value(), ends[keyword]));
        yield block(BlockKind.RETURN, range, fields, slots);
      }
      case CompoundStatement compound -> {
        attributes(compound.attributes(), fields);
        // The statement itself is both owner and container, so a comment after its '{', on the
        // line where it starts, becomes its note.
        slots.add(braced(SlotRole.BODY, SlotShape.STATEMENTS, range, range.start(), compound.items(), this::blockItem, fields));
        yield block(BlockKind.COMPOUND, range, fields, slots);
      }
      case DoStatement loop -> {
        attributes(loop.attributes(), fields);
        // Loop and switch bodies pass first = true, so the statement's start serves as container
        // for a note after the brace.
        slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
        slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition()));
        yield block(BlockKind.DO_WHILE, range, fields, slots);
      }
      case WhileStatement loop -> {
        attributes(loop.attributes(), fields);
        slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition()));
        slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
        yield block(BlockKind.WHILE, range, fields, slots);
      }
      case ForStatement loop -> forStatement(loop, range);
      case IfStatement selection -> ifStatement(selection, range);
      case SwitchStatement selection -> {
        attributes(selection.attributes(), fields);
        slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, selection.controllingExpression()));
        slots.add(body(SlotRole.BODY, selection.body(), range.start(), true, fields));
        yield block(BlockKind.SWITCH, range, fields, slots);
      }
    };
  }

  // Assignments, increments and calls written directly get statement blocks of their own.
  private Block expressionStatement(ExpressionStatement statement, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    var expression = statement.expression();
    if (expression == null) {
      attributes(statement.attributes(), fields);
      return block(BlockKind.EMPTY, range, fields, slots);
    }
    // Only statements without attributes whose expression is written in this file qualify. "x =
    // 1;" is a SET, "x += 1;" a CHANGE, "i++;" an INCREMENT_STATEMENT and "f(x);" a
    // CALL_STATEMENT. The expression's own parts go straight into the statement block, whose range
    // includes the ';'. A parenthesized expression, or one written as exactly one macro call,
    // becomes an EXPRESSION_STATEMENT with a VALUE slot.
    if (statement.attributes().isEmpty() && expression.span().sourceId() == main) {
      var own = range(expression);
      BlockKind kind = null;
      if (expression instanceof AssignmentExpression assignment) {
        kind = assignment.operator() == AssignmentOperator.ASSIGN ? BlockKind.SET : BlockKind.CHANGE;
      } else if (expression instanceof PrefixIncrementExpression || expression instanceof PostfixIncrementExpression) {
        kind = BlockKind.INCREMENT_STATEMENT;
      } else if (expression instanceof CallExpression) {
        kind = BlockKind.CALL_STATEMENT;
      }
      if (kind != null && !isInvocation(own.start(), own.end())) {
        parts(expression, own, fields, slots);
        return block(kind, range, fields, slots);
      }
    }
    attributes(statement.attributes(), fields);
    slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, expression));
    return block(BlockKind.EXPRESSION_STATEMENT, range, fields, slots);
  }

  // The clause slots are placed by the two semicolons at nesting depth zero.
  private Block forStatement(ForStatement loop, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    attributes(loop.attributes(), fields);
    // The '(' must directly follow the keyword. Semicolons count only at bracket depth zero, so
    // one inside a nested parenthesis, bracket or brace is ignored. In "for (int i = 0; i < n;
    // i++)" the declaration's own ';' is the first one found. Fewer than two throws Unprojectable,
    // which the guarded caller turns into raw text.
    var open = expect(keyword(loop.attributes(), range) + 1, Punctuator.LEFT_PAREN);
    var close = matching(open);
    var semicolons = new int[2];
    var found = 0;
    var nesting = 0;
    for (var i = open + 1; i < close && found < 2; i++) {
      var token = tokens.get(i);
      if (token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET) || token.is(Punctuator.LEFT_BRACE)) {
        nesting++;
      } else if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET) || token.is(Punctuator.RIGHT_BRACE)) {
        nesting--;
      } else if (nesting == 0 && token.is(Punctuator.SEMICOLON)) {
        semicolons[found++] = i;
      }
    }
    if (found < 2) {
      throw new Unprojectable("for clauses not found");
    }
    var declaration = loop.initDeclaration();
    if (declaration != null) {
      // A declaration clause is its own declaration block, semicolon included, built under a
      // guard.
      var at = range(declaration);
      slots.add(new Slot(
          SlotRole.INIT,
          SlotShape.CLAUSE,
          at.start(),
          at.end(),
          List.of(guarded(at, () -> declaration(declaration, at)))));
    } else {
      // Missing clauses get empty slots. In "for (;;)" the INIT slot sits right after '(', the
      // CONDITION slot after the first ';', and the STEP slot after the second.
      slots.add(optional(SlotRole.INIT, SlotShape.CLAUSE, loop.initExpression(), ends[open]));
    }
    slots.add(optional(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition(), ends[semicolons[0]]));
    slots.add(optional(SlotRole.STEP, SlotShape.VALUE, loop.step(), ends[semicolons[1]]));
    slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
    return block(BlockKind.FOR, range, fields, slots);
  }

  // A written else-if chain stays one if block.
  private Block ifStatement(IfStatement statement, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    attributes(statement.attributes(), fields);
    // Each folded else-if adds a CONDITION slot and a THEN slot to the same block, so "if (a) x();
    // else if (b) y(); else z();" has the slots CONDITION, THEN, CONDITION, THEN and ELSE. An
    // else-if with attributes, from another source, or written as one macro call stays a nested
    // statement in the ELSE slot. Only the first THEN may take a brace note.
    var current = statement;
    var first = true;
    while (true) {
      slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, current.condition()));
      slots.add(body(SlotRole.THEN, current.thenBranch(), range.start(), first, fields));
      first = false;
      var otherwise = current.elseBranch();
      if (otherwise != null) {
        if (otherwise instanceof IfStatement next
            && next.attributes().isEmpty()
            && next.span().sourceId() == main
            && !isInvocation(range(next).start(), range(next).end())) {
          current = next;
          continue;
        }
        slots.add(body(SlotRole.ELSE, otherwise, range.start(), false, fields));
      }
      break;
    }
    return block(BlockKind.IF, range, fields, slots);
  }

  // A braced body is a braced statement slot; any other body is its labels and its statement.
  private Slot body(SlotRole role, Statement statement, int container, boolean first, List<Field> fields) {
    var range = range(statement);
    // A compound body without attributes, and not written as one macro call, becomes a braced
    // slot. The owner's start serves as container for a note after '{' only when first is set; -1
    // turns that off.
    if (statement instanceof CompoundStatement compound
        && compound.attributes().isEmpty()
        && !isInvocation(range.start(), range.end())) {
      return braced(role, SlotShape.STATEMENTS, range, first ? container : -1, compound.items(), this::blockItem, fields);
    }
    // Any other body, such as "return 0;" or "done: x = 1;", becomes a vertical slot holding its
    // peeled labels and the final statement, and spanning the whole statement.
    var items = new ArrayList<BlockItem>();
    Statement current = statement;
    while (current instanceof LabeledStatement labeled) {
      items.add(labeled.label());
      current = labeled.statement();
    }
    if (current instanceof UnlabeledStatement unlabeled) {
      items.add(unlabeled);
    }
    return new Slot(
        role,
        SlotShape.STATEMENTS,
        range.start(),
        range.end(),
        vertical(SlotShape.STATEMENTS, range.start(), range.end(), items, this::blockItem));
  }

  // The slot between the braces that follow the owner's fields.
  private <T extends AstNode> Slot braced(
      SlotRole role,
      SlotShape shape,
      Range owner,
      int container,
      List<T> nodes,
      BiFunction<T, Range, Block> build,
      List<Field> fields) {
    // The search for '{' starts after the last field that ends within the owner, so the keyword,
    // name and attribute tokens are passed over, and it takes the first '{' found. The '}' must be
    // the owner's last token.
    var from = owner.start();
    for (var field : fields) {
      if (field.end() <= owner.end()) {
        from = Math.max(from, field.end());
      }
    }
    var open = token(from);
    while (!tokens.get(open).is(Punctuator.LEFT_BRACE)) {
      open++;
    }
    var close = expect(token(owner.end()) - 1, Punctuator.RIGHT_BRACE);
    // A comment right after an opening brace on the container's line becomes the container's note.
    var start = ends[open];
    var c = firstComment(start);
    // With "int main(void) { // entry" the comment becomes a NOTE field of the owner, and the slot
    // starts after it, so vertical does not place it again. A note that reaches past the '}' is
    // left to vertical.
    if (container >= 0 && sameLine(container, starts[open]) && c < comments.size() && horizontal(start, comments.start(c))) {
      var noteStart = comments.start(c);
      var noteEnd = comments.end(c++);
      while (c < comments.size() && horizontal(noteEnd, comments.start(c))) {
        noteEnd = comments.end(c++);
      }
      if (noteEnd <= starts[close]) {
        fields.add(field(FieldRole.NOTE, noteStart, noteEnd));
        start = noteEnd;
      }
    }
    var blocks = vertical(shape, start, starts[close], nodes, build);
    // A last block that runs past the '}' has taken the closing brace, which makes the slot
    // unprojectable.
    if (!blocks.isEmpty() && blocks.getLast().end() > starts[close]) {
      throw new Unprojectable("An unclosed block takes the brace at " + starts[close]);
    }
    return new Slot(role, shape, start, starts[close], blocks);
  }

  // --- expressions and initializers -------------------------------------------------

  /**
   * Builds an expression block; parentheses are skipped unless a macro call
   * spans them exactly.
   */
  private Block expression(Expression expression) {
    // Parentheses are unwrapped one level at a time, so "((a + b))" yields a block over "a + b",
    // and the parentheses stay in the slot around it. A parenthesized expression that is exactly
    // one macro call is kept, and guarded then makes it a MACRO_USE.
    var current = expression;
    var range = range(current);
    while (current instanceof ParenthesizedExpression group
        && !isInvocation(range.start(), range.end())) {
      current = group.expression();
      range = range(current);
    }
    var node = current;
    var at = range;
    return guarded(at, () -> {
      var fields = new ArrayList<Field>();
      var slots = new ArrayList<Slot>();
      var kind = parts(node, at, fields, slots);
      return block(kind, at, fields, slots);
    });
  }

  private BlockKind parts(Expression expression, Range range, List<Field> fields, List<Slot> slots) {
    // Fills fields and slots for one expression and returns its block kind. An infix or postfix
    // operator is the first token after its left, target, object or operand slot, whose end is the
    // operand's widened range. A prefix operator is the range's first token. Brackets, '?' and ':'
    // stay outside every field.
    return switch (expression) {
      case IntegerConstant _ -> {
        fields.add(field(FieldRole.LITERAL, range));
        yield BlockKind.INTEGER;
      }
      case FloatingConstant _ -> {
        fields.add(field(FieldRole.LITERAL, range));
        yield BlockKind.FLOATING;
      }
      case CharacterConstant _ -> {
        fields.add(field(FieldRole.LITERAL, range));
        yield BlockKind.CHARACTER;
      }
      case PredefinedConstant constant -> {
        fields.add(field(FieldRole.LITERAL, range));
        yield constant.kind() == PredefinedConstantKind.NULLPTR ? BlockKind.NULLPTR : BlockKind.BOOLEAN;
      }
      case StringLiteral _ -> {
        // Each adjacent string literal token is a field of its own.
        for (var i = token(range.start()); i < tokens.size() && starts[i] < range.end(); i++) {
          if (tokens.get(i).kind() == TokenKind.STRING_LITERAL) {
            fields.add(tokenField(FieldRole.LITERAL, i));
          }
        }
        yield BlockKind.STRING;
      }
      case IdentifierExpression _ -> {
        fields.add(field(FieldRole.NAME, range));
        yield BlockKind.NAME;
      }
      case UnaryExpression unary -> {
        fields.add(tokenField(FieldRole.OPERATOR, token(range.start())));
        // Logical not takes a condition.
        var operator = unary.operator();
        var condition = operator == UnaryOperator.LOGICAL_NOT;
        slots.add(socket(
            SlotRole.OPERAND, condition ? SlotShape.CONDITION : SlotShape.VALUE, unary.operand()));
        yield switch (operator) {
          case ADDRESS_OF -> BlockKind.ADDRESS_OF;
          case DEREFERENCE -> BlockKind.DEREFERENCE;
          case PLUS, MINUS, BITWISE_NOT, LOGICAL_NOT -> BlockKind.UNARY;
        };
      }
      case PrefixIncrementExpression increment -> {
        fields.add(tokenField(FieldRole.OPERATOR, token(range.start())));
        slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, increment.operand()));
        yield BlockKind.INCREMENT;
      }
      case PostfixIncrementExpression increment -> {
        var operand = socket(SlotRole.OPERAND, SlotShape.VALUE, increment.operand());
        slots.add(operand);
        // The postfix operator is the first token after the operand's slot.
        fields.add(tokenField(FieldRole.OPERATOR, token(operand.end())));
        yield BlockKind.INCREMENT;
      }
      case BinaryExpression binary -> {
        // Logical operators take conditions.
        var logical = binary.operator() == BinaryOperator.LOGICAL_AND || binary.operator() == BinaryOperator.LOGICAL_OR;
        var shape = logical ? SlotShape.CONDITION : SlotShape.VALUE;
        var left = socket(SlotRole.LEFT, shape, binary.left());
        slots.add(left);
        fields.add(tokenField(FieldRole.OPERATOR, token(left.end())));
        slots.add(socket(SlotRole.RIGHT, shape, binary.right()));
        yield BlockKind.BINARY;
      }
      case AssignmentExpression assignment -> {
        var target = socket(SlotRole.TARGET, SlotShape.VALUE, assignment.target());
        slots.add(target);
        fields.add(tokenField(FieldRole.OPERATOR, token(target.end())));
        slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, assignment.value()));
        yield BlockKind.ASSIGN;
      }
      case ConditionalExpression conditional -> {
        slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, conditional.condition()));
        slots.add(socket(SlotRole.THEN, SlotShape.VALUE, conditional.thenExpression()));
        slots.add(socket(SlotRole.ELSE, SlotShape.VALUE, conditional.elseExpression()));
        yield BlockKind.CONDITIONAL;
      }
      case CommaExpression comma -> {
        slots.add(socket(SlotRole.LEFT, SlotShape.VALUE, comma.left()));
        slots.add(socket(SlotRole.RIGHT, SlotShape.VALUE, comma.right()));
        yield BlockKind.COMMA;
      }
      case CallExpression call -> {
        // A plain name callee is a field, any other callee a slot.
        int calleeEnd;
        if (call.callee() instanceof IdentifierExpression) {
          var name = field(FieldRole.NAME, range(call.callee()));
          fields.add(name);
          calleeEnd = name.end();
        } else {
          var callee = socket(SlotRole.CALLEE, SlotShape.VALUE, call.callee());
          slots.add(callee);
          calleeEnd = callee.end();
        }
        // The '(' must be the first token after the callee, and the ')' the last token of the
        // call. Arguments from another source, such as those produced by an expansion, get no
        // block, and the separator check looks only at the written ones. "f()" gives an empty
        // ARGUMENTS slot between the parentheses.
        var open = expect(token(calleeEnd), Punctuator.LEFT_PAREN);
        var close = expect(token(range.end()) - 1, Punctuator.RIGHT_PAREN);
        var arguments = new ArrayList<Block>();
        var written = new ArrayList<Range>();
        for (var argument : call.arguments()) {
          if (argument.span().sourceId() == main) { // Arguments from an expansion are not written here.
            arguments.add(expression(argument));
            written.add(range(argument));
          }
        }
        separated(ends[open], starts[close], written, false);
        slots.add(new Slot(SlotRole.ARGUMENTS, SlotShape.ARGUMENTS, ends[open], starts[close], arguments));
        yield BlockKind.CALL;
      }
      case SubscriptExpression subscript -> {
        slots.add(socket(SlotRole.ARRAY, SlotShape.VALUE, subscript.array()));
        slots.add(socket(SlotRole.INDEX, SlotShape.VALUE, subscript.index()));
        yield BlockKind.SUBSCRIPT;
      }
      case MemberExpression member -> {
        var object = socket(SlotRole.OBJECT, SlotShape.VALUE, member.object());
        slots.add(object);
        // The . or -> operator.
        fields.add(tokenField(FieldRole.OPERATOR, token(object.end())));
        fields.add(field(FieldRole.NAME, range(member.member())));
        yield BlockKind.MEMBER_ACCESS;
      }
      case CastExpression cast -> {
        slots.add(type(cast.typeName()));
        slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, cast.operand()));
        yield BlockKind.CAST;
      }
      case SizeofExpression size -> {
        slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, size.operand()));
        yield BlockKind.SIZEOF;
      }
      case SizeofTypeExpression size -> {
        slots.add(type(size.typeName()));
        yield BlockKind.SIZEOF;
      }
      case AlignofExpression alignment -> {
        slots.add(type(alignment.typeName()));
        yield BlockKind.ALIGNOF;
      }
      case GenericSelection generic -> {
        var value = socket(SlotRole.VALUE, SlotShape.VALUE, generic.controllingExpression());
        slots.add(value);
        var associations = new ArrayList<Block>();
        for (var association : generic.associations()) {
          var at = range(association);
          associations.add(guarded(at, () -> association(association, at)));
        }
        // With no associations the list is empty at the end of the controlling expression.
        // Otherwise separated requires exactly one comma between associations.
        slots.add(list(SlotRole.ASSOCIATIONS, SlotShape.ASSOCIATIONS, associations, value.end()));
        yield BlockKind.GENERIC;
      }
      case CompoundLiteral literal -> {
        // Storage-class keywords written inside the compound literal's parentheses become KEYWORD
        // fields.
        for (var storage : literal.storageClassSpecifiers()) {
          fields.add(field(FieldRole.KEYWORD, range(storage)));
        }
        slots.add(type(literal.typeName()));
        var at = range(literal.initializer());
        slots.add(new Slot(
            SlotRole.INITIALIZER,
            SlotShape.INITIALIZER,
            at.start(),
            at.end(),
            List.of(initializer(literal.initializer()))));
        yield BlockKind.COMPOUND_LITERAL;
      }
      // expression() passes a parenthesized expression on only when it is exactly one macro call,
      // and guarded turns such a range into a MACRO_USE before parts runs.
      case ParenthesizedExpression _ -> throw new IllegalArgumentException("Parentheses are glue of the slot");
    };
  }

  private Block association(GenericAssociation association, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    // Without a type name the association is the default one.
    var name = association.typeName();
    // A default association shows its first token, the default keyword, as a KEYWORD field.
    if (name == null) {
      fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
    } else {
      slots.add(type(name));
    }
    slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, association.result()));
    return block(BlockKind.ASSOCIATION, range, fields, slots);
  }

  private Block initializer(Initializer initializer) {
    // An expression initializer is the expression's block itself, with no wrapper. A braced one is
    // built under a guard, so a failing list becomes raw.
    return switch (initializer) {
      case ExpressionInitializer expression -> expression(expression.expression());
      case BracedInitializer braced -> {
        var range = range(braced);
        yield guarded(range, () -> initializerList(braced, range));
      }
    };
  }

  private Block initializerList(BracedInitializer braced, Range range) {
    var open = expect(token(range.start()), Punctuator.LEFT_BRACE);
    var close = expect(token(range.end()) - 1, Punctuator.RIGHT_BRACE);
    // The braces must be the first and last tokens of the range, and entries from other sources
    // are skipped. The check allows a trailing comma, so "{1, 2,}" is accepted. The block has no
    // fields, because the braces and commas stay outside every part.
    var entries = new ArrayList<Block>();
    var written = new ArrayList<Range>();
    for (var entry : braced.entries()) {
      if (entry.span().sourceId() != main) {
        continue;
      }
      // An #embed line in the list is one entry, however many elements it yields.
      var at = range(entry);
      var embed = line(at.start());
      var designation = entry.designation();
      if (embed != null && embed.name().equals("embed")) {
        if (!entries.isEmpty() && entries.getLast().start() == embed.start()) {
          continue; // A further element of the same #embed.
        }
        // The directive block covers the whole #embed line and stands for all of its elements. The
        // entry after it is handled normally again.
        entries.add(guarded(embed.start(), embed.end(), () -> directive(embed)));
        written.add(new Range(embed.start(), embed.end()));
      } else {
        entries.add(designation == null ? initializer(entry.initializer()) : guarded(at, () -> designation(designation, entry, at)));
        written.add(at);
      }
    }
    separated(ends[open], starts[close], written, true);
    var slots = new ArrayList<Slot>();
    slots.add(new Slot(SlotRole.ENTRIES, SlotShape.ENTRIES, ends[open], starts[close], entries));
    return block(BlockKind.INITIALIZER_LIST, range, new ArrayList<>(), slots);
  }

  private Block designation(Designation designation, InitializerListEntry entry, Range range) {
    var fields = new ArrayList<Field>();
    var slots = new ArrayList<Slot>();
    // For ".a[2].b = v" the designators give a NAME field a, an INDEX slot over 2 and a NAME field
    // b, followed by an INITIALIZER slot over v. The dots, brackets and '=' stay outside every
    // part.
    for (var designator : designation.designators()) {
      switch (designator) {
        case MemberDesignator member -> fields.add(field(FieldRole.NAME, range(member.member())));
        case ArrayDesignator index -> slots.add(socket(SlotRole.INDEX, SlotShape.VALUE, index.index()));
      }
    }
    var at = range(entry.initializer());
    slots.add(new Slot(
        SlotRole.INITIALIZER,
        SlotShape.INITIALIZER,
        at.start(),
        at.end(),
        List.of(initializer(entry.initializer()))));
    return block(BlockKind.DESIGNATION, range, fields, slots);
  }

  // ======================== construction helpers =====================================

  private Slot socket(SlotRole role, SlotShape shape, Expression expression) {
    // The slot spans the expression's widened range, but the block inside may be narrower: for
    // "(x)" the slot covers the parentheses and the block covers only x.
    var range = range(expression);
    return new Slot(role, shape, range.start(), range.end(), List.of(expression(expression)));
  }

  private Slot optional(SlotRole role, @Nullable Expression expression, int at) {
    return optional(role, SlotShape.VALUE, expression, at);
  }

  private Slot optional(SlotRole role, SlotShape shape, @Nullable Expression expression, int at) {
    // An absent expression gives an empty slot at the given offset.
    return expression == null
        ? new Slot(role, shape, at, at, List.of())
        : socket(role, shape, expression);
  }

  private Slot list(SlotRole role, SlotShape shape, List<Block> blocks, int at) {
    // An empty list sits at the given offset. Otherwise the slot runs from the first block's start
    // to the last block's end, and the text between blocks must be exactly one comma each, with no
    // trailing comma.
    if (blocks.isEmpty()) {
      return new Slot(role, shape, at, at, blocks);
    }
    var start = blocks.getFirst().start();
    var end = blocks.getLast().end();
    separated(start, end, written(blocks), false);
    return new Slot(role, shape, start, end, blocks);
  }

  private static List<Range> written(List<Block> blocks) {
    // The block ranges as written, for the separator check.
    return blocks.stream().map(block -> new Range(block.start(), block.end())).toList();
  }

  /**
   * Checks that the gaps between entries hold only blanks, comments and the
   * commas: exactly one between entries, at most one after the last when trailing.
   */
  private void separated(int start, int end, List<Range> written, boolean trailing) {
    // Gap i runs from the cursor to entry i, or to end after the last entry, and comments are
    // jumped over. A gap between two entries must use its one comma, the gap before the first
    // entry allows none, and the final gap allows one only when trailing is set. For "a, b" with
    // entries at 0 to 1 and 3 to 4, the gap ", " uses its comma; "a b" throws because that gap has
    // none.
    var cursor = start;
    var comment = firstComment(start);
    for (var i = 0; i <= written.size(); i++) {
      var between = i > 0 && i < written.size();
      // An entry that ends past end has run over the closing bracket.
      if (i < written.size() && written.get(i).end() > end) {
        throw new Unprojectable("An unclosed entry takes the bracket at " + end);
      }
      var next = i < written.size() ? written.get(i).start() : end;
      var commas = between || i > 0 && trailing ? 1 : 0;
      var offset = cursor;
      while (offset < next) {
        while (comment < comments.size() && comments.end(comment) <= offset) {
          comment++;
        }
        if (comment < comments.size() && comments.start(comment) <= offset) {
          offset = comments.end(comment);
          continue;
        }
        var c = text.charAt(offset++);
        if (c == ',' && commas > 0) {
          commas--;
        } else if (!BlockDocument.isWhiteSpace(c)) {
          // Any other non-blank character is text between entries that no entry covers.
          throw new Unprojectable("Text the parser dropped at " + (offset - 1));
        }
      }
      if (between && commas > 0) {
        throw new Unprojectable("No comma before " + next);
      }
      // max keeps the cursor from moving back.
      cursor = Math.max(cursor, i < written.size() ? written.get(i).end() : end);
    }
  }

  private void attributes(List<AttributeSpecifier> attributes, List<Field> fields) {
    // Each attribute specifier becomes one ATTRIBUTE field over its widened range.
    for (var attribute : attributes) {
      fields.add(field(FieldRole.ATTRIBUTE, range(attribute)));
    }
  }

  // The keyword token after any leading attributes.
  private int keyword(List<AttributeSpecifier> attributes, Range range) {
    return token(attributes.isEmpty() ? range.start() : range(attributes.getLast()).end());
  }

  private Block block(BlockKind kind, Range range, List<Field> fields, List<Slot> slots) {
    // inside binary-searches the fields and the children gathered below, so both must be in start
    // order. The children are taken slot by slot in sorted slot order.
    fields.sort(BY_START);
    slots.sort(BY_START);
    var children = new ArrayList<Block>();
    for (var slot : slots) {
      children.addAll(slot.blocks());
    }
    // Every macro invocation in the block must lie within a child or a field.
    for (var i = firstInvocation(range.start()); i < invocations.length; i += 2) {
      var start = invocations[i];
      var end = invocations[i + 1];
      if (start >= range.end()) {
        break;
      }
      if (!inside(children, start, end) && !inside(fields, start, end)) {
        // An invocation that straddles two parts, or a part and the glue between parts, makes the
        // whole block unprojectable; the guarded caller then shows raw text over the block's
        // range. Only invocations that start inside the block are checked.
        throw new Unprojectable("A macro crosses " + kind + " at " + start);
      }
    }
    // Features are computed against the children, so that a usage owned by a descendant is not
    // reported here again.
    return new Block(kind, range.start(), range.end(), fields, slots, features(kind, range.start(), range.end(), children));
  }

  private Block leaf(BlockKind kind, int start, int end, List<Field> fields) {
    // A block with no slots. Its features are every usage inside it that it may own.
    return new Block(kind, start, end, fields, List.of(), features(kind, start, end, List.of()));
  }

  private Block raw(int start, int end) {
    // One TEXT field over exactly the range.
    return leaf(BlockKind.RAW, start, end, List.of(field(FieldRole.TEXT, start, end)));
  }

  /** A macro call: its name, and the rest up to the invocation end as text. */
  private Block macroUse(int start, int end, int invocation) {
    // The NAME field is the first token at start, and the tokens from the next one up to
    // invocation form a TEXT field. "FOO(1, 2);" with the call ending at 9 and the block at 10
    // yields FOO and "(1, 2)"; an object-like "BAR" has only the NAME.
    var name = token(start);
    var fields = new ArrayList<Field>();
    fields.add(tokenField(FieldRole.NAME, name));
    if (name + 1 < tokens.size() && starts[name + 1] < invocation) {
      fields.add(field(FieldRole.TEXT, starts[name + 1], invocation));
    }
    return leaf(BlockKind.MACRO_USE, start, end, fields);
  }

  /** Runs a construction step and falls back to one raw leaf when it fails. */
  private Block guarded(Range range, Supplier<Block> build) {
    return guarded(range.start(), range.end(), build);
  }

  // A range that is exactly one macro call becomes a macro use; too deep nesting
  // or a failed build becomes raw text. Strict mode rethrows failures, except an
  // IllegalArgumentException over a range that overlaps a macro call.
  @SuppressFBWarnings(
      value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION",
      justification = "strict projection rethrows a projector bug unchanged")
  private Block guarded(int start, int end, Supplier<Block> build) {
    // The invocation check comes before the depth check, so a macro call is shown as a MACRO_USE
    // even past the depth limit. depth rises only when a build actually runs. Unprojectable is the
    // projector's own signal for text it cannot show, so it gives raw text in strict mode too.
    if (isInvocation(start, end)) {
      return macroUse(start, end, end);
    }
    if (depth >= MAXIMUM_DEPTH) {
      return raw(start, end);
    }
    depth++;
    try {
      return build.get();
    } catch (Unprojectable _) {
      return raw(start, end);
    } catch (RuntimeException e) {
      if (strict && !(e instanceof IllegalArgumentException && overlapsInvocation(start, end))) {
        throw e;
      }
      return raw(start, end);
    } finally {
      depth--;
    }
  }

  // --- the usage rollup -------------------------------------------------------------

  // The features used inside the block and not owned by a descendant.
  private Set<LanguageFeature> features(BlockKind kind, int start, int end, List<Block> children) {
    // Scans usages from the first one starting at or after start, and stops at the first one
    // starting at or past end. A usage counts only when it also ends within the block, the block
    // may own it, and no descendant holding its span owns it. A feature used inside a call
    // argument is therefore reported on the argument's block, not on the enclosing statement.
    var owned = EnumSet.noneOf(LanguageFeature.class);
    for (var i = lowerBound(m -> usages.get(m).span().start(), usages.size(), start);
        i < usages.size() && usages.get(i).span().start() < end;
        i++) {
      var span = usages.get(i).span();
      var feature = usages.get(i).feature();
      if (span.end() <= end && owns(kind, start, end, feature) && !ownedBelow(children, span, feature)) {
        owned.add(feature);
      }
    }
    return owned;
  }

  private boolean owns(BlockKind kind, int start, int end, LanguageFeature feature) {
    // Every feature except PARAMETER may be owned by any block. PARAMETER belongs to PARAMETER
    // blocks; elsewhere only a raw or macro-use block whose range differs from the parameter being
    // built may own it. A raw part that fills a whole parameter thus leaves the feature to the
    // PARAMETER block around it.
    if (feature == LanguageFeature.PARAMETER && kind != BlockKind.PARAMETER) {
      // Outside a parameter block only a raw or macro block may own it, and not
      // when it spans the parameter being built.
      var current = parameter;
      return (kind == BlockKind.RAW || kind == BlockKind.MACRO_USE)
          && (current == null || current.start() != start || current.end() != end);
    }
    return true;
  }

  // True when a descendant holding the span owns the feature.
  private boolean ownedBelow(List<Block> children, Span span, LanguageFeature feature) {
    // Descends one level at a time through the child that holds the span. The first holder that
    // may own the feature wins, and the walk fails when no child at a level holds the span.
    var level = children;
    while (true) {
      var index = holding(level, span.start(), span.end());
      if (index < 0) {
        return false;
      }
      var child = level.get(index);
      if (owns(child.kind(), child.start(), child.end(), feature)) {
        return true;
      }
      level = new ArrayList<>();
      for (var slot : child.slots()) {
        level.addAll(slot.blocks());
      }
    }
  }

  // --- low-level ranges and localization --------------------------------------------

  private Field field(FieldRole role, Range range) {
    return field(role, range.start(), range.end());
  }

  private Field field(FieldRole role, int start, int end) {
    // Copies the text of the range into the field.
    return new Field(role, start, end, text.substring(start, end));
  }

  private Field tokenField(FieldRole role, int index) {
    return field(role, starts[index], ends[index]);
  }

  private Range range(AstNode node) {
    var span = node.span();
    // Spans from other sources, and empty spans, throw Unprojectable. The loop then widens the
    // range over every outermost invocation it overlaps, so a node at 12 to 15 inside an
    // invocation at 10 to 20 gets 10 to 20, and the range does not cut through a macro call.
    if (span.sourceId() != main || span.end() <= span.start()) {
      throw new Unprojectable("Not a node of the file: " + node);
    }
    // A node widens to the macro invocations it overlaps.
    var start = span.start();
    var end = span.end();
    for (var i = firstOverlapping(start); i < invocations.length && invocations[i] < end; i += 2) {
      start = Math.min(start, invocations[i]);
      end = Math.max(end, invocations[i + 1]);
    }
    return new Range(start, end);
  }

  /** Index of the first invocation pair that ends after offset. */
  private int firstOverlapping(int offset) {
    // Searches the ends, which ascend because the pairs are sorted and disjoint. offset + 1 turns
    // "ends at or after" into "ends after", so an invocation ending exactly at offset does not
    // count.
    return 2 * lowerBound(i -> invocations[2 * i + 1], invocations.length / 2, offset + 1);
  }

  /** Whether an invocation overlaps the range. */
  private boolean overlapsInvocation(int start, int end) {
    var i = firstOverlapping(start);
    return i < invocations.length && invocations[i] < end;
  }

  private boolean isInvocation(int start, int end) {
    // True only when one outermost invocation covers exactly this range; a nested or partial call
    // does not count.
    var i = firstInvocation(start);
    return i < invocations.length && invocations[i] == start && invocations[i + 1] == end;
  }

  /** Index of the first invocation pair that starts at or after offset. */
  private int firstInvocation(int offset) {
    // Returns invocations.length when no pair starts at or after offset.
    return 2 * lowerBound(i -> invocations[2 * i], invocations.length / 2, offset);
  }

  private static int lowerBound(IntUnaryOperator key, int count, int offset) {
    // Returns the first index below count whose key is at least offset, or count when there is
    // none; the keys must not decrease. For keys 3, 7, 7, 10, an offset of 7 gives 1 and an offset
    // of 11 gives 4.
    var low = 0;
    var high = count;
    while (low < high) {
      // The unsigned shift stays correct when the sum overflows.
      var middle = (low + high) >>> 1;
      if (key.applyAsInt(middle) < offset) {
        low = middle + 1;
      } else {
        high = middle;
      }
    }
    return low;
  }

  /** Index of the first token starting at or after offset. */
  private int token(int offset) {
    // Callers use token(x) - 1 for the last token starting before x: with starts 0, 4 and 6,
    // token(5) is 2 and token(5) - 1 is 1. An offset past the last start gives tokens.size().
    return lowerBound(i -> starts[i], starts.length, offset);
  }

  private int expect(int index, Punctuator punctuator) {
    // Throws Unprojectable rather than an index error, so guarded turns a misplaced or missing
    // token into raw text.
    if (index < 0 || index >= tokens.size() || !tokens.get(index).is(punctuator)) {
      throw new Unprojectable("Expected " + punctuator + " at token " + index);
    }
    return index;
  }

  private int matching(int open) {
    // Only the opener's own kind is counted, and other bracket kinds are ignored. From the first
    // '(' in "(a[(b)])" the count goes 1, 2, 1, 0, and the last ')' is returned. Running off the
    // end throws Unprojectable.
    var punctuator = switch (tokens.get(open).punctuator()) {
      case LEFT_PAREN -> Punctuator.RIGHT_PAREN;
      case LEFT_BRACKET -> Punctuator.RIGHT_BRACKET;
      case LEFT_BRACE -> Punctuator.RIGHT_BRACE;
      default -> throw new Unprojectable("Not an opening bracket: " + tokens.get(open).punctuator());
    };
    var nesting = 0;
    for (var i = open; i < tokens.size(); i++) {
      if (tokens.get(i).is(tokens.get(open).punctuator())) {
        nesting++;
      } else if (tokens.get(i).is(punctuator)) {
        nesting--;
        if (nesting == 0) {
          return i;
        }
      }
    }
    throw new Unprojectable("Unbalanced " + tokens.get(open).punctuator());
  }

  /** The unseen tokens between start and end. */
  private int unseen(int start, int end) {
    // Counts the unseen tokens that start at or after start and before end.
    return unseen[token(end)] - unseen[token(start)];
  }

  /** Index of the first comment starting at or after offset. */
  private int firstComment(int offset) {
    // Comments are scanned in start order, so the result also indexes the comment runs used by the
    // gap and note walks.
    return lowerBound(comments::start, comments.size(), offset);
  }

  /** Index of the first directive line starting at or after offset. */
  private int firstLine(int offset) {
    return lowerBound(i -> lines.get(i).start(), lines.size(), offset);
  }

  /** The directive line around offset, or null. */
  private @Nullable Line line(int offset) {
    // The candidate is the last line starting at or before offset, and it holds offset only when
    // it ends after it. With lines at 10 to 25 and 40 to 50, offset 20 gives the first line and
    // offset 30 gives null.
    var index = firstLine(offset + 1) - 1;
    return index >= 0 && lines.get(index).end() > offset ? lines.get(index) : null;
  }

  private static boolean inside(List<? extends Ranged> parts, int start, int end) {
    return holding(parts, start, end) >= 0;
  }

  private static int holding(List<? extends Ranged> parts, int start, int end) {
    // Takes the last part that starts at or before start, and returns its index when it reaches
    // end and ends after start. An empty part sitting at start therefore holds nothing. The parts
    // must be sorted by start.
    var low = lowerBound(i -> parts.get(i).start(), parts.size(), start + 1);
    return low > 0 && parts.get(low - 1).end() >= end && parts.get(low - 1).end() > start
        ? low - 1
        : -1;
  }

  private boolean horizontal(int from, int to) {
    // True when from does not pass to and only white space other than line breaks lies between
    // them; an empty range counts.
    if (from > to) {
      return false;
    }
    for (var i = from; i < to; i++) {
      var c = text.charAt(i);
      if (c == '\n' || c == '\r' || !BlockDocument.isWhiteSpace(c)) {
        return false;
      }
    }
    return true;
  }

  private boolean sameLine(int start, int end) {
    // True when no line break lies between the two offsets.
    for (var i = start; i < end; i++) {
      if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
        return false;
      }
    }
    return true;
  }

  private boolean noteFollows(int end, int note, SlotShape shape) {
    // In an enumerator list, commas may also lie between the block and the comment, so "A, //
    // first" attaches the comment to enumerator A.
    for (var i = end; i < note; i++) {
      var c = text.charAt(i);
      if (c == '\n'
          || c == '\r'
          || !BlockDocument.isWhiteSpace(c) && !(c == ',' && shape == SlotShape.ENUMERATORS)) {
        return false;
      }
    }
    return true;
  }

  private static final class Unprojectable extends RuntimeException {
    private static final long serialVersionUID = 1L;

    Unprojectable(String message) {
      // No cause, no suppression and no stack trace, which makes each throw cheap; it is thrown
      // and caught routinely as the fallback signal.
      super(message, null, false, false);
    }
  }

  /**
   * header is set only for includes, from the include's recorded span; every other directive has
   * null.
   */
  private record Line(int start, int end, String name, @Nullable Span header) {}
}
