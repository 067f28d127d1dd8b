/*
 * Looks up a target id and returns the block pattern that a region_matches objective checks
 * against.
 */
package telretra.content.objective;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import telretra.content.ContentId;
import telretra.content.model.Target;
import telretra.content.world.BlockPattern;

/** Finds the block pattern a {@code region_matches} objective names. */
@FunctionalInterface
public interface TargetResolver {

    /** The pattern of a target, or empty when no target has that id. */
    Optional<BlockPattern> resolve(ContentId target);

    /** Resolves against a pack's targets; each pattern is built once, here. */
    static TargetResolver fromPack(Map<ContentId, Target> targets) {
        // The patterns are copied out once. Later changes to the targets map are not seen by the
        // resolver this returns.
        Map<ContentId, BlockPattern> patterns = new TreeMap<>();
        targets.forEach((id, target) -> patterns.put(id, target.pattern()));
        // A missing id gives null from the map, which becomes an empty Optional.
        return target -> Optional.ofNullable(patterns.get(target));
    }
}
