package telretra.i18n;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.shaded.icu.util.ULocale;

/**
 * A lowercase language subtag, optionally with a region: {@code "en"}, {@code "en_us"}, {@code "te"}.
 */
@RecordInfo("code")
public final class TelretraLocale implements Comparable<TelretraLocale> {

  private final String code;

  private static final Pattern VALID = Pattern.compile("[a-z]{2,3}(_[a-z0-9]{2,8})?");

  public static final TelretraLocale EN_US = new TelretraLocale("en_us");

  public TelretraLocale(String code) {
    if (!VALID.matcher(code).matches()) {
      throw new IllegalArgumentException(invalidCodeMessage(code));
    }
    this.code = code;
  }

  /** The language part: {@code "en"} for both {@code en} and {@code en_us}. */
  public String language() {
    int sep = code.indexOf('_');
    return sep < 0 ? code : code.substring(0, sep);
  }

  /** The region subtag, lowercase. {@link Optional#empty()} for language-only codes. */
  public Optional<String> region() {
    int sep = code.indexOf('_');
    return sep < 0 ? Optional.empty() : Optional.of(code.substring(sep + 1));
  }

  public boolean isLanguageOnly() {
    return code.indexOf('_') < 0;
  }

  /** {@code en_us} falls back to {@code en}; {@code en} is its own base. */
  public TelretraLocale baseLanguage() {
    return isLanguageOnly() ? this : new TelretraLocale(language());
  }

  /** The ICU locale, with the region upper-cased. */
  ULocale toIcu() {
    return region()
        .map(r -> new ULocale(joinLanguageRegion(language(), r.toUpperCase(Locale.ROOT))))
        .orElseGet(() -> new ULocale(language()));
  }

  @Override
  public int compareTo(TelretraLocale other) {
    return code.compareTo(other.code);
  }

  @Override
  public String toString() {
    return code;
  }

  @Override
  public final boolean equals(Object o) {
    return recordEquals(this, o);
  }

  @Override
  public final int hashCode() {
    return recordHashCode(this);
  }

  public String code() {
    return code;
  }

  private static String invalidCodeMessage(String candidate) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0,
            CallSiteLinkage.site(concatBootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                stringToStringType(), "Invalid locale code: '\u0001'"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(candidate);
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
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
        MethodType.class, String.class, Object[].class);
  }

  private static MethodType stringToStringType() {
    return MethodType.methodType(String.class, String.class);
  }

  private static String joinLanguageRegion(String language, String region) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2,
            CallSiteLinkage.site(concatBootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants",
                twoStringsToStringType(), "\u0001_\u0001"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(language, region);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType twoStringsToStringType() {
    return MethodType.methodType(String.class, String.class, String.class);
  }

  private static int recordHashCode(TelretraLocale locale) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3,
            CallSiteLinkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "hashCode", localeToIntType(),
                TelretraLocale.class, "code"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(locale);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle recordBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType recordBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
        MethodType.class, Object[].class);
  }

  private static MethodType localeToIntType() {
    return MethodType.methodType(int.class, TelretraLocale.class);
  }

  private static boolean recordEquals(TelretraLocale locale, Object other) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5,
            CallSiteLinkage.site(recordBootstrapHandle(), MethodHandles.lookup(), "equals", localeObjectToBooleanType(),
                TelretraLocale.class, "code"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(locale, other);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType localeObjectToBooleanType() {
    return MethodType.methodType(boolean.class, TelretraLocale.class, Object.class);
  }

  /** Links each call site once and caches the result, or the linkage error, per cell. */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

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
