// Stand-in for the Minecraft host (1.16.5): the game's version constants.
package net.minecraft.util;

/** The game version. */
public final class SharedConstants {
    /**
     * The values are fixed here, where the game loads its version from a resource bundled with it.
     */
    private static final GameVersion VERSION = new GameVersion("1.16.5", 2586);

    private SharedConstants() {
    }

    /** The running game's version. */
    public static GameVersion func_215069_a() {
        return VERSION;
    }

    /** A game version: its name and the data version its saves carry. */
    public static final class GameVersion {
        private final String name;
        private final int worldVersion;

        GameVersion(String name, int worldVersion) {
            this.name = name;
            this.worldVersion = worldVersion;
        }

        public String getName() {
            return name;
        }

        public int getWorldVersion() {
            return worldVersion;
        }
    }
}
