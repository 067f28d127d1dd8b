// Stand-in for the Forge host (1.16.5): the game's folders, set by whoever plays the loader.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game folder and the config folder inside it. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Places every folder under {@code gameDir}. */
    public static void setup(Path gameDir) {
        for (FMLPaths folder : values()) {
            folder.path = gameDir.resolve(folder.relative).toAbsolutePath().normalize();
        }
    }

    /** The folder; before {@link #setup} it is relative to the working directory. */
    public Path get() {
        if (path == null) {
            setup(Path.of(""));
        }
        return path;
    }
}
