package telretra.editor.codex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.CodexEntry;
import telretra.content.model.SkillTreeNode;
import telretra.content.pack.ContentPack;
import telretra.content.sim.HeadlessArena;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.i18n.text.TextCatalogue;
import telretra.i18n.text.TextSource;
import telretra.lang.api.ApiFunctions;

/**
 * The view model of one Codex page: parsed prose, the rendered section headings, an optional
 * example with its expected output, and the related skill-tree nodes.
 *
 * @param title this entry's subject
 * @param body parsed prose
 * @param sections the rendered section headings
 * @param example the example source, when there is one
 * @param expectedOutput the expected output of the example, when there is one
 * @param related display names of the related skill-tree nodes
 * @param locale the locale the prose was resolved against
 */
@RecordInfo({ "title", "body", "sections", "example", "expectedOutput", "related", "locale" })
public record CodexModel(
    String title,
    List<CodexMarkdown.Block> body,
    List<String> sections,
    @Nullable String example,
    @Nullable String expectedOutput,
    List<String> related,
    TelretraLocale locale
) {

  public CodexModel {
    body = RuntimeCompat.listCopyOf(body);
    sections = RuntimeCompat.listCopyOf(sections);
    related = RuntimeCompat.listCopyOf(related);
  }

  public static final String BACK_KEY = "ui.telretra.codex.back";

  /** static key for the "try it now" action. */
  public static final String TRY_KEY = "ui.telretra.codex.try";

  /** static key for the running state. */
  public static final String RUNNING_KEY = "ui.telretra.codex.try.running";

  /** static key for the expected-output label. */
  public static final String EXPECTED_KEY = "ui.telretra.codex.try.expected";

  /** static prefix of the failed-run keys. */
  public static final String FAILED_KEY_PREFIX = "ui.telretra.codex.try.failed.";

  /** static key for the empty state. */
  public static final String EMPTY_KEY = "ui.telretra.codex.empty";

  /** static key of the Codex "About" panel - the standing disclaimer. */
  public static final String ABOUT_DISCLAIMER_KEY = "ui.telretra.codex.about.disclaimer";

  /** static key of the "who publishes the game" line in the About panel. */
  public static final String ABOUT_PUBLISHER_KEY = "ui.telretra.codex.about.publisher";

  /** static key of the contact line in the About panel. */
  public static final String ABOUT_CONTACT_KEY = "ui.telretra.codex.about.contact";

  /** static key of the translator credit line in the About panel. */
  public static final String ABOUT_TRANSLATORS_KEY = "ui.telretra.codex.about.translators";

  /** static key of the translator names, filling the credit line's placeholder. */
  public static final String ABOUT_TRANSLATORS_NAMES_KEY = "ui.telretra.codex.about.translators.names";

  /** The failed-run message key for one kind of finding. */
  public static String failedKey(HeadlessArena.Kind kind) {
    return FAILED_KEY_PREFIX + kind.name().toLowerCase(Locale.ROOT);
  }

  /**
   * Builds the model of one entry.
   *
   * @param entry the curated prose
   * @param pack the pack the example files live in
   * @param locale the locale to read the body in
   * @param render the chrome renderer
   * @return the model
   */
  public static CodexModel of(CodexEntry entry, ContentPack pack, TelretraLocale locale,
      Function<MessageKey, String> render) {
    String namespace = entry.id().namespace();
    Path root = pack.contentRoot(namespace);
    CodexEntry.Sections headings = entry.sections();
    return new CodexModel(
        render.apply(entry.title()),
        page(pack.texts(namespace), entry.body(), locale).blocks(),
        List.of(render.apply(headings.idea()), render.apply(headings.example()),
            render.apply(headings.pitfalls()), render.apply(headings.realWorld())),
        read(root, entry.exampleFile()),
        read(root, entry.expectedOutput()),
        entry.relatedNodes().stream().map(id -> nodeTitle(pack, id, render)).toList(),
        locale);
  }

  /**
   * One glossary sheet by its key.
   *
   * <p>Empty when the sheet texts carry nothing for the key.</p>
   *
   * @param key the sheet key
   * @param sheets the sheet texts
   * @param locale the requested locale
   * @return the sheet, when there is one
   */
  public static Optional<CodexModel> sheet(MessageKey key, TextSource sheets, TelretraLocale locale) {
    CodexMarkdown.Page page = page(sheets, key, locale);
    if (page.blocks().isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(new CodexModel(
        page.title() == null ? lastSegment(key.value()) : page.title(),
        page.blocks(), List.of(), null, null, List.of(), locale));
  }

  /**
   * The about page, as data - the standing disclaimer, the publishing party, the contact line
   * and the translator credits.
   *
   * <p>The contact line is left out when {@code contact} is {@code null}.</p>
   *
   * @param render the chrome renderer
   * @param locale the requested locale
   * @param contact the contact line, when one is configured
   * @return the about page
   */
  public static CodexModel about(Function<MessageKey, String> render,
      TelretraLocale locale, @Nullable String contact) {
    List<CodexMarkdown.Block> body = new ArrayList<>();
    body.add(paragraph(render.apply(new MessageKey(ABOUT_DISCLAIMER_KEY))));
    body.add(paragraph(render.apply(new MessageKey(ABOUT_PUBLISHER_KEY))));
    if (contact != null) {
      body.add(paragraph(render.apply(new MessageKey(ABOUT_CONTACT_KEY)).replace("{contact}", contact)));
    }
    String names = render.apply(new MessageKey(ABOUT_TRANSLATORS_NAMES_KEY));
    body.add(paragraph(render.apply(new MessageKey(ABOUT_TRANSLATORS_KEY)).replace("{names}", names)));
    return new CodexModel(render.apply(new MessageKey("ui.telretra.codex.about")),
        body, List.of(), null, null, List.of(), locale);
  }

  /**
   * A page with no prose.
   *
   * @param title the title
   * @param locale the locale
   * @return the empty page
   */
  public static CodexModel empty(String title, TelretraLocale locale) {
    return new CodexModel(title, List.of(), List.of(), null, null, List.of(), locale);
  }

  /**
   * Whether the entry has an example.
   *
   * @return {@code true} when there is one
   */
  public boolean hasExample() {
    return example != null;
  }

  private static CodexMarkdown.Page page(TextSource texts, MessageKey key, TelretraLocale locale) {
    return TextCatalogue.of(texts, locale).text(key).map(CodexMarkdown::parse)
        .orElseGet(() -> new CodexMarkdown.Page(null, List.of()));
  }

  private static CodexMarkdown.Paragraph paragraph(String text) {
    return new CodexMarkdown.Paragraph(List.of(new CodexMarkdown.Span(text, null)));
  }

  private static @Nullable String read(Path root, @Nullable String file) {
    if (file == null) {
      return null;
    }
    try {
      return RuntimeCompat.filesReadString(root.resolve(file), StandardCharsets.UTF_8)
          .replace("\r\n", "\n");
    } catch (IOException exception) {
      return null;
    }
  }

  private static String nodeTitle(ContentPack pack, ContentId id,
      Function<MessageKey, String> render) {
    SkillTreeNode node = pack.skillNodes().get(id);
    return node == null ? id.toString() : render.apply(node.title());
  }

  /**
   * The part of a dotted key after its last dot - the fallback title of a sheet without one.
   *
   * @param key the dotted key
   * @return the trailing segment
   */
  public static String lastSegment(String key) {
    return key.substring(key.lastIndexOf('.') + 1);
  }

  /**
   * The glossary sheet key of a hovered symbol's doc key, or nothing when the symbol has no
   * sheet. Handles {@code doc.libc.*} and {@code doc.api.*} keys.
   *
   * @param docKey the `doc.*` key of the hovered symbol
   * @return the sheet key
   */
  public static Optional<MessageKey> sheetKeyOf(String docKey) {
    if (docKey.startsWith("doc.libc.")) {
      return Optional.of(new MessageKey("glossary.libc." + docKey.substring("doc.libc.".length())));
    }
    if (docKey.startsWith("doc.api.")) {
      String name = docKey.substring("doc.api.".length());
      return ApiFunctions.stemOf(name).map(stem -> new MessageKey("glossary." + stem + "." + name));
    }
    return Optional.empty();
  }

}
