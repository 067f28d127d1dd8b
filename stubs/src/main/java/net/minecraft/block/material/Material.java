// Stand-in for the host game (Minecraft 1.16.5): what a block is made of, written from the mod's calls alone.
package net.minecraft.block.material;

/**
 * Only replaceability is kept in this stub; the game's material also says liquid, solid and
 * flammable.
 */
public final class Material {
    /** Solid metal. */
    public static final Material field_151573_f = new Material(false);

    private final boolean replaceable;

    /** A material; replaceable ones give way when something is placed into them. */
    public Material(boolean replaceable) {
        this.replaceable = replaceable;
    }

    public boolean func_76222_j() {
        return replaceable;
    }
}
