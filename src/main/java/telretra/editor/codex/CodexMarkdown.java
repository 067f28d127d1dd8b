/*
 * Parses a codex page's Markdown into typed blocks in one pass over its lines. parse keeps three
 * pieces of running state: the open prose paragraph, the open code fence and the prelude of all
 * code seen so far. Each closed code block records the prelude before it and then adds its own
 * text to that prelude. Prose goes through spans, which cuts out links whose targets parse as
 * content ids.
 */
package telretra.editor.codex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;

/**
 * The plain Markdown of codex bodies and glossary sheets: {@code #} headings, paragraphs, {@code -}
 * or {@code *} bullets and fenced code. Inside prose, {@code [text](id)} links to another codex
 * page by its content id; anything else is kept as it is written.
 */
public final class CodexMarkdown {

    /**
     * One to six hashes, white space, then the text; the lazy group leaves trailing hashes and
     * spaces out, so ## Setup ## gives level 2 and text Setup. Seven hashes do not match, so such
     * a line is prose.
     */
    private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s+(.*?)\\s*#*\\s*");
    /**
     * A dash or star after optional indent, then at least one space; a dash with no space after it
     * stays prose.
     */
    private static final Pattern BULLET = Pattern.compile("\\s*[-*]\\s+(.*)");
    /**
     * A bracketed text with no closing bracket inside it, then a parenthesised target with no
     * closing parenthesis or white space in it.
     */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");
    private static final String FENCE = "```";

    private CodexMarkdown() {
    }

    /** One block of a page, in reading order. */
    public sealed interface Block permits Heading, Paragraph, Bullet, Code {
    }

    /**
     * A heading.
     *
     * @param level 1 for {@code #}, up to 6
     * @param text the heading text
     */
    public record Heading(int level, String text) implements Block {
    }

    /** Consecutive prose lines, joined by spaces. */
    public record Paragraph(List<Span> spans) implements Block {
        public Paragraph {
            spans = List.copyOf(spans);
        }
    }

    /** One bullet item. */
    public record Bullet(List<Span> spans) implements Block {
        public Bullet {
            spans = List.copyOf(spans);
        }
    }

    /**
     * A fenced code sample.
     *
     * @param text the code
     * @param prelude the code of the samples above it on the same page, which it may build on
     */
    public record Code(String text, String prelude) implements Block {
    }

    /**
     * A run of prose text.
     *
     * @param text the text shown
     * @param link the page the run links to, or {@code null} for plain text
     */
    public record Span(String text, @Nullable ContentId link) {
    }

    /**
     * A parsed page.
     *
     * @param title the text of the first level-1 heading, or {@code null} when there is none
     * @param blocks the blocks, the level-1 headings included
     */
    public record Page(@Nullable String title, List<Block> blocks) {
        public Page {
            blocks = List.copyOf(blocks);
        }
    }

    /** Parses one page. */
    public static Page parse(String markdown) {
        List<Block> blocks = new ArrayList<>();
        String title = null;
        StringBuilder prose = null;
        StringBuilder code = null;
        StringBuilder prelude = new StringBuilder();

        // Line endings are normalised to \n first; the -1 limit keeps trailing empty lines, which
        // only flush prose.
        for (String line : markdown.replace("\r\n", "\n").split("\n", -1)) {
            // Inside a fence every line is code until a line whose stripped text starts with the
            // fence, so headings and bullets there are kept word for word.
            if (code != null) {
                if (line.strip().startsWith(FENCE)) {
                    String text = code.toString();
                    blocks.add(new Code(text, prelude.toString()));
                    // The prelude grows only after the block has recorded it, so a sample's
                    // prelude holds the samples above it and never the sample itself: the second
                    // block gets the first block's text plus a newline.
                    prelude.append(text).append('\n');
                    code = null;
                } else {
                    // Lines are joined with newlines, with no newline before the first line or
                    // after the last.
                    code.append(code.isEmpty() ? "" : "\n").append(line);
                }
                continue;
            }
            if (line.strip().startsWith(FENCE)) {
                // Opening a fence closes any open paragraph first; any text after the fence marker
                // on that line, such as a language tag, is dropped.
                prose = flush(prose, blocks);
                code = new StringBuilder();
                continue;
            }
            Matcher heading = HEADING.matcher(line);
            Matcher bullet = BULLET.matcher(line);
            if (heading.matches()) {
                prose = flush(prose, blocks);
                int level = heading.group(1).length();
                // Only the first level-1 heading becomes the title; later level-1 headings are
                // still kept as blocks.
                if (level == 1 && title == null) {
                    title = heading.group(2);
                }
                blocks.add(new Heading(level, heading.group(2)));
            } else if (bullet.matches()) {
                prose = flush(prose, blocks);
                blocks.add(new Bullet(spans(bullet.group(1).strip())));
            } else if (line.isBlank()) {
                prose = flush(prose, blocks);
            } else if (prose == null) {
                prose = new StringBuilder(line.strip());
            } else {
                // The lines of one paragraph are stripped and joined with single spaces.
                prose.append(' ').append(line.strip());
            }
        }
        // The last paragraph is flushed here because no blank line has to follow it.
        flush(prose, blocks);
        // An unclosed fence runs to the end of the page.
        if (code != null) {
            blocks.add(new Code(code.toString(), prelude.toString()));
        }
        return new Page(title, blocks);
    }

    /**
     * Adds the open paragraph, if there is one, as a block and always returns null, so callers
     * reset their paragraph in the same assignment.
     */
    private static @Nullable StringBuilder flush(@Nullable StringBuilder prose, List<Block> blocks) {
        if (prose != null) {
            blocks.add(new Paragraph(spans(prose.toString())));
        }
        return null;
    }

    /** Splits prose at its links; a link whose target is no content id stays plain text. */
    static List<Span> spans(String text) {
        List<Span> spans = new ArrayList<>();
        Matcher link = LINK.matcher(text);
        int at = 0;
        // A match whose target is no content id is skipped without moving at, so its raw text
        // stays part of the next plain span.
        while (link.find()) {
            ContentId id = id(link.group(2));
            if (id == null) {
                continue;
            }
            // Text between the previous link and this one becomes a plain span, and adjacent links
            // add none; with t a content id, see [A](t) now gives see, then A linked to t, then
            // now.
            if (link.start() > at) {
                spans.add(new Span(text.substring(at, link.start()), null));
            }
            spans.add(new Span(link.group(1), id));
            at = link.end();
        }
        // Empty text yields no spans at all.
        if (at < text.length()) {
            spans.add(new Span(text.substring(at), null));
        }
        return spans;
    }

    /**
     * Turns a parse failure into null so that spans treats a bad target as plain text.
     */
    private static @Nullable ContentId id(String target) {
        try {
            return ContentId.parse(target);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
