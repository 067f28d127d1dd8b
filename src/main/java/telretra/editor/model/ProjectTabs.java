package telretra.editor.model;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import telretra.common.terminal.FileOperations;
import telretra.compat.RuntimeCompat;

/**
 * The editor's multi-file set, as pure logic: one open file is "current" at a time, the rest stay
 * mounted. It owns the tab order (main.c first, then natural order), the per-file models, and the
 * reconciliation with external file events: an external edit replaces a clean buffer in place and
 * flags a dirty one instead of overwriting it, and a removal closes a dirty tab only when the
 * deletion was confirmed beforehand.
 */
public final class ProjectTabs {
  /** Common prefix of the file-event status keys. */
  public static final String FILE_KEY_PREFIX = "ui.telretra.editor.file.";

  public static final String EXTERNAL_KEY = FILE_KEY_PREFIX + "external";
  public static final String REMOVED_KEY = FILE_KEY_PREFIX + "removed";
  public static final String REMOVED_KEPT_KEY = FILE_KEY_PREFIX + "removed_kept";

  /**
   * False sorts before true, so "main.c" leads and the rest follow string order: {"b.c", "main.c",
   * "a.c"} gives main.c, a.c, b.c.
   */
  private static final Comparator<String> TAB_ORDER = Comparator
      .comparing((String path) -> !path.equals("main.c"))
      .thenComparing(Comparator.naturalOrder());

  /**
   * Keyed by TAB_ORDER, so iteration here is the tab row order.
   */
  private final TreeMap<String, EditorModel> models = new TreeMap<>(TAB_ORDER);
  private final BiFunction<String, String, EditorModel> factory;
  private final Set<String> pendingDelete = new HashSet<>();
  /** Paths changed or removed outside the editor while their buffer was dirty. */
  private final Set<String> external = new HashSet<>();
  private Runnable onLockedSummary = () -> {};
  private Consumer<String> onDocLink = key -> {};
  private String current;

  public ProjectTabs(String current, Map<String, String> files,
                     BiFunction<String, String, EditorModel> factory) {
    this.factory = factory;
    files.forEach(this::open);
    // Guarantees current names an open model, so current() never finds it missing.
    if (!models.containsKey(current)) {
      open(current, "");
    }
    this.current = current;
  }

  public EditorModel current() {
    return Objects.requireNonNull(models.get(current));
  }

  public String currentPath() {
    return current;
  }

  /** The tab row, in display order. */
  public List<String> paths() {
    return RuntimeCompat.listCopyOf(models.keySet());
  }

  public Optional<EditorModel> model(String path) {
    return Optional.ofNullable(models.get(path));
  }

  /** Focus a tab; false when it is not open. */
  public boolean activate(String path) {
    if (!models.containsKey(path)) return false;
    current = path;
    return true;
  }

  /** Focus the next tab, wrapping around; {@code delta} may be negative. */
  public void cycle(int delta) {
    List<String> paths = paths();
    int index = paths.indexOf(current);
    // floorMod keeps the index in range for negative steps: index 0, delta -1, three tabs gives 2.
    current = paths.get(Math.floorMod(index + delta, paths.size()));
  }

  /** Add a tab; re-opening a path replaces its model. */
  public EditorModel open(String path, String text) {
    EditorModel model = factory.apply(path, text);
    model.setOnLockedSummary(onLockedSummary);
    model.setOnDocLink(onDocLink);
    models.put(path, model);
    // The fresh model holds the given text, so any earlier external flag no longer applies.
    external.remove(path);
    return model;
  }

  /** Wires the locked-block summary into every tab, current and future. */
  public void setOnLockedSummary(Runnable hook) {
    onLockedSummary = hook;
    models.values().forEach(model -> model.setOnLockedSummary(hook));
  }

  /** Wires reference deep links into every tab, current and future. */
  public void setOnDocLink(Consumer<String> hook) {
    onDocLink = hook;
    models.values().forEach(model -> model.setOnDocLink(hook));
  }

