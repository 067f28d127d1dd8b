/*
 * Checks the statements of a function body and records what later phases need from them. Labels
 * are gathered first by collectLabels into the function-wide label scope, so a goto can find a
 * label defined later in the body. The statement walk then pushes a block scope around each
 * compound, selection and iteration statement and around each secondary body, and reports unused
 * variables as each scope closes. Jump statements, case and default read the current
 * Analysis.FunctionContext: its loop depth, switch stack and label scope. Each switch stores a
 * SwitchTable, and completesNormally later reads those tables and the recorded constant
 * conditions, so reachability queries are only accurate after the body has been analyzed.
 */
package telretra.lang.sema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CallExpression;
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
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.IterationStatement;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.Phrase;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.IntegerType;

/** Adds statements, labels, and switch construction to declaration and expression analysis. */
final class StatementAnalyzer {
    /**
     * Shared analysis state; every scope push, table write and diagnostic in this class goes
     * through it.
     */
    private final Analysis analysis;

    StatementAnalyzer(Analysis analysis) {
        this.analysis = analysis;
    }

    /**
     * The cast selects the private AstNode overload; without it this call would resolve to this
     * same method and recurse forever.
     */
    void collectLabels(CompoundStatement body, Scope labelScope) {
        collectLabels((AstNode) body, labelScope);
    }

