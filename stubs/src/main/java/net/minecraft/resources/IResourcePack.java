// Stand-in for the Minecraft host (1.16.5): a resource pack (inert here).
package net.minecraft.resources;

/** A pack of resources. */
public interface IResourcePack extends AutoCloseable {
    /** The pack's name. */
    String func_195762_a();

    @Override
    void close();
}
