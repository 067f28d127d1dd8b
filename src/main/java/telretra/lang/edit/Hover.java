package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.StorageDuration;

/**
 * The hover answer: the resolved symbol under the cursor.
 */
public interface Hover {
  /**
   * The range to highlight.
   */
  Range range ();

  /**
   * The name.
   */
  String name ();

  /**
   * The symbol kind.
   */
  SymbolKind kind ();

  /**
   * A symbol at a reference or declaration site.
   */
  @RecordInfo({
      "range", "name", "kind", "declaration",
      "storageDuration", "linkage", "definition", "header",
      "docKey", "constantValue" })
  final class SymbolHover implements Hover {
    private final Range range;
    private final String name;
    private final SymbolKind kind;
    private final String declaration;
    private final @Nullable StorageDuration storageDuration;
    private final @Nullable Linkage linkage;
    private final @Nullable Location definition;
    private final @Nullable String header;
    private final @Nullable String docKey;
    private final @Nullable String constantValue;

    public SymbolHover (Range range, String name, SymbolKind kind, String declaration, @Nullable StorageDuration storageDuration, @Nullable Linkage linkage, @Nullable Location definition, @Nullable String header, @Nullable String docKey, @Nullable String constantValue) {
      this.range = range;
      this.name = name;
      this.kind = kind;
      this.declaration = declaration;
      this.storageDuration = storageDuration;
      this.linkage = linkage;
      this.definition = definition;
      this.header = header;
      this.docKey = docKey;
      this.constantValue = constantValue;
    }

    /**
     * The documentation key, if known.
     */
    public Optional<String> documentation () {
      return Optional.ofNullable(docKey);
    }

    /**
     * Where the symbol is declared, if known.
     */
    public Optional<Location> declaredAt () {
      return Optional.ofNullable(definition);
    }

    @Override
    public final String toString () {
      return toStringSite(this);
    }

    @Override
    public final int hashCode () {
      return hashCodeSite(this);
    }

    @Override
    public final boolean equals (Object o) {
      return equalsSite(this, o);
    }

    @Override
    public Range range () {
      return range;
    }

    @Override
    public String name () {
      return name;
    }

    @Override
    public SymbolKind kind () {
      return kind;
    }

    public String declaration () {
      return declaration;
    }

    public @Nullable StorageDuration storageDuration () {
      return storageDuration;
    }

    public @Nullable Linkage linkage () {
      return linkage;
    }

    public @Nullable Location definition () {
      return definition;
    }

    public @Nullable String header () {
      return header;
    }

    public @Nullable String docKey () {
      return docKey;
    }

    public @Nullable String constantValue () {
      return constantValue;
    }

