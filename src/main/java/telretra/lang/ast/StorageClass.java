package telretra.lang.ast;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import telretra.compat.RuntimeCompat;
import telretra.lang.lex.Keyword;

/**
 * A storage-class specifier. Each constant is tagged with its {@link Keyword}; {@link #of} maps a
 * keyword back to the specifier it names.
 */
public enum StorageClass {
  AUTO(Keyword.AUTO),
  CONSTEXPR(Keyword.CONSTEXPR),
  EXTERN(Keyword.EXTERN),
  REGISTER(Keyword.REGISTER),
  STATIC(Keyword.STATIC),
  THREAD_LOCAL(Keyword.THREAD_LOCAL),
  TYPEDEF(Keyword.TYPEDEF);

  private final Keyword keyword;

  StorageClass(Keyword keyword) {
    this.keyword = keyword;
  }

  /** The keyword that spells this specifier. */
  public Keyword keyword() {
    return keyword;
  }

  /**
   * Enum constants are created before this field, so values() is complete when the map is built.
   */
  private static final Map<Keyword, StorageClass> BY_KEYWORD =
      Stream.of(StorageClass.values())
          .collect(RuntimeCompat.toUnmodifiableMap(StorageClass::keyword, Function.identity()));

  /** The specifier a keyword names, or empty when the keyword is not a storage-class specifier. */
  public static Optional<StorageClass> of(Keyword keyword) {
    // Gives an empty Optional for keywords with no entry in the map.
    return Optional.ofNullable(BY_KEYWORD.get(keyword));
  }
}
