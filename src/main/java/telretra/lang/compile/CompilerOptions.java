package telretra.lang.compile;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Code-generation options: the syscall cost table and whether the IR is kept.
 */
@RecordInfo({"syscallCosts", "keepIr"})
public record CompilerOptions(Map<String, Integer> syscallCosts, boolean keepIr) {

  /** Copies the given syscall table into an unmodifiable sorted map. */
  public CompilerOptions {
    // The copy keeps later changes to the caller's map out of these options and sorts the table by
    // name. A null map or a null key throws NullPointerException.
    syscallCosts = Collections.unmodifiableMap(new TreeMap<>(syscallCosts));
  }

  /** The default costs, no retained IR. */
  public static CompilerOptions defaults() {
    // An empty cost table.
    return new CompilerOptions(RuntimeCompat.mapOfVarargs(), false);
  }

  /** Returns a copy of these options with {@link #keepIr()} set. */
  public CompilerOptions withKeepIr(boolean keep) {
    // The table is copied again by the constructor.
    return new CompilerOptions(syscallCosts, keep);
  }

  /** Returns a copy of these options with a different syscall cost table. */
  public CompilerOptions withSyscallCosts(Map<String, Integer> costs) {
    return new CompilerOptions(costs, keepIr);
  }
}
