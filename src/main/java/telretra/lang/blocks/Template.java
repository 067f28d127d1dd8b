/*
 * Turns a palette template into plain C text. It scans for ${ marks, finds each mark's end by
 * matching braces, and replaces the mark with the text after its first colon, or with nothing when
 * there is no colon.
 */
package telretra.lang.blocks;

/**
 * Palette templates: C text with {@code ${name:default}} marks for slots, which expand to their
 * default text, and {@code ${body}} marks for bodies, which expand to nothing.
 */
final class Template {

    private Template() {
    }

    /** The template's C text, each mark replaced by its default text. */
    static String expand(String template) {
        StringBuilder out = new StringBuilder(template.length());
        int at = 0;
        while (at < template.length()) {
            int mark = template.indexOf("${", at);
            if (mark < 0) {
                break;
            }
            out.append(template, at, mark);
            // The default may hold braces of its own, as in ${p:(struct p){0}}.
            int depth = 1;
            int end = mark + 2;
            while (end < template.length() && depth > 0) {
                char c = template.charAt(end);
                depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                end++;
            }
            if (depth > 0) {
                // An unclosed mark stays as written.
                out.append(template, mark, template.length());
                return out.toString();
            }
            // The first colon splits the name from the default, so ${n:a:b} expands to a:b and
            // ${body} expands to an empty string.
            String inside = template.substring(mark + 2, end - 1);
            int colon = inside.indexOf(':');
            out.append(colon < 0 ? "" : inside.substring(colon + 1));
            at = end;
        }
        // Text after the last mark is copied unchanged.
        out.append(template, at, template.length());
        return out.toString();
    }
}
