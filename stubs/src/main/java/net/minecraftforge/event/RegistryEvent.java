// Stand-in for the Forge host (1.16.5): the registry events, one per registry.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

/** An event about one registry. */
public class RegistryEvent<T extends IForgeRegistryEntry<T>> extends GenericEvent<T> {
    public RegistryEvent(Class<T> type) {
        super(type);
    }

    /** Time to register the entries of one registry. */
    public static class Register<T extends IForgeRegistryEntry<T>> extends RegistryEvent<T> {
        private final IForgeRegistry<T> registry;

        public Register(IForgeRegistry<T> registry) {
            super(registry.getRegistrySuperType());
            this.registry = registry;
        }

        public IForgeRegistry<T> getRegistry() {
            return registry;
        }
    }
}
