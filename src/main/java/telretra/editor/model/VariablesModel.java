package telretra.editor.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.common.debug.BlackBoxData;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.vm.debug.PointerTarget;

/**
 * Traduction d’une {@link BlackBoxData.Frame} en liste de variables
 * affichables : la portée du cadre d’abord, les globales ensuite, chaque
 * valeur étant formatée via {@link telretra.common.debug.TypeSpelling} d’après la
 * graphie de son type. Les textes passent par {@link EditorNarration.Text}.
 */
@RecordInfo("rows")
public final class VariablesModel {

  /** Clé : titre de la rubrique des variables. */
  public static final String TITLE_KEY = "ui.telretra.debug.variables.title";

  /** Clé : libellé de séparation des variables globales. */
  public static final String GLOBALS_KEY = "ui.telretra.debug.variables.globals";

  /** Clé : mention d’une variable jamais affectée. */
  public static final String UNINITIALISED_KEY = "ui.telretra.debug.variables.uninitialised";

  /** Préfixe des clés de la cible mémoire d’un pointeur (suivi du genre). */
  public static final String TARGET_PREFIX = "ui.telretra.debug.variables.target.";

  /** Clé : gabarit d’une variable (nom, type, valeur, cible). */
  public static final String ROW_KEY = "ui.telretra.debug.variables.row";

  private final List<Row> rows;

  /**
   * Modèle construit depuis ses lignes (copie défensive).
   *
   * @param rows lignes affichables (non null)
   */
  public VariablesModel(final List<Row> rows) {
    this.rows = RuntimeCompat.listCopyOf(rows);
  }

  /**
   * Clé de la cible mémoire d’après son genre.
   *
   * @param kind genre de la cible (autre que {@link PointerTarget.Kind#NONE})
   * @return clé textuelle associée
   */
  public static String targetKey(final PointerTarget.Kind kind) {
    return linkTargetKey(kind.name().toLowerCase(Locale.ROOT));
  }

  /**
   * Assemble le modèle : portée du cadre puis globales.
   *
   * @param frame portée active (non null)
   * @param globals variables globales (non null)
   * @return modèle construit
   */
  public static VariablesModel of(final BlackBoxData.Frame frame,
      final List<BlackBoxData.Variable> globals) {
    final List<Row> out = new ArrayList<>();
    for (final BlackBoxData.Variable local : frame.locals()) {
      out.add(row(local, false));
    }
    for (final BlackBoxData.Variable global : globals) {
      out.add(row(global, true));
    }
    return new VariablesModel(out);
  }

  /**
   * Variables du cadre actif d’une boîte noire, déléguant à
   * {@link CallStackModel#of(BlackBoxData)}.
   *
   * @param box boîte noire (non null)
   * @return modèle des variables du cadre actif
   */
  public static VariablesModel of(final BlackBoxData box) {
    return CallStackModel.of(box).variables();
  }

  /**
   * Construit une ligne depuis une variable capturée.
   *
   * @param variable variable capturée (non null)
   * @param global vrai si la variable est globale
   * @return ligne affichable
   */
  private static Row row(final BlackBoxData.Variable variable, final boolean global) {
    final String value =
        telretra.common.debug.TypeSpelling.parse(variable.typeSpelling())
        .format(variable.toArray(), variable.truncated());
    return new Row(variable.name(), variable.typeSpelling(), value,
        variable.uninitialised(), global, variable.target());
  }

  /** @return lignes affichables */
  public List<Row> rows() {
    return this.rows;
  }

  /** @return équivalent de {@code toString} délégué au bootstrap de {@link RuntimeCompat}. */
  @Override
  public final String toString() {
    return VariablesModel.linkToString(this);
  }

  /** @return équivalent de {@code hashCode} délégué au bootstrap de {@link RuntimeCompat}. */
  @Override
  public final int hashCode() {
    return VariablesModel.linkHashCode(this);
  }

  /** @return équivalent de {@code equals} délégué au bootstrap de {@link RuntimeCompat}. */
  @Override
  public final boolean equals(final Object obj) {
    return VariablesModel.linkEquals(this, obj);
  }

  /**
   * Ligne affichable : nom, type décrit, valeur lisible, drapeau
   * « non initialisée », provenance (locale/globale) et cible mémoire d’un
   * pointeur.
   */
  @RecordInfo({"name", "typeSpelling", "value", "uninitialised", "global", "target"})
  public static final class Row {

