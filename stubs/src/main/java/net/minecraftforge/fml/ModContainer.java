// Stand-in for the Forge host (1.16.5): a loaded mod.
package net.minecraftforge.fml;

/** A loaded mod: its id and its constructed main object. */
public class ModContainer {
    private final String modId;
    private Object mod;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /** The constructed main object; null while it is being constructed. */
    public Object getMod() {
        return mod;
    }

    void setMod(Object mod) {
        this.mod = mod;
    }
}
