/*
 * Describes an automaton kind loaded from a pack, with its function and visual-state lists copied
 * into unmodifiable lists at construction. model builds a new runtime AutomatonModel from only the
 * id and hardware on each call. displayKeyOf gives the naming rule the display key follows.
 */
package telretra.content.model;

import java.util.List;

import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.i18n.MessageKey;

/**
 * A kind of automaton a pack defines: its display name, hardware, inventory size, the API
 * functions its role adds, and the visual states it can show.
 *
 * @param display must be {@link #displayKeyOf(ContentId)} of the id
 * @param functions exactly the role functions the profile converter knows for this model
 */
public record AutomatonDefinition(
        int schemaVersion,
        ContentId id,
        MessageKey display,
        AutomatonModel.Hardware hardware,
        int inventorySlots,
        List<String> functions,
        List<String> visualStates
) {
    public AutomatonDefinition {
        functions = List.copyOf(functions);
        visualStates = List.copyOf(visualStates);
    }

    /** The display-name key of a model: its entity name, {@code entity.<namespace>.<path>}. */
    public static String displayKeyOf(ContentId id) {
        // For the id telretra:miner this gives entity.telretra.miner.
        return "entity." + id.namespace() + "." + id.path();
    }

    /** The runtime model this definition describes. */
    public AutomatonModel model() {
        return new AutomatonModel(id, hardware);
    }
}
