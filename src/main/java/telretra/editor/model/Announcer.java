/*
 * Keeps a bounded priority queue of messages in an unsorted list. say appends an entry and, once
 * the list exceeds CAP, evicts one entry; take scans for the best entry and removes it. The nested
 * Linkage helper caches one result or error per cell, runs bootstrap method handles with checks on
 * what they return, and converts reflective exceptions into linkage errors.
 */
package telretra.editor.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;

/** A queue of messages ordered by priority and bounded at {@code CAP}.
 *  {@link Priority#FAULT} is the highest priority, {@link Priority#INFO} the lowest. */
public final class Announcer<T> {

  /**
   * Declaration order sets priority: compareTo uses the ordinal, so a smaller ordinal ranks
   * higher.
   */
  public enum Priority { FAULT, PAUSE, STEP, FOCUS, INFO }

  static final int CAP = 8;

  @RecordInfo({"priority","message"})
  private record Entry<T>(Priority priority, T message) {}

  private final List<Entry<T>> queue = new ArrayList<>();

  /** Queues {@code message} at {@code priority}; beyond capacity, the entry with the
   *  lowest priority is evicted, the latest one among equals. */
  public void say(Priority priority, T message) {
    // Adding before the size check means a new entry of the lowest priority present is evicted at
    // once, because it is the latest.
    queue.add(new Entry<>(priority, message));
    if (queue.size() > CAP) {
      // find the lowest-priority entry, preferring the latest among equals
      int evict = 0;
      for (var c = 1; c < queue.size(); c++)
        if (queue.get(c).priority().compareTo(queue.get(evict).priority()) >= 0) evict = c;
      queue.remove(evict);
    }
  }

  /** Removes and returns the message with the highest priority, the earliest one among equals. */
  public Optional<T> take() {
    if (queue.isEmpty()) return Optional.empty();
    var best = 0;
    for (var c = 1; c < queue.size(); c++)
      if (queue.get(c).priority().compareTo(queue.get(best).priority()) < 0) best = c;
    return Optional.of(queue.remove(best).message());
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first value stored in a cell is kept, so every caller of keep for that cell gets
      // the same Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    /**
     * A stored error is thrown again on every call.
     */
    Object get() { if (error != null) throw error; return value; }
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        var made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // arguments[2] must be the expected call type, and the call site's target must match it
        // exactly.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error bad) { throw bad; } catch (Throwable bad) { throw new BootstrapMethodError(bad); }
    }
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        // Identity typed by arguments[2] makes invoke convert the bootstrap result to that class,
        // or fail.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error bad) { throw bad; } catch (Throwable bad) { throw new BootstrapMethodError(bad); }
    }
    static LinkageError failure(ReflectiveOperationException bad) {
      // A LinkageError that is already the cause is returned unchanged.
      if (bad.getCause() instanceof LinkageError) return (LinkageError) bad.getCause();
      var fault = (LinkageError) new IncompatibleClassChangeError(bad.getMessage());
      if (bad instanceof IllegalAccessException) fault = new IllegalAccessError(bad.getMessage());
      if (bad instanceof NoSuchMethodException) fault = new NoSuchMethodError(bad.getMessage());
      if (bad instanceof NoSuchFieldException) fault = new NoSuchFieldError(bad.getMessage());
      fault.initCause(bad.getCause() == null ? bad : bad.getCause());
      return fault;
    }
    /**
     * The unchecked cast to T rethrows any throwable without declaring it.
     */
    static <T extends Throwable> RuntimeException pass(Throwable bad) throws T { throw (T) bad; }
  }
}
