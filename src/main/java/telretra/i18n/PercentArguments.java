package telretra.i18n;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telretra.compat.RuntimeCompat;

/**
 * Collects the {@code %s} and {@code %n$s} argument placeholders of a vanilla-style translation
 * pattern, rejecting stray percent signs and any other specifier.
 */
public final class PercentArguments {

  /** Group 1 is the explicit {@code n$}; Group 2 is the mandatory conversion, or empty for trailing %. */
  public static final Pattern SPECIFIER = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

  private PercentArguments() {
  }

  public static SortedSet<String> of(String pattern) {
    SortedSet<String> names = new TreeSet<>();
    Matcher matcher = SPECIFIER.matcher(pattern);
    int implicit = 0;
    int at = pattern.indexOf('%');
    while (at >= 0) {
      if (!matcher.region(at, pattern.length()).lookingAt() || matcher.group(2).isEmpty()) {
        throw new CatalogueFormatException(strayPercentMessage(at, pattern));
      }
      String conversion = matcher.group(2);
      if (conversion.equals("s")) {
        String explicit = matcher.group(1);
        if (explicit != null && Integer.parseInt(explicit) == 0) {
          // Explicit indexes are 1-based.
          throw new CatalogueFormatException(indexZeroMessage(pattern));
        }
        int index = (explicit != null) ? Integer.parseInt(explicit) : ++implicit;
        names.add(placeholderKey(index));
      } else if (!matcher.group().equals("%%")) {
        throw new CatalogueFormatException(unsupportedSpecifierMessage(matcher.group(), pattern));
      }
      at = pattern.indexOf('%', matcher.end());
    }
    return Collections.unmodifiableSortedSet(names);
  }

  private static String strayPercentMessage(int at, String pattern) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0,
            CallSiteLinkage.site(concatBootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                intStringToStringType(),
                "Stray '%' at index \u0001 in '\u0001': write %% for a percent sign"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(at, pattern);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle concatBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType concatBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class);
  }

  private static MethodType intStringToStringType() {
    return MethodType.methodType(String.class, int.class, String.class);
  }

  private static String indexZeroMessage(String pattern) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2,
            CallSiteLinkage.site(concatBootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                stringToStringType(),
                "Argument index 0 in '\u0001': vanilla indexes start at %1$s"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(pattern);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType stringToStringType() {
    return MethodType.methodType(String.class, String.class);
  }

  private static String placeholderKey(int index) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3,
            CallSiteLinkage.site(concatBootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                intToStringType(),
                "%\u0001"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType intToStringType() {
    return MethodType.methodType(String.class, int.class);
  }

  private static String unsupportedSpecifierMessage(String specifier, String pattern) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4,
            CallSiteLinkage.site(concatBootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                twoStringsToStringType(),
                "Unsupported specifier '\u0001' in '\u0001': vanilla keys take %s, %n$s and %% only"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(specifier, pattern);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType twoStringsToStringType() {
    return MethodType.methodType(String.class, String.class, String.class);
  }

  /** Links each call site once and caches the result, or the linkage error, per cell. */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError linked = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) linked = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) linked = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) linked = new NoSuchFieldError(e.getMessage());
      linked.initCause(e.getCause() == null ? e : e.getCause());
      return linked;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
