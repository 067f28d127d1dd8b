package telretra.lang.edit;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/**
 * Classification of the text just before an offset: the word being typed, the Token before it, and
 * any member access or #include operand it sits in.
 */
final class CursorContext
{
    /**
     * Also set for offsets inside a string or character literal.
     */
    final boolean inCommentOrLiteral;
    // Start offset of the text being typed (== offset when none)
    final int prefixStart;
    // The text typed before the cursor
    final String prefix;
    final @Nullable Token previous;
    /**
     * Set only when previous is . or -> and the operand before it is well-formed.
     */
    final @Nullable MemberAccess memberAccess;
    final @Nullable IncludeOperand include;

    private CursorContext(
            boolean inCommentOrLiteral,
            int prefixStart,
            String prefix,
            @Nullable Token previous,
            @Nullable MemberAccess memberAccess,
            @Nullable IncludeOperand include)
    {
        this.inCommentOrLiteral = inCommentOrLiteral;
        this.prefixStart = prefixStart;
        this.prefix = prefix;
        this.previous = previous;
        this.memberAccess = memberAccess;
        this.include = include;
    }

    // Gets the classified context at the offset within its file
    static CursorContext at(
            FileAnalysis analysis,
            int offset)
    {
        List<Token> tokens = analysis.rawTokens;
        String text = analysis.main.text();
        int touching = indexOfTokenTouching(tokens, offset);
        // Inside an unterminated #include operand the prefix is the header name typed so far
        IncludeOperand include = includeOperand(tokens, text, offset);
        // An include operand is never treated as a literal and has no previous Token or member
        // access.
        if (include != null)
        {
            int prefixStart = includePrefixStart(text, offset);
            return new CursorContext(
                    false, prefixStart, text.substring(prefixStart, offset), null, null, include);
        }
        boolean inside = analysis.comments.contains(offset);
        int prefixStart = offset;
        String prefix = "";
        // Default 'previous' is the token wholly before offset
        int beforePrefix = lastIndexEndingAtOrBefore(tokens, offset);
        if (touching >= 0)
        {
            Token token = tokens.get(touching);
            if (token.kind() == TokenKind.IDENTIFIER || token.kind() == TokenKind.PP_NUMBER)
            {
                // Cursor is extending this word
                if (token.span().start() < offset)
                {
                    prefixStart = token.span().start();
                    prefix = text.substring(prefixStart, offset);
                    // For "foo.ba|" with ba at 4..6, prefix is "ba", prefixStart 4 and previous is
                    // the dot.
                    beforePrefix = touching - 1;
                }
            }
            else if (isLiteral(token) && insideLiteral(token, offset))
            {
                inside = true;
            }
        }
        Token previous = beforePrefix >= 0 ? tokens.get(beforePrefix) : null;
        MemberAccess memberAccess = null;
        // Member access applies with an empty prefix too, as in p->| as well as p->na|.
        if (previous != null && (previous.is(Punctuator.DOT) || previous.is(Punctuator.ARROW)))
        {
            memberAccess = memberAccess(tokens, beforePrefix);
        }
        return new CursorContext(inside, prefixStart, prefix, previous, memberAccess, null);
    }

    // True if the Token before the prefix is ; { } : ) or there is none
    boolean atStatementStart()
    {
        if (previous == null)
        {
            return true;
        }
        return previous.is(Punctuator.SEMICOLON)
                || previous.is(Punctuator.LEFT_BRACE)
                || previous.is(Punctuator.RIGHT_BRACE)
                || previous.is(Punctuator.COLON)
                || previous.is(Punctuator.RIGHT_PAREN);
    }

    // Index of the Token whose span contains offset, or -1
    private static int indexOfTokenTouching(
            List<Token> tokens,
            int offset)
    {
        int index = lastIndexStartingBefore(tokens, offset);
        if (index < 0)
        {
            return -1;
        }
        Token token = tokens.get(index);
        // The end is inclusive, so in "foo|" the cursor still touches foo and extends it.
        return offset <= token.span().end() ? index : -1;
    }

    // Index of the last Token whose start is less than offset, or -1
    private static int lastIndexStartingBefore(
            List<Token> tokens,
            int offset)
    {
        int low = 0;
        int high = tokens.size() - 1;
        int found = -1;
        while (low <= high)
        {
            // Requires tokens ordered by start offset. The unsigned shift keeps the midpoint
            // non-negative if low + high overflows.
            int mid = (low + high) >>> 1;
            if (tokens.get(mid).span().start() < offset)
            {
                found = mid;
                low = mid + 1;  // Look for a later Token
            }
            else
            {
                high = mid - 1;
            }
        }
        return found;
    }

    // Index of the last Token ending at or before offset, or -1
    private static int lastIndexEndingAtOrBefore(
            List<Token> tokens,
            int offset)
    {
        // Step back past Tokens that extend beyond offset
        int index = lastIndexStartingBefore(tokens, offset);
        while (index >= 0 && tokens.get(index).span().end() > offset)
        {
            index--;
        }
        return index;
    }

    private static boolean isLiteral(
            Token token)
    {
        return token.kind() == TokenKind.STRING_LITERAL || token.kind() == TokenKind.CHARACTER_CONSTANT;
    }