    private static String toStringSite (SymbolHover self) {
      SiteCell linked = SiteCell.cells.get(16);
      if (linked == null) {
        try {
          linked = SiteCell.keep(16, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), SymbolHover.class, "range;name;kind;declaration;storageDuration;linkage;definition;header;docKey;constantValue"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(16, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodHandle recordBootstrap () {
      SiteCell linked = SiteCell.cells.get(17);
      if (linked == null) {
        try {
          linked = SiteCell.keep(17, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = SiteCell.keep(17, null, SiteCell.failure(error));
        } catch (LinkageError error) {
          linked = SiteCell.keep(17, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType () {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType () {
      Class<?>[] parameters = { SymbolHover.class };
      return MethodType.methodType(String.class, parameters);
    }

    private static int hashCodeSite (SymbolHover self) {
      SiteCell linked = SiteCell.cells.get(18);
      if (linked == null) {
        try {
          linked = SiteCell.keep(18, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), SymbolHover.class, "range;name;kind;declaration;storageDuration;linkage;definition;header;docKey;constantValue"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(18, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType hashCodeType () {
      Class<?>[] parameters = { SymbolHover.class };
      return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsSite (SymbolHover self, Object other) {
      SiteCell linked = SiteCell.cells.get(19);
      if (linked == null) {
        try {
          linked = SiteCell.keep(19, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), SymbolHover.class, "range;name;kind;declaration;storageDuration;linkage;definition;header;docKey;constantValue"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(19, null, error);
        }
      }
      try {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType equalsType () {
      Class<?>[] parameters = { SymbolHover.class, Object.class };
      return MethodType.methodType(boolean.class, parameters);
    }
  }

  /**
   * A struct or union field at a reference site.
   */
  @RecordInfo({
      "range", "name", "declaration", "record",
      "byteOffset", "definition" })
  final class MemberHover implements Hover {
    private final Range range;
    private final String name;
    private final String declaration;
    private final String record;
    private final long byteOffset;
    private final @Nullable Location definition;

    public MemberHover (Range range, String name, String declaration, String record, long byteOffset, @Nullable Location definition) {
      this.range = range;
      this.name = name;
      this.declaration = declaration;
      this.record = record;
      this.byteOffset = byteOffset;
      this.definition = definition;
    }

    @Override
    public SymbolKind kind () {
      return SymbolKind.MEMBER;
    }

    @Override
    public final String toString () {
      return toStringSite(this);
    }

    @Override
    public final int hashCode () {
      return hashCodeSite(this);
    }

    @Override
    public final boolean equals (Object o) {
      return equalsSite(this, o);
    }

    @Override
    public Range range () {
      return range;
    }

    @Override
    public String name () {
      return name;
    }

    public String declaration () {
      return declaration;
    }

    public String record () {
      return record;
    }

    public long byteOffset () {
      return byteOffset;
    }

    public @Nullable Location definition () {
      return definition;
    }

    private static String toStringSite (MemberHover self) {
      SiteCell linked = SiteCell.cells.get(12);
      if (linked == null) {
        try {
          linked = SiteCell.keep(12, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), MemberHover.class, "range;name;declaration;record;byteOffset;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(12, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodHandle recordBootstrap () {
      SiteCell linked = SiteCell.cells.get(13);
      if (linked == null) {
        try {
          linked = SiteCell.keep(13, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = SiteCell.keep(13, null, SiteCell.failure(error));
        } catch (LinkageError error) {
          linked = SiteCell.keep(13, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType () {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType () {
      Class<?>[] parameters = { MemberHover.class };
      return MethodType.methodType(String.class, parameters);
    }

    private static int hashCodeSite (MemberHover self) {
      SiteCell linked = SiteCell.cells.get(14);
      if (linked == null) {
        try {
          linked = SiteCell.keep(14, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), MemberHover.class, "range;name;declaration;record;byteOffset;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(14, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType hashCodeType () {
      Class<?>[] parameters = { MemberHover.class };
      return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsSite (MemberHover self, Object other) {
      SiteCell linked = SiteCell.cells.get(15);
      if (linked == null) {
        try {
          linked = SiteCell.keep(15, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), MemberHover.class, "range;name;declaration;record;byteOffset;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(15, null, error);
        }
      }
      try {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType equalsType () {
      Class<?>[] parameters = { MemberHover.class, Object.class };
      return MethodType.methodType(boolean.class, parameters);
    }
  }

  /**
   * A macro at a reference site.
   */
  @RecordInfo({
      "range", "name", "functionLike", "parameters",
      "expansion", "definition" })
  final class MacroHover implements Hover {
    private final Range range;
    private final String name;
    private final boolean functionLike;
    private final List<String> parameters;
    private final String expansion;
    private final @Nullable Location definition;

    public MacroHover (Range range, String name, boolean functionLike, List<String> parameters, String expansion, @Nullable Location definition) {
      parameters = RuntimeCompat.listCopyOf(parameters);
      this.range = range;
      this.name = name;
      this.functionLike = functionLike;
      this.parameters = parameters;
      this.expansion = expansion;
      this.definition = definition;
    }

    @Override
    public SymbolKind kind () {
      return SymbolKind.MACRO;
    }

    /**
     * The reconstructed {@code #define} line.
     */
    public String defineLine () {
      String head = functionLike ? headSite(name, String.join(", ", parameters)) : name;
      return expansion.isEmpty () ? bareDefineSite(head) : fullDefineSite(head, expansion);
    }

    @Override
    public final String toString () {
      return toStringSite(this);
    }

    @Override
    public final int hashCode () {
      return hashCodeSite(this);
    }

    @Override
    public final boolean equals (Object o) {
      return equalsSite(this, o);
    }

    @Override
    public Range range () {
      return range;
    }

    @Override
    public String name () {
      return name;
    }

    public boolean functionLike () {
      return functionLike;
    }

    public List<String> parameters () {
      return parameters;
    }

    public String expansion () {
      return expansion;
    }

    public @Nullable Location definition () {
      return definition;
    }

    private static String headSite (String first, String second) {
      SiteCell linked = SiteCell.cells.get(4);
      if (linked == null) {
        try {
          linked = SiteCell.keep(4, SiteCell.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", pairType(), "\u0001(\u0001)"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(4, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodHandle concatBootstrap () {
      SiteCell linked = SiteCell.cells.get(5);
      if (linked == null) {
        try {
          linked = SiteCell.keep(5, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = SiteCell.keep(5, null, SiteCell.failure(error));
        } catch (LinkageError error) {
          linked = SiteCell.keep(5, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType () {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class };
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType pairType () {
      Class<?>[] parameters = { String.class, String.class };
      return MethodType.methodType(String.class, parameters);
    }

    private static String bareDefineSite (String head) {
      SiteCell linked = SiteCell.cells.get(6);
      if (linked == null) {
        try {
          linked = SiteCell.keep(6, SiteCell.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", singleType(), "#define \u0001"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(6, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(head);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType singleType () {
      Class<?>[] parameters = { String.class };
      return MethodType.methodType(String.class, parameters);
    }

    private static String fullDefineSite (String head, String expansion) {
      SiteCell linked = SiteCell.cells.get(7);
      if (linked == null) {
        try {
          linked = SiteCell.keep(7, SiteCell.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", pairType(), "#define \u0001 \u0001"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(7, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(head, expansion);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static String toStringSite (MacroHover self) {
      SiteCell linked = SiteCell.cells.get(8);
      if (linked == null) {
        try {
          linked = SiteCell.keep(8, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), MacroHover.class, "range;name;functionLike;parameters;expansion;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(8, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodHandle recordBootstrap () {
      SiteCell linked = SiteCell.cells.get(9);
      if (linked == null) {
        try {
          linked = SiteCell.keep(9, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = SiteCell.keep(9, null, SiteCell.failure(error));
        } catch (LinkageError error) {
          linked = SiteCell.keep(9, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType () {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType () {
      Class<?>[] parameters = { MacroHover.class };
      return MethodType.methodType(String.class, parameters);
    }

    private static int hashCodeSite (MacroHover self) {
      SiteCell linked = SiteCell.cells.get(10);
      if (linked == null) {
        try {
          linked = SiteCell.keep(10, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), MacroHover.class, "range;name;functionLike;parameters;expansion;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(10, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType hashCodeType () {
      Class<?>[] parameters = { MacroHover.class };
      return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsSite (MacroHover self, Object other) {
      SiteCell linked = SiteCell.cells.get(11);
      if (linked == null) {
        try {
          linked = SiteCell.keep(11, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), MacroHover.class, "range;name;functionLike;parameters;expansion;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(11, null, error);
        }
      }
      try {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType equalsType () {
      Class<?>[] parameters = { MacroHover.class, Object.class };
      return MethodType.methodType(boolean.class, parameters);
    }
  }

  /**
   * A tag at a reference site, with its layout and member names.
   */
  @RecordInfo({
      "range", "name", "kind", "complete",
      "size", "alignment", "memberNames", "definition" })
  final class TagHover implements Hover {
    private final Range range;
    private final String name;
    private final SymbolKind kind;
    private final boolean complete;
    private final long size;
    private final int alignment;
    private final List<String> memberNames;
    private final @Nullable Location definition;

    public TagHover (Range range, String name, SymbolKind kind, boolean complete, long size, int alignment, List<String> memberNames, @Nullable Location definition) {
      memberNames = RuntimeCompat.listCopyOf(memberNames);
      this.range = range;
      this.name = name;
      this.kind = kind;
      this.complete = complete;
      this.size = size;
      this.alignment = alignment;
      this.memberNames = memberNames;
      this.definition = definition;
    }

    @Override
    public final String toString () {
      return toStringSite(this);
    }

    @Override
    public final int hashCode () {
      return hashCodeSite(this);
    }

    @Override
    public final boolean equals (Object o) {
      return equalsSite(this, o);
    }

    @Override
    public Range range () {
      return range;
    }

    @Override
    public String name () {
      return name;
    }

    @Override
    public SymbolKind kind () {
      return kind;
    }

    public boolean complete () {
      return complete;
    }

    public long size () {
      return size;
    }

    public int alignment () {
      return alignment;
    }

    public List<String> memberNames () {
      return memberNames;
    }

    public @Nullable Location definition () {
      return definition;
    }

    private static String toStringSite (TagHover self) {
      SiteCell linked = SiteCell.cells.get(0);
      if (linked == null) {
        try {
          linked = SiteCell.keep(0, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), TagHover.class, "range;name;kind;complete;size;alignment;memberNames;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(0, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodHandle recordBootstrap () {
      SiteCell linked = SiteCell.cells.get(1);
      if (linked == null) {
        try {
          linked = SiteCell.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = SiteCell.keep(1, null, SiteCell.failure(error));
        } catch (LinkageError error) {
          linked = SiteCell.keep(1, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType () {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType () {
      Class<?>[] parameters = { TagHover.class };
      return MethodType.methodType(String.class, parameters);
    }

    private static int hashCodeSite (TagHover self) {
      SiteCell linked = SiteCell.cells.get(2);
      if (linked == null) {
        try {
          linked = SiteCell.keep(2, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), TagHover.class, "range;name;kind;complete;size;alignment;memberNames;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(2, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType hashCodeType () {
      Class<?>[] parameters = { TagHover.class };
      return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsSite (TagHover self, Object other) {
      SiteCell linked = SiteCell.cells.get(3);
      if (linked == null) {
        try {
          linked = SiteCell.keep(3, SiteCell.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), TagHover.class, "range;name;kind;complete;size;alignment;memberNames;definition"), null);
        } catch (LinkageError error) {
          linked = SiteCell.keep(3, null, error);
        }
      }
      try {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
      } catch (Throwable thrown) {
        throw SiteCell.pass(thrown);
      }
    }

    private static MethodType equalsType () {
      Class<?>[] parameters = { TagHover.class, Object.class };
      return MethodType.methodType(boolean.class, parameters);
    }
  }

  /**
   * Lazily linked call sites and bootstrap handles, one cell each; a failed link is kept and rethrown on every use.
   */
  final class SiteCell {
    static final AtomicReferenceArray<SiteCell> cells = new AtomicReferenceArray<>(20);
    final Object value;
    final LinkageError error;

    SiteCell (Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static SiteCell keep (int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new SiteCell(value, error));
      return cells.get(cell);
    }

    Object get () {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site (MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant (MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure (ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    static <T extends Throwable> RuntimeException pass (Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