    private final String name;
    private final String typeSpelling;
    private final String value;
    private final boolean uninitialised;
    private final boolean global;
    private final PointerTarget target;

    /**
     * Ligne construite par ses composantes.
     *
     * @param name nom littéral
     * @param typeSpelling graphie de type de la variable
     * @param value valeur lisible
     * @param uninitialised vrai si la variable n’a jamais été affectée
     * @param global vrai si la variable est globale
     * @param target cible mémoire d’un pointeur (sinon de genre
     *               {@link PointerTarget.Kind#NONE})
     */
    public Row(final String name, final String typeSpelling, final String value,
        final boolean uninitialised, final boolean global, final PointerTarget target) {
      this.name = name;
      this.typeSpelling = typeSpelling;
      this.value = value;
      this.uninitialised = uninitialised;
      this.global = global;
      this.target = target;
    }

    /** @return clé de la cible mémoire, ou chaîne vide sans pointeur */
    public String targetKey() {
      return this.target.kind() == PointerTarget.Kind.NONE
          ? ""
          : VariablesModel.targetKey(this.target.kind());
    }

    /** @return arguments de la cible : nom, fonction, index, décalage */
    public List<String> targetArguments() {
      return RuntimeCompat.listOf(this.target.name(), this.target.function(),
          Integer.toString(this.target.index()),
          Integer.toString(this.target.offset()));
    }

    /**
     * Gabarit localisé (nom, type, valeur, cible).
     *
     * @param text source des libellés localisés
     * @param <T> type du texte de sortie
     * @return ligne localisée
     */
    public <T> T narration(final EditorNarration.Text<T> text) {
      final Object shown = this.uninitialised ? text.of(UNINITIALISED_KEY) : this.value;
      final Object pointee = this.targetKey().isEmpty()
          ? ""
          : text.of(this.targetKey(), this.targetArguments().toArray());
      return text.of(ROW_KEY, this.name, this.typeSpelling, shown, pointee);
    }

    /** @return équivalent de {@code toString} délégué au bootstrap de {@link RuntimeCompat}. */
    @Override
    public final String toString() {
      return VariablesModel.Row.linkRowToString(this);
    }

    /** @return équivalent de {@code hashCode} délégué au bootstrap de {@link RuntimeCompat}. */
    @Override
    public final int hashCode() {
      return VariablesModel.Row.linkRowHashCode(this);
    }

    /** @return équivalent de {@code equals} délégué au bootstrap de {@link RuntimeCompat}. */
    @Override
    public final boolean equals(final Object obj) {
      return VariablesModel.Row.linkRowEquals(this, obj);
    }

    /** @return nom littéral de la variable */
    public String name() {
      return this.name;
    }

    /** @return graphie de type de la variable */
    public String typeSpelling() {
      return this.typeSpelling;
    }

    /** @return valeur lisible formatée par la forme de type reconnue */
    public String value() {
      return this.value;
    }

    /** @return vrai si la variable n’a jamais été affectée */
    public boolean uninitialised() {
      return this.uninitialised;
    }

    /** @return vrai si la variable est globale (sinon locale) */
    public boolean global() {
      return this.global;
    }

    /** @return cible mémoire d’un pointeur (genre {@link PointerTarget.Kind#NONE} sans pointeur) */
    public PointerTarget target() {
      return this.target;
    }

