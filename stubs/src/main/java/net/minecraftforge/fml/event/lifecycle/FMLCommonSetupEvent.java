// Stand-in for the Forge host (1.16.5): the setup both sides run after the registries are filled.
package net.minecraftforge.fml.event.lifecycle;

/** Common setup. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