  /**
   * The veto for a file-tree mutation: {@link Optional#empty()} when sanctioned, else a
   * status-bar i18n key under {@link #FILE_KEY_PREFIX}. Delegates to the shared
   * {@link FileOperations} rules.
   */
  public Optional<String> refuse(FileOp op, String path, String to) {
    Set<String> files = models.keySet();
    Optional<String> suffix = switch (op) {
      case CREATE -> FileOperations.refuseCreate(files, path);
      case RENAME -> FileOperations.refuseRename(files, path, to);
      case DELETE -> FileOperations.refuseDelete(files, path);
    };
    // A refusal suffix s becomes the key FILE_KEY_PREFIX + s.
    return suffix.map(s -> FILE_KEY_PREFIX + s);
  }

  /** Marks a path for removal by the upcoming remove event. */
  public void confirmDelete(String path) {
    pendingDelete.add(path);
  }

  /**
   * Reconcile one external add/modify event into a tab. Unknown paths open a new tab; clean
   * buffers take the new text silently. Dirty buffers are never replaced: the tab is marked
   * external and the returned key must be surfaced.
   */
  public Optional<String> fileChanged(String path, String text) {
    EditorModel model = models.get(path);
    if (model == null) {
      open(path, text);
      return Optional.empty();
    }
    if (model.isDirty()) {
      // The dirty buffer is left untouched; only the flag records the outside change.
      external.add(path);
      return Optional.of(EXTERNAL_KEY);
    }
    model.replaceAll(text);
    // The buffer now matches the outside text, so a flag from an earlier dirty change is dropped.
    external.remove(path);
    return Optional.empty();
  }

  /** Reconcile one external remove event. Returns empty when nothing was open at that path. */
  public Optional<String> fileRemoved(String path) {
    EditorModel model = models.get(path);
    // Consumed before the null check, so a confirmation never lingers for a later removal, even
    // when no tab was open.
    boolean confirmed = pendingDelete.remove(path);
    if (model == null) {
      return Optional.empty();
    }
    // Only an unconfirmed removal of a dirty buffer keeps the tab; clean or confirmed tabs close.
    if (model.isDirty() && !confirmed) {
      external.add(path);
      return Optional.of(REMOVED_KEPT_KEY);
    }
    models.remove(path);
    external.remove(path);
    if (current.equals(path)) {
      // Focus falls back to main.c, else the first tab in display order; with no tab left, an
      // empty main.c is opened, as the constructor does, so current() never finds it missing.
      if (models.isEmpty()) {
        open("main.c", "");
      }
      current = models.containsKey("main.c") ? "main.c" : models.firstKey();
    }
    return Optional.of(REMOVED_KEY);
  }

  public boolean isExternal(String path) {
    return external.contains(path);
  }

  /** Consumes the external-change flag of one tab (true exactly once per external change). */
  public boolean takePendingExternal(String path) {
    // Set.remove reports whether the flag was there, so a second call returns false.
    return external.remove(path);
  }

  /** Host-acknowledged write: clears the dirty mark and any external flag. */
  public void markSaved(String path) {
    model(path).ifPresent(EditorModel::markSaved);
    external.remove(path);
  }

  public SortedSet<String> dirtyPaths() {
    // The same comparator keeps this set in tab order.
    SortedSet<String> dirty = new TreeSet<>(TAB_ORDER);
    models.forEach((path, model) -> {
      if (model.isDirty()) {
        dirty.add(path);
      }
    });
    return dirty;
  }

  /** All buffers as a path-to-text map, dirty or not. */
  public Map<String, String> snapshot() {
    // A plain TreeMap: string order, main.c not forced first.
    Map<String, String> snapshot = new TreeMap<>();
    models.forEach((path, model) -> snapshot.put(path, model.text()));
    return snapshot;
  }
}
