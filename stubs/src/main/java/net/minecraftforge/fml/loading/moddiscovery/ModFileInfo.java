// Stand-in for the Forge host (1.16.5): what the loader knows of a mod file.
package net.minecraftforge.fml.loading.moddiscovery;

/** A mod file's description. */
public class ModFileInfo {
    private final ModFile file;

    public ModFileInfo(ModFile file) {
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }
}
