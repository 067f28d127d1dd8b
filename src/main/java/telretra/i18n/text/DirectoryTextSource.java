/*
 * Serves long text from a directory tree. locales() turns each subdirectory of the root into a
 * locale. keys() walks one locale's subdirectory recursively and maps each .md file's relative
 * path to a message key. read() loads one such file as UTF-8. A missing root or locale directory
 * yields empty results, while a badly named directory or file fails with CatalogueFormatException.
 */
package telretra.i18n.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

import telretra.compat.RuntimeCompat;
import telretra.i18n.CatalogueFormatException;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * Long-text entries kept as {@code .md} files, one subdirectory per locale beneath a root.
 * <p>
 * Each subdirectory of the root must be named after a locale code; a root that is not a
 * directory holds no long text.
 */
public final class DirectoryTextSource implements TextSource {

  private final Path root;

  /** A source over the subdirectories of {@code root}; a missing root is an empty source. */
  public DirectoryTextSource(final Path root) {
    this.root = root;
  }

  /** The directory the source is rooted at. */
  public Path root() {
    return root;
  }

  @Override
  public SortedSet<TelretraLocale> locales() {
    final SortedSet<TelretraLocale> locales = new TreeSet<>();
    // A root that is absent or is a plain file yields an empty set instead of an I/O failure.
    if (!Files.isDirectory(root)) {
      return locales;
    }
    try (final Stream<Path> children = Files.list(root)) {
      // Only directories count, so other entries directly under the root are skipped; any
      // directory whose name is not a locale code aborts the whole listing.
      children.filter(Files::isDirectory).sorted()
        .forEach(directory -> locales.add(localeOf(directory)));
    } catch (final IOException failure) {
      throw new UncheckedIOException(cannotListMessage(String.valueOf(root)), failure);
    }
    return Collections.unmodifiableSortedSet(locales);
  }

  @Override
  public SortedSet<MessageKey> keys(final TelretraLocale locale) {
    // The locale's code is used directly as the directory name, the same form locales() reads back
    // from those names.
    final Path directory = root.resolve(locale.code());
    final SortedSet<MessageKey> keys = new TreeSet<>();
    if (!Files.isDirectory(directory)) {
      return keys;
    }
    // Files.walk descends into nested directories, so a file at help/intro.md under the locale
    // directory reaches TextSource.keyOf as that relative path. Files not ending in .md are
    // ignored, and an .md file whose path keyOf rejects fails the whole call.
    try (final Stream<Path> files = Files.walk(directory)) {
      files.filter(Files::isRegularFile)
        .filter(file -> String.valueOf(file.getFileName()).endsWith(".md")).sorted()
        .forEach(file -> {
          final String relative = directory.relativize(file).toString();
          keys.add(TextSource.keyOf(relative).orElseThrow(
            () -> new CatalogueFormatException(notMessageKeyMessage(String.valueOf(file)))));
        });
    } catch (final IOException failure) {
      throw new UncheckedIOException(cannotWalkMessage(String.valueOf(directory)), failure);
    }
    return Collections.unmodifiableSortedSet(keys);
  }

  @Override
  public Optional<String> read(final TelretraLocale locale, final MessageKey key) {
    // TextSource.relativePath turns the key into a path under the locale directory; a missing or
    // non-regular file gives an empty result.
    final Path file = root.resolve(locale.code()).resolve(TextSource.relativePath(key));
    if (!Files.isRegularFile(file)) {
      return Optional.empty();
    }
    try {
      // CRLF is replaced before any lone CR, so "a\r\nb" becomes "a\nb" rather than the "a\n\nb"
      // that replacing CR first would give.
      return Optional.of(RuntimeCompat.filesReadString(file, StandardCharsets.UTF_8)
        .replace("\r\n", "\n").replace('\r', '\n'));
    } catch (final IOException failure) {
      throw new UncheckedIOException(cannotReadMessage(String.valueOf(file)), failure);
    }
  }

  /** A directory name must be a locale code. */
  private static TelretraLocale localeOf(final Path directory) {
    final String name = String.valueOf(directory.getFileName());
    try {
      // A name that the TelretraLocale constructor refuses with IllegalArgumentException is
      // reported as a format error naming the directory.
      return new TelretraLocale(name);
    } catch (final IllegalArgumentException refused) {
      throw new CatalogueFormatException(notLocaleCodeMessage(String.valueOf(directory)));
    }
  }

  @Override
  public String toString() {
    return describeMessage(String.valueOf(root));
  }

  private static String cannotListMessage(final String root) {
    return "Cannot list " + root;
  }

  private static String notMessageKeyMessage(final String file) {
    return "Text file path is not a message key: " + file;
  }

  private static String cannotWalkMessage(final String directory) {
    return "Cannot walk " + directory;
  }

  private static String cannotReadMessage(final String file) {
    return "Cannot read " + file;
  }

  private static String notLocaleCodeMessage(final String directory) {
    return "Text directory name is not a locale code: " + directory;
  }

  private static String describeMessage(final String root) {
    return "DirectoryTextSource[" + root + "]";
  }
}
