package telretra.editor.codex;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.editor.model.EditorModel;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.LibraryIndex;
import telretra.lang.profile.LanguageProfile;

/**
 * The session's unlocked language API, plus how much more is out of reach.
 *
 * @param unlocked every function the active profile allows, in library order
 * @param lockedCount how many library functions the profile does not allow yet
 */
@RecordInfo({"unlocked", "lockedCount"})
public record ApiTabModel(List<Entry> unlocked, int lockedCount) {

    /** Keeps a private copy of `unlocked`. */
    public ApiTabModel {
        unlocked = RuntimeCompat.listCopyOf(unlocked);
    }

    /** One unlocked function: its name, signature, doc key, and the call snippet to paste in. */
    @RecordInfo({"name", "signature", "docKey", "snippet"})
    public record Entry(String name, String signature, String docKey, String snippet) {}

    /**
     * The API tab for {@code index} under {@code profile} — the profile-allowed functions
     * in the library's own order, plus the count of the rest.
     */
    public static ApiTabModel of(LanguageProfile profile, LibraryIndex index) {
        // Entries keep the order of index.functions().
        List<Entry> unlocked = new ArrayList<>();
        int locked = 0;
        for (LibraryFunction function : index.functions()) {
            // Each function is counted exactly once, so the unlocked size plus lockedCount equals
            // the number of library functions.
            if (profile.allowsFunction(function.name())) {
                // The pasted snippet is built from the function's name and signature.
                unlocked.add(new Entry(function.name(), function.signature(), function.docKey(),
                        EditorModel.callSnippet(function.name(), function.signature(), true)));
            } else {
                locked++;
            }
        }
        return new ApiTabModel(unlocked, locked);
    }
}
