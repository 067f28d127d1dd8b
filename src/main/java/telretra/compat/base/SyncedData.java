package telretra.compat.base;

import net.minecraft.network.datasync.DataParameter;

/** Lets an entity register the fields its type synchronizes. */
public interface SyncedData {
    /** Register one synced field with its initial value. */
    <T> void define(DataParameter<T> accessor, T value);
}
