package telretra.lang.edit;

import java.util.List;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.profile.LanguageFeature;

/**
 * The skeleton snippet catalogue offered as completions.
 */
final class Snippets {
    /**
     * A skeleton snippet: a typing shortcut offered as a completion, whose
     * body is a snippet string ({@code $1}/{@code ${2:name}} tab stops) the
     * client expands with tab navigation, tied to a {@link #feature()}.
     */
    @RecordInfo({"label", "feature", "detail", "body"})
    record Snippet(String label, LanguageFeature feature, String detail, String body) {
    }

    /** The skeleton snippets offered as completions. */
    static final List<Snippet> ALL = RuntimeCompat.listOf(
            new Snippet("for", LanguageFeature.FOR_STATEMENT, "for (int i = 0; i < n; i++) { ... }",
                    "for (int ${1:i} = 0; ${1:i} < ${2:n}; ${1:i}++) {\n\t$0\n}"),
            new Snippet("while", LanguageFeature.WHILE_STATEMENT, "while (condition) { ... }",
                    "while (${1:condition}) {\n\t$0\n}"),
            new Snippet("if", LanguageFeature.IF_STATEMENT, "if (condition) { ... }",
                    "if (${1:condition}) {\n\t$0\n}"),
            new Snippet("func", LanguageFeature.FUNCTION_DEFINITION, "type name(parameters) { ... }",
                    "${1:int} ${2:name}(${3:void}) {\n\t$0\n}"),
            new Snippet("main", LanguageFeature.FUNCTION_DEFINITION, "int main(void) { ... return 0; }",
                    "int main(void) {\n\t$0\n\treturn 0;\n}"),
            new Snippet("struct", LanguageFeature.STRUCT_TYPE, "struct name { ... };",
                    "struct ${1:name} {\n\t$0\n};"));


    private Snippets() {
    }
}