    /**
     * Nested compound, selection and iteration statements are all walked, so a label in any inner
     * block still lands in the single labelScope passed in.
     */
    private void collectLabels(AstNode node, Scope labelScope) {
        // Handles C's function-wide label namespace.
        // Does not descend into expressions or declarations.
        if (node instanceof IdentifierLabel label) {
            String name = label.name().name();
            Symbol previous = labelScope.lookupLocal(name).orElse(null);
            // For a repeated label the first symbol stays declared, and the second label node is
            // mapped to it so later passes still find a LabelSymbol for it.
            if (previous != null) {
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, label.name().span(),
                        previous.span(), "name", name);
                analysis.tables.labels.put(label, (LabelSymbol) previous);
                return;
            }
            // true marks the label as defined; gotoStatement creates placeholder labels with false
            // for names it cannot find.
            LabelSymbol symbol = analysis.newLabel(name, label.name().span(), true);
            labelScope.declare(name, symbol);
            analysis.tables.labels.put(label, symbol);
            analysis.tables.declarations.put(label, symbol);
            analysis.tables.declarations.put(label.name(), symbol);
            return;
        }
        if (node instanceof Expression || node instanceof Declaration) return;
        for (AstNode child : node.children()) collectLabels(child, labelScope);
    }

    /**
     * Unlike compound, this pushes no block scope and reports no unused variables; the items are
     * analyzed in whatever scope is current when it is called.
     */
    void analyzeBody(CompoundStatement body) {
        for (BlockItem item : body.items()) item(item);
    }

    /**
     * The label is handled before the statement it labels, so a case or default is registered in
     * the current switch even when its statement is another labeled statement.
     */
    void analyze(Statement statement) {
        switch (statement) {
            case LabeledStatement labeled -> {
                label(labeled.label());
                analyze(labeled.statement());
            }
            case UnlabeledStatement unlabeled -> unlabeled(unlabeled);
        }
    }

    private void item(BlockItem item) {
        switch (item) {
            case Declaration declaration -> analysis.declarations.analyzeBlockDeclaration(declaration);
            case Label label -> label(label);
            case UnlabeledStatement statement -> unlabeled(statement);
        }
    }

    private void unlabeled(UnlabeledStatement statement) {
        switch (statement) {
            // A null expression is an empty statement. The nodiscard warning fires only when the
            // whole statement is a call, possibly parenthesized, to a named function with the
            // attribute and a non-void return type; a call through a pointer, or a call inside a
            // larger expression, is not reported.
            case ExpressionStatement expression -> {
                if (expression.expression() != null) {
                    analysis.expressions.value(expression.expression());
                    FunctionSymbol function = calledFunction(expression.expression());
                    if (function != null && function.attributes().contains(StandardAttribute.NODISCARD) && !function.type().returnType().isVoid()) {
                        analysis.report(DiagnosticCode.DISCARDED_RESULT, expression.span(), "name", function.name());
                    }
                }
            }
            case CompoundStatement compound -> compound(compound);
            case IfStatement ifStatement -> ifStatement(ifStatement);
            case SwitchStatement switchStatement -> switchStatement(switchStatement);
            case WhileStatement whileStatement -> whileStatement(whileStatement);
            case DoStatement doStatement -> doStatement(doStatement);
            case ForStatement forStatement -> forStatement(forStatement);
            case GotoStatement gotoStatement -> gotoStatement(gotoStatement);
            case ContinueStatement continueStatement -> continueStatement(continueStatement);
            case BreakStatement breakStatement -> breakStatement(breakStatement);
            case ReturnStatement returnStatement -> returnStatement(returnStatement);
        }
    }

    /**
     * Unused variables are reported only after every item has run, so a use anywhere later in the
     * block still counts.
     */
    private void compound(CompoundStatement compound) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, compound);
        for (BlockItem item : compound.items()) item(item);
        reportUnused(scope);
        analysis.popScope();
    }

    // Every secondary statement gets a lexical scope even without braces.
    private void secondaryBlock(Statement body) {
        if (body instanceof CompoundStatement compound) {
            compound(compound);
            return;
        }
        // A braced body reuses compound's own scope above, so it is not wrapped in two nested
        // scopes.
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, body);
        analyze(body);
        reportUnused(scope);
        analysis.popScope();
    }

    private void ifStatement(IfStatement statement) {
        // The outer scope covers the condition, and each branch gets its own inner scope from
        // secondaryBlock.
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        analysis.expressions.scalar(statement.condition(), "if");
        secondaryBlock(statement.thenBranch());
        if (statement.elseBranch() != null) {
            secondaryBlock(statement.elseBranch());
        }
        reportUnused(scope);
        analysis.popScope();
    }

    private void switchStatement(SwitchStatement statement) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        // The controlling expression must have an integer type and is promoted, for example char
        // to int. Otherwise a mismatch is reported and int is used, so case labels are still
        // checked and converted.
        ExpressionAnalyzer.Value controlling = analysis.expressions.value(statement.controllingExpression());
        CType controllingType;
        if (controlling.type().isInteger()) {
            controllingType = analysis.layout.promote(controlling.type());
            analysis.recordConverted(statement.controllingExpression(), controllingType);
        } else {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, statement.controllingExpression().span(), "context", "switch",
                    "expected", Phrase.INTEGER_TYPE, "actual", Analysis.spell(controlling.info().type()));
            controllingType = IntegerType.INT;
        }
        Analysis.FunctionContext function = analysis.requireFunction();
        // The context is pushed before the body and popped after it, so case and default labels
        // peek at the innermost switch, and a nested switch collects its own labels.
        Analysis.SwitchContext context = new Analysis.SwitchContext(controllingType);
        function.switches.push(context);
        secondaryBlock(statement.body());
        function.switches.pop();
        // The table is stored only after the whole body is walked, so it holds every accepted case
        // and the first default label.
        analysis.tables.switchTables.put(statement,
                new SwitchTable(controllingType, context.cases, context.defaultLabel));
        reportUnused(scope);
        analysis.popScope();
    }

    private void whileStatement(WhileStatement statement) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        analysis.expressions.scalar(statement.condition(), "while");
        loopBody(statement.body());
        reportUnused(scope);
        analysis.popScope();
    }

    private void doStatement(DoStatement statement) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        // The body is analyzed before the condition, in source order.
        loopBody(statement.body());
        analysis.expressions.scalar(statement.condition(), "do");
        reportUnused(scope);
        analysis.popScope();
    }

    private void forStatement(ForStatement statement) {
        Scope scope = analysis.pushScope(Scope.Kind.BLOCK, statement);
        // The init declaration lives in the for statement's own scope, so it is visible in the
        // condition, step and body and is checked for use when the for ends.
        if (statement.initDeclaration() != null) analysis.declarations.analyzeForDeclaration(statement.initDeclaration());
        if (statement.initExpression() != null) analysis.expressions.value(statement.initExpression());
        if (statement.condition() != null) analysis.expressions.scalar(statement.condition(), "for");
        if (statement.step() != null) analysis.expressions.value(statement.step());
        loopBody(statement.body());
        reportUnused(scope);
        analysis.popScope();
    }

    /**
     * A nonzero loopDepth lets break and continue in the body pass. A switch nested inside a loop
     * keeps the depth above zero, so continue is still accepted there.
     */
    private void loopBody(Statement body) {
        Analysis.FunctionContext function = analysis.requireFunction();
        function.loopDepth++;
        secondaryBlock(body);
        function.loopDepth--;
    }

    private void gotoStatement(GotoStatement statement) {
        Analysis.FunctionContext function = analysis.requireFunction();
        String name = statement.label().name();
        // collectLabels has already declared every defined label, so a forward goto finds its
        // target here.
        Symbol target = function.labelScope.lookupLocal(name).orElse(null);
        LabelSymbol label;
        if (target instanceof LabelSymbol found && found.isDefined()) {
            label = found;
        } else {
            // Only defined labels are offered as suggestions, with their spans, so the note can
            // point at the label closest in spelling.
            List<String> candidates = new ArrayList<>();
            Map<String, Span> candidateSpans = new HashMap<>();
            for (Symbol symbol : function.labelScope.symbols()) {
                if (symbol instanceof LabelSymbol candidate && candidate.isDefined()) {
                    candidates.add(candidate.name());
                    candidateSpans.put(candidate.name(), candidate.span());
                }
            }
            String similar = Similarity.closest(name, candidates);
            analysis.reportWithSimilar(DiagnosticCode.UNDEFINED_LABEL, statement.label().span(),
                    "similar_label", similar, similar == null ? Span.NONE
                            : candidateSpans.getOrDefault(similar, Span.NONE),
                    RuntimeCompat.listOf("name", name));
            // An undefined placeholder from an earlier goto is reused, so all gotos to one missing
            // name share a symbol, but each goto still gets its own error.
            if (target instanceof LabelSymbol) {
                label = (LabelSymbol) target;
            } else {
                // The new placeholder is not defined and is declared in the label scope, so the
                // next goto to this name takes the branch above.
                label = analysis.newLabel(name, statement.label().span(), false);
                function.labelScope.declare(name, label);
            }
        }
        analysis.tables.labels.put(statement, label);
    }

    private void continueStatement(ContinueStatement statement) {
        // continue only needs an enclosing loop; break below also accepts an enclosing switch.
        if (analysis.requireFunction().loopDepth == 0) {
            analysis.report(DiagnosticCode.JUMP_OUTSIDE_LOOP, statement.span(), "keyword", "continue");
        }
    }

    private void breakStatement(BreakStatement statement) {
        Analysis.FunctionContext function = analysis.requireFunction();
        if (function.loopDepth == 0 && function.switches.isEmpty()) {
            analysis.report(DiagnosticCode.JUMP_OUTSIDE_LOOP, statement.span(), "keyword", "break");
        }
    }

    private void returnStatement(ReturnStatement statement) {
        Analysis.FunctionContext function = analysis.requireFunction();
        CType returnType = function.returnType();
        Expression value = statement.value();
        if (value == null) {
            if (!returnType.isVoid()) {
                analysis.report(DiagnosticCode.RETURN_WITHOUT_VALUE, statement.span(),
                        "name", function.function.name(), "expected", Analysis.spell(returnType));
            }
            return;
        }
        if (returnType.isVoid()) {
            // The value is still analyzed so errors inside the expression are reported along with
            // the void-return error.
            analysis.expressions.value(value);
            analysis.report(DiagnosticCode.RETURN_VALUE_IN_VOID_FUNCTION, value.span(),
                    "name", function.function.name());
            return;
        }
        // For an incomplete return type the value is only analyzed; the assignment check against
        // that type is skipped.
        if (!returnType.isComplete()) {
            analysis.expressions.value(value);
            return;
        }
        analysis.expressions.assign(returnType, value, "return");
    }

    private void label(Label label) {
        switch (label) {
            // Identifier labels were declared and mapped in collectLabels, so nothing remains to
            // do here.
            case IdentifierLabel identifier -> { }
            case CaseLabel caseLabel -> caseLabel(caseLabel);
            case DefaultLabel defaultLabel -> defaultLabel(defaultLabel);
        }
    }

    private void caseLabel(CaseLabel label) {
        Analysis.SwitchContext context = analysis.requireFunction().switches.peek();
        // The constant is evaluated before the switch check, so errors in the label expression
        // appear even when the case is outside a switch.
        IntegerValue value = analysis.expressions.integerConstant(label.value());
        if (context == null) {
            analysis.report(DiagnosticCode.LABEL_OUTSIDE_SWITCH, label.span(), "keyword", "case");
            return;
        }
        // A null value means the label expression produced no integer constant, so no case is
        // recorded.
        if (value == null) return;
        // Values are compared after conversion to the controlling type, so duplicates are detected
        // on the converted values.
        IntegerValue converted = analysis.constants.wrap(value.value(), context.controllingType);
        analysis.recordConverted(label.value(), context.controllingType);
        // caseValues rejects a repeated value; the loop then finds the earlier case with that
        // value so the note can point at it.
        if (!context.caseValues.add(converted.value())) {
            SwitchTable.Case existing = context.cases.getFirst();
            for (SwitchTable.Case candidate : context.cases) {
                if (candidate.value().equals(converted.value())) {
                    existing = candidate;
                    break;
                }
            }
            String spelled = converted.value().toString();
            analysis.reportWithNote(DiagnosticCode.DUPLICATE_CASE_LABEL, label.span(),
                    new DiagnosticNote("previous_case", existing.label().span(),
                            RuntimeCompat.mapOfVarargs("value", spelled)),
                    "value", spelled);
            return;
        }
        context.cases.add(new SwitchTable.Case(converted.value(), label));
    }

    private void defaultLabel(DefaultLabel label) {
        Analysis.SwitchContext context = analysis.requireFunction().switches.peek();
        if (context == null) {
            analysis.report(DiagnosticCode.LABEL_OUTSIDE_SWITCH, label.span(), "keyword", "default");
            return;
        }
        // Only the first default is kept; later ones are reported against it and ignored.
        if (context.defaultLabel != null) {
            analysis.reportWithNote(DiagnosticCode.DUPLICATE_DEFAULT_LABEL, label.span(),
                    DiagnosticNote.of("previous_default", context.defaultLabel.span()));
            return;
        }
        context.defaultLabel = label;
    }

    void reportUnused(Scope scope) {
        for (Symbol symbol : scope.symbols()) {
            // Only named, unused variables with no linkage and no maybe_unused attribute are
            // reported; parameters are always skipped.
            if (symbol instanceof VariableSymbol variable && !variable.isParameter() && !variable.isUsed()
                    && variable.linkage() == Linkage.NONE && !variable.name().isEmpty()
                    && !variable.attributes().contains(StandardAttribute.MAYBE_UNUSED)) {
                analysis.report(DiagnosticCode.UNUSED_VARIABLE, variable.span(), "name", variable.name());
            }
        }
    }

    // Conservative reachability analysis for warnings and noreturn.
    boolean completesNormally(Statement statement) {
        // An if without else, or a switch without default, can complete by skipping its body. An
        // infinite loop completes only through a break that targets it: while (1) { if (x) break;
        // } completes, but while (1) { } does not. A for with no condition counts as infinite. A
        // do loop with a non-constant condition also completes when its body does, or when it
        // contains break or continue.
        return switch (statement) {
            case LabeledStatement labeled -> completesNormally(labeled.statement());
            case ExpressionStatement expression ->
                !callsNoreturn(expression.expression());
            case CompoundStatement compound ->
                completesNormally(compound.items());
            case IfStatement ifStatement ->
                ifStatement.elseBranch() == null
                        || completesNormally(ifStatement.thenBranch())
                        || completesNormally(ifStatement.elseBranch());
            case SwitchStatement switchStatement ->
                !hasDefault(switchStatement)
                        || completesNormally(switchStatement.body())
                        || containsBreak(switchStatement.body());
            case WhileStatement whileStatement ->
                !isConstantTrue(whileStatement.condition()) || containsBreak(whileStatement.body());
            case DoStatement doStatement -> isConstantTrue(doStatement.condition())
                    ? containsBreak(doStatement.body())
                    : completesNormally(doStatement.body())
                            || containsBreak(doStatement.body())
                            || containsContinue(doStatement.body());
            case ForStatement forStatement ->
                (forStatement.condition() != null && !isConstantTrue(forStatement.condition()))
                        || containsBreak(forStatement.body());
            case GotoStatement gotoStatement -> false;
            case ContinueStatement continueStatement -> false;
            case BreakStatement breakStatement -> false;
            case ReturnStatement returnStatement -> false;
        };
    }

    boolean completesNormally(List<BlockItem> items) {
        // A label makes the following code reachable again because goto, case or default can jump
        // to it, so return 0; L: x++; can complete normally. Declarations do not change
        // reachability.
        boolean reachable = true;
        for (BlockItem item : items) {
            switch (item) {
                case Label label -> reachable = true;
                case Declaration declaration -> { }
                case UnlabeledStatement statement -> {
                    if (reachable) reachable = completesNormally(statement);
                }
            }
        }
        return reachable;
    }

    private boolean hasDefault(SwitchStatement statement) {
        // The table comes from switchStatement; if this switch was never analyzed there is no
        // table, and the switch is treated as having no default and therefore completing.
        SwitchTable table = analysis.tables.switchTables.get(statement);
        return table != null && table.hasDefault();
    }

    private boolean isConstantTrue(Expression condition) {
        // This relies on a constant that expression analysis recorded for the condition; a
        // non-constant or zero condition gives false.
        ExpressionInfo info = analysis.tables.expressions.get(condition);
        ConstantValue constant = info == null ? null : info.constant();
        return constant != null && !constant.isZero();
    }

    private boolean callsNoreturn(@Nullable Expression expression) {
        FunctionSymbol function = calledFunction(expression);
        return function != null && function.isNoreturn();
    }

    private @Nullable FunctionSymbol calledFunction(@Nullable Expression expression) {
        // Parentheses are stripped from both the whole expression and the callee, so (f)() and
        // ((f())) both resolve to f.
        while (expression instanceof ParenthesizedExpression parenthesized) {
            expression = parenthesized.expression();
        }
        if (!(expression instanceof CallExpression call)) return null;
        Expression callee = call.callee();
        while (callee instanceof ParenthesizedExpression parenthesized) {
            callee = parenthesized.expression();
        }
        // Only identifier callees that the uses table maps to a FunctionSymbol count; calls
        // through pointers or other expressions give null.
        return callee instanceof IdentifierExpression identifier
                && analysis.tables.uses.get(identifier) instanceof FunctionSymbol function ? function : null;
    }

    private static boolean containsBreak(Statement statement) {
        return switch (statement) {
            case BreakStatement breakStatement -> true;
            case LabeledStatement labeled ->
                containsBreak(labeled.statement());
            case CompoundStatement compound ->
                containsBreak(compound.items());
            case IfStatement ifStatement ->
                containsBreak(ifStatement.thenBranch())
                        || ifStatement.elseBranch() != null && containsBreak(ifStatement.elseBranch());
            // Nested switches and loops are not searched because a break inside them exits that
            // inner statement, not the one being checked.
            case SwitchStatement switchStatement -> false; // Its body would bind the nearer break.
            case IterationStatement iteration -> false;    // The same binding applies to loops.
            default -> false;
        };
    }

    private static boolean containsBreak(List<BlockItem> items) {
        for (BlockItem item : items) {
            // Labels and declarations in the list are skipped; they hold no break of their own.
            if (item instanceof UnlabeledStatement statement && containsBreak(statement)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsContinue(Statement statement) {
        return switch (statement) {
            case ContinueStatement continueStatement -> true;
            case LabeledStatement labeled ->
                containsContinue(labeled.statement());
            case CompoundStatement compound -> {
                for (BlockItem item : compound.items()) {
                    if (item instanceof UnlabeledStatement s && containsContinue(s)) yield true;
                }
                yield false;
            }
            case IfStatement ifStatement ->
                containsContinue(ifStatement.thenBranch())
                        || ifStatement.elseBranch() != null && containsContinue(ifStatement.elseBranch());
            // The switch body is searched because continue ignores switch and targets the
            // enclosing loop; nested loops fall to the default case and are not searched.
            case SwitchStatement switchStatement ->
                containsContinue(switchStatement.body());
            default -> false;
        };
    }

    /**
     * Returns a one-character span for the last character of the body, which is taken to be the
     * closing brace; for a span from 10 to 25 this gives 24 to 25.
     */
    static Span closingBrace(CompoundStatement body) {
        Span span = body.span();
        // A missing or empty span has no last character, so it is returned unchanged.
        if (span.isNone() || span.length() == 0) return span;
        return new Span(span.sourceId(), span.end() - 1, span.end());
    }
}
