package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.CType;

/** A resolved declaration or definition symbol. */
public sealed interface Symbol
    permits VariableSymbol, FunctionSymbol, TypedefSymbol, EnumConstantSymbol, LabelSymbol {
  /** @return declaration index */
  int declarationIndex();

  /** @return symbol name */
  String name();

  /** @return source span */
  Span span();

  /** @return symbol type */
  CType type();
}
