// Stand-in for the Minecraft host (1.16.5): the numeric tags' common base.
package net.minecraft.nbt;

/** A numeric tag, readable as any primitive number. */
public abstract class NumberNBT implements INBT {
    /** The boxed value. */
    public abstract Number number();

    public long longValue() { return number().longValue(); }
    public int intValue() { return number().intValue(); }
    public short shortValue() { return number().shortValue(); }
    public byte byteValue() { return number().byteValue(); }
    public double doubleValue() { return number().doubleValue(); }
    public float floatValue() { return number().floatValue(); }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((NumberNBT) other).number().equals(number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }

    @Override
    public String toString() {
        return number().toString();
    }
}
