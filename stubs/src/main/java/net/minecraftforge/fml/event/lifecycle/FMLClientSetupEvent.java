// Stand-in for the Forge host (1.16.5): the client's setup, after common setup.
package net.minecraftforge.fml.event.lifecycle;

/** Client setup. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
