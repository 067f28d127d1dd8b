// Stand-in for the Forge host (1.16.5): the side the loader runs on, set by whoever plays the loader.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The loader's environment. */
public final class FMLEnvironment {
    /** The physical side; the loader sets it before constructing mods. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
