// Stand-in for the Minecraft host (1.16.5): the packs on offer (inert here: nothing is loaded from them).
package net.minecraft.resources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The pack finders and the packs they offer, by id. */
public class ResourcePackList {
    private final List<IPackFinder> finders = new ArrayList<>();

    /** Adds a finder. */
    public void addPackFinder(IPackFinder finder) {
        finders.add(finder);
    }

    /** Asks every finder for its packs. */
    public Map<String, ResourcePackInfo> findPacks() {
        Map<String, ResourcePackInfo> packs = new LinkedHashMap<>();
        for (IPackFinder finder : finders) {
            finder.findPacks(info -> packs.put(info.id(), info), ResourcePackInfo::new);
        }
        return packs;
    }
}
