/*
 * Models a C function type as an immutable value: a return type, an ordered parameter list and a
 * variadic flag. The constructor rejects array and function return types and stores the parameter
 * list returned by RuntimeCompat.listCopyOf, while `of` wraps bare types as unnamed, non-variadic
 * parameters. Compatibility needs equal variadic flags and arity, a compatible return type and
 * pairwise compatible parameter types with qualifiers stripped. Equality and hashing compare all
 * three fields exactly, parameter names included.
 */
package telretra.lang.types;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/// A function type. Function types are always unqualified and never complete, and parameter
/// qualifiers are ignored when checking compatibility.
@RecordInfo({"returnType", "parameters", "isVariadic"})
public final class FunctionType implements CType {
    private final CType returnType;
    private final List<Parameter> parameters;
    private final boolean isVariadic;

    /// Creates a new function type, rejecting array and function return types
    public FunctionType(CType returnType, List<Parameter> parameters, boolean isVariadic) {
        if (returnType.isArray() || returnType.isFunction())
            throw new IllegalArgumentException("Functions cannot return " + returnType);
        // Reassigns the argument so the field below receives the listCopyOf result rather than the
        // caller's list.
        parameters = RuntimeCompat.listCopyOf(parameters);
        this.returnType = returnType;
        this.parameters = parameters;
        this.isVariadic = isVariadic;
    }

    /// Creates a non-variadic function type with no parameter names
    public static FunctionType of(CType returnType, List<CType> parameterTypes) {
        return new FunctionType(
                returnType,
                RuntimeCompat.streamToList(parameterTypes.stream().map(Parameter::of)),
                false
        );
    }

    /// Functions are always nominally unqualified
    @Override
    public Qualifiers qualifiers() {
        return Qualifiers.NONE;
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        // Qualifiers are fixed at NONE, so any requested qualifiers are dropped and the same
        // instance comes back.
        return this;
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // Variadic flag and parameter count are checked before any type. For example, (int, ...)
        // against (int) fails here without comparing int to int.
        if (other instanceof FunctionType f && f.isVariadic == isVariadic && f.parameters.size() == parameters.size()) {
            // The return type is compared with its qualifiers kept. Only the parameters are
            // stripped below.
            if (!f.returnType.isCompatibleWith(returnType)) return false;
            for (int i = 0; i < parameters.size(); i++) {
                // Both sides are unqualified, so a const int parameter matches an int parameter.
                // Parameter names play no part here.
                var mine = parameters.get(i).type().unqualified();
                var theirs = f.parameters.get(i).type().unqualified();
                if (!mine.isCompatibleWith(theirs)) return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return spelling();
    }

    @Override
    public final int hashCode() {
        int result = 0;
        result = result * 31 + Objects.hashCode(returnType);
        // The parameter list hash covers each name as well as each type, matching equals.
        result = result * 31 + Objects.hashCode(parameters);
        result = result * 31 + Boolean.hashCode(isVariadic);
        return result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Stricter than isCompatibleWith: parameter names and qualifiers must match exactly. So
        // (const int x) and (int y) are compatible but not equal.
        return o instanceof FunctionType f
                && Objects.equals(returnType, f.returnType)
                && Objects.equals(parameters, f.parameters)
                && isVariadic == f.isVariadic;
    }

    public CType returnType() {
        return returnType;
    }

    public List<Parameter> parameters() {
        return parameters;
    }

    public boolean isVariadic() {
        return isVariadic;
    }

    /// Contains a function parameter, nominally meaning a value with a type
    @RecordInfo({"type", "name"})
    public static final class Parameter {
        private final CType type;
        // Null for parameters built through Parameter.of. In equals a null name matches only
        // another null name.
        private final @Nullable String name;

        /// Creates a parameter with an optional name
        public Parameter(CType type, @Nullable String name) {
            this.type = type;
            this.name = name;
        }

        /// Creates an unnamed parameter
        public static Parameter of(CType type) {
            return new Parameter(type, null);
        }

        @Override
        public final String toString() {
            // Prints a null name as "null", for example Parameter[type=int, name=null].
            return "Parameter[type=" + type + ", name=" + name + "]";
        }

        @Override
        public final int hashCode() {
            int result = 0;
            result = result * 31 + Objects.hashCode(type);
            result = result * 31 + Objects.hashCode(name);
            return result;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            return o instanceof Parameter p
                    && Objects.equals(type, p.type)
                    && Objects.equals(name, p.name);
        }

        public CType type() {
            return type;
        }

        public @Nullable String name() {
            return name;
        }
    }
}
