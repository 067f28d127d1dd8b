/*
 * Describes the call the cursor sits in as signatures with their parameters. The constructor
 * checks that the active index selects one, so signature() can read it without a bounds test.
 */
package telretra.lang.edit;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The call the cursor is inside: its signatures, the one shown and the parameter being typed.
 *
 * @param signatures the signatures, never empty
 * @param activeSignature the index of the one shown
 * @param activeParameter the index of the parameter the cursor is at
 */
public record SignatureHelp(List<SignatureInformation> signatures, int activeSignature, int activeParameter) {

    public SignatureHelp {
        // Copies before the check, so the index is tested against the list the record keeps.
        signatures = List.copyOf(signatures);
        // This test also rejects an empty list, since every index fails it; activeParameter is not
        // checked against any parameter count.
        if (activeSignature < 0 || activeSignature >= signatures.size()) {
            throw new IllegalArgumentException("No signature " + activeSignature);
        }
    }

    /** The signature shown. */
    public SignatureInformation signature() {
        return signatures.get(activeSignature);
    }

    /**
     * One signature.
     *
     * @param label the whole signature as written, such as {@code int add(int a, int b)}
     * @param parameters its parameters, each spelled as it stands in the label
     * @param docKey the documentation key of a library function, or null
     */
    public record SignatureInformation(String label, List<ParameterInformation> parameters,
            @Nullable String docKey) {

        public SignatureInformation {
            // Kept as an unmodifiable copy, like the signature list.
            parameters = List.copyOf(parameters);
        }

        /** The documentation key, if the signature has one. */
        public Optional<String> documentation() {
            return Optional.ofNullable(docKey);
        }
    }

    /** One parameter, as it is spelled in the signature's label. */
    public record ParameterInformation(String label) {
    }
}