    // True when offset is inside a string/character literal token, including at the end of an unterminated one
    static boolean insideLiteral(
            Token token,
            int offset)
    {
        // Before the end is always inside; at the end only an unterminated literal keeps the
        // cursor inside.
        if (offset < token.span().end())
        {
            return true;
        }
        String text = token.text();
        char quote = token.kind() == TokenKind.STRING_LITERAL ? '"' : '\'';
        int open = text.indexOf(quote);
        // Unterminated when no quote is found, when only the opening quote exists (a lone " has
        // length 1 < 0 + 2), or when the last char is not the quote.
        return open < 0
                || text.length() < open + 2
                || text.charAt(text.length() - 1) != quote;
    }

    // Gets the member access whose operator is the Token at operatorIndex, scanning backwards over the operand
    private static @Nullable MemberAccess memberAccess(
            List<Token> tokens,
            int operatorIndex)
    {
        Token operator = tokens.get(operatorIndex);
        MemberAccessOperator kind = operator.is(Punctuator.ARROW)
                ? MemberAccessOperator.ARROW
                : MemberAccessOperator.DOT;
        int objectEnd = operator.span().start();
        int j = operatorIndex - 1;
        int objectStart = -1;
        // We're going to step back looking for a primary, then member access chains
        boolean expectPrimary = true;
        boolean afterGroup = false;
        // For f(x).c the ) is matched back to (, then f is read again as the primary, giving
        // objectStart at f and objectEnd at the dot.
        while (j >= 0)
        {
            Token token = tokens.get(j);
            if (expectPrimary)
            {
                if (token.kind() == TokenKind.IDENTIFIER)
                {
                    objectStart = token.span().start();
                    j--;
                    afterGroup = false;
                }
                else if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET))
                {
                    int opener = matchBackwards(tokens, j);
                    if (opener < 0)
                    {
                        break;
                    }
                    objectStart = tokens.get(opener).span().start();
                    j = opener - 1;
                    afterGroup = true;
                }
                else
                {
                    break;
                }
                expectPrimary = false;
            }
            else if (token.is(Punctuator.DOT) || token.is(Punctuator.ARROW))
            {
                j--;
                expectPrimary = true;
            }
            else if (afterGroup
                    && ((token.kind() == TokenKind.IDENTIFIER
                            && RuntimeCompat.optionalIsEmpty(Keyword.of(token.text())))
                    || token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)))
            {
                // A call or subscript: the group follows its operand, like f(x).c or a[i].c
                expectPrimary = true;  // The same Token is read again as the primary
            }
            else
            {
                break;
            }
        }
        // Still expecting a primary means the chain began with an operator, as in x + .c or .c at
        // the start of the file.
        if (objectStart < 0 || expectPrimary)
        {
            // Not well-formed, even before the cursor
            return null;
        }
        return new MemberAccess(kind, objectStart, objectEnd);
    }

    // Index of the matching opening bracket for the closing bracket at closerIndex, or -1
    private static int matchBackwards(
            List<Token> tokens,
            int closerIndex)
    {
        int depth = 0;
        // Starts at the closer itself, so depth is 1 before any opener is seen. All bracket kinds
        // share one depth; -1 when no opener balances it.
        for (int j = closerIndex; j >= 0; j--)
        {
            Token token = tokens.get(j);
            if (token.is(Punctuator.RIGHT_PAREN)
                    || token.is(Punctuator.RIGHT_BRACKET)
                    || token.is(Punctuator.RIGHT_BRACE))
            {
                depth++;
            }
            else if (token.is(Punctuator.LEFT_PAREN)
                    || token.is(Punctuator.LEFT_BRACKET)
                    || token.is(Punctuator.LEFT_BRACE))
            {
                if (--depth == 0)
                {
                    return j;
                }
            }
        }
        return -1;
    }

    // Gets the include operand when the offset is within an unterminated #include operand
    private static @Nullable IncludeOperand includeOperand(
            List<Token> tokens,
            String text,
            int offset)
    {
        int head = lastIndexStartingBefore(tokens, offset);
        while (head >= 0 && !tokens.get(head).has(Token.START_OF_LINE))
        {
            head--;
        }
        if (head < 0 || !tokens.get(head).is(Punctuator.HASH)
                || head + 1 >= tokens.size()
                || !tokens.get(head + 1).isIdentifier("include"))
        {
            return null;
        }
        int operandStart = tokens.get(head + 1).span().end();
        while (operandStart < offset && isBlank(text.charAt(operandStart)))
        {
            operandStart++;  // Skip spacing after 'include'
        }
        // Only blanks between include and the cursor: no operand has been started.
        if (operandStart >= offset)
        {
            return null;
        }
        char delimiter = text.charAt(operandStart);
        if (delimiter != '<' && delimiter != '"')
        {
            return null;  // Macro
        }
        char closer = delimiter == '<' ? '>' : '"';
        for (int i = operandStart + 1; i < offset; i++)
        {
            char c = text.charAt(i);
            // A closer or line break before the cursor means the operand ended before it.
            if (c == closer || c == '\n' || c == '\r')
            {
                return null;  // Not unterminated operand
            }
        }
        return new IncludeOperand(delimiter == '<');
    }

    private static int includePrefixStart(
            String text,
            int offset)
    {
        // For #include <sys/ty| the prefix is "sys/ty", the whole path after the delimiter.
        int start = offset;
        while (start > 0)
        {
            char c = text.charAt(start - 1);
            if (c == '<' || c == '"')
            {
                break;
            }
            start--;
        }
        return start;
    }

    private static boolean isBlank(
            char c)
    {
        return c == ' ' || c == '\t';  // Preprocessor whitespace
    }

    record MemberAccess(
            MemberAccessOperator operator,
            int objectStart,
            int objectEnd)
    {
    }

    record IncludeOperand(
            boolean angled)
    {
    }
}