    private static String linkRowToString(final Row receiver) {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(6, Linkage.site(VariablesModel.Row.rowRecordBootstrap(),
              MethodHandles.lookup(), "toString", rowToStringSiteType(), Row.class,
              "name;typeSpelling;value;uninitialised;global;target"), null);
        } catch (LinkageError thrown) {
          linkage = Linkage.keep(6, null, thrown);
        }
      }
      try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static java.lang.invoke.MethodHandle rowRecordBootstrap() {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(7, MethodHandles.lookup().findStatic(RuntimeCompat.class,
              "recordBootstrap", rowRecordBootstrapType()), null);
        } catch (ReflectiveOperationException thrown) {
          linkage = Linkage.keep(7, null, Linkage.failure(thrown));
        } catch (LinkageError thrown) {
          linkage = Linkage.keep(7, null, thrown);
        }
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType rowRecordBootstrapType() {
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
          new Class<?>[] {MethodHandles.Lookup.class, String.class,
              java.lang.invoke.MethodType.class, Object[].class});
    }

    private static java.lang.invoke.MethodType rowToStringSiteType() {
      return java.lang.invoke.MethodType.methodType(String.class,
          new Class<?>[] {Row.class});
    }

    private static int linkRowHashCode(final Row receiver) {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(8, Linkage.site(VariablesModel.Row.rowRecordBootstrap(),
              MethodHandles.lookup(), "hashCode", rowHashCodeSiteType(), Row.class,
              "name;typeSpelling;value;uninitialised;global;target"), null);
        } catch (LinkageError thrown) {
          linkage = Linkage.keep(8, null, thrown);
        }
      }
      try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static java.lang.invoke.MethodType rowHashCodeSiteType() {
      return java.lang.invoke.MethodType.methodType(int.class, new Class<?>[] {Row.class});
    }

    private static boolean linkRowEquals(final Row receiver, final Object arg0) {
      Linkage linkage = Linkage.cells.get(9);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(9, Linkage.site(VariablesModel.Row.rowRecordBootstrap(),
              MethodHandles.lookup(), "equals", rowEqualsSiteType(), Row.class,
              "name;typeSpelling;value;uninitialised;global;target"), null);
        } catch (LinkageError thrown) {
          linkage = Linkage.keep(9, null, thrown);
        }
      }
      try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static java.lang.invoke.MethodType rowEqualsSiteType() {
      return java.lang.invoke.MethodType.methodType(boolean.class,
          new Class<?>[] {Row.class, Object.class});
    }
  }

  private static java.lang.invoke.MethodHandle recordBootstrap() {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(RuntimeCompat.class,
            "recordBootstrap", recordBootstrapType()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage.keep(3, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(3, null, thrown);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType recordBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class,
            java.lang.invoke.MethodType.class, Object[].class});
  }

  private static java.lang.invoke.MethodType toStringSiteType() {
    return java.lang.invoke.MethodType.methodType(String.class,
        new Class<?>[] {VariablesModel.class});
  }

  private static String linkToString(final VariablesModel receiver) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(),
            "toString", toStringSiteType(), VariablesModel.class, "rows"), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(2, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType hashCodeSiteType() {
    return java.lang.invoke.MethodType.methodType(int.class,
        new Class<?>[] {VariablesModel.class});
  }

  private static int linkHashCode(final VariablesModel receiver) {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, Linkage.site(recordBootstrap(), MethodHandles.lookup(),
            "hashCode", hashCodeSiteType(), VariablesModel.class, "rows"), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(4, null, thrown);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType equalsSiteType() {
    return java.lang.invoke.MethodType.methodType(boolean.class,
        new Class<?>[] {VariablesModel.class, Object.class});
  }

  private static boolean linkEquals(final VariablesModel receiver, final Object arg0) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(),
            "equals", equalsSiteType(), VariablesModel.class, "rows"), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(5, null, thrown);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType concatSiteType() {
    return java.lang.invoke.MethodType.methodType(String.class,
        new Class<?>[] {String.class});
  }

  private static String linkTargetKey(final String arg0) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(),
            "makeConcatWithConstants", concatSiteType(),
            "ui.telretra.debug.variables.target.\u0001"), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(0, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle concatBootstrap() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class,
            "makeConcatWithConstants", concatBootstrapType()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage.keep(1, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(1, null, thrown);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType concatBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class,
            java.lang.invoke.MethodType.class, String.class, Object[].class});
  }

  private static final class Linkage {

    private static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(10);

    private final Object value;
    private final LinkageError error;

    private Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    private static Linkage keep(final int cell, final Object value,
        final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    private Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    private static Object site(final java.lang.invoke.MethodHandle bootstrap,
        final Object... arguments) {
      try {
        final Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type()
            .equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    private static Object constant(final java.lang.invoke.MethodHandle bootstrap,
        final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        final Object value = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    private static LinkageError failure(final ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      final LinkageError error;
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      } else if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      } else if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      } else {
        error = new IncompatibleClassChangeError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(final Throwable thrown)
        throws T {
      throw (T) thrown;
    }
  }
}
