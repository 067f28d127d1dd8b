package telretra.compat.base;

import net.minecraft.block.BlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.math.BlockPos;

import org.jspecify.annotations.Nullable;

import telretra.compat.data.Data;
import telretra.compat.data.DataIn;
import telretra.compat.loader.LoaderBlockEntity;

/**
 * Every data-bearing block-entity derives from this. It routes the vanilla load
 * and save surface through {@link telretra.compat.data.Data}, on top of
 * {@link telretra.compat.loader.LoaderBlockEntity}, and carries data into item stacks.
 */
public abstract class TelretraBlockEntity extends LoaderBlockEntity {
    /** Tag key marking the tag as written by {@code saveCarried}. */
    private static final String CARRIED = "telretra_carried";

    protected TelretraBlockEntity(TileEntityType<?> type, BlockPos pos, BlockState state) {
        super(type);
        // The parent constructor takes only the type, so the position is set directly here.
        this.field_174879_c = pos;
    }

    /** Load the saved data; carried data is read too when the type {@link #carries}
     * and the tag is marked as carried. */
    @Override
    public final void func_230337_a_(BlockState state, CompoundNBT tag) {
        // The base content is read first, then the instance's own fields from the same tag.
        super.func_230337_a_(state, tag);
        DataIn in = Data.in(tag);
        loadData(in);
        // func_189515_b writes no marker itself, so ordinary saves never go through loadCarried.
        // Only tags from saveToItem do.
        if (carries() && in.has(CARRIED)) {
            loadCarried(in);
        }
    }

    /** Save the instance's data on top of the base's own content. */
    @Override
    public final CompoundNBT func_189515_b(CompoundNBT tag) {
        super.func_189515_b(tag);
        saveData(Data.out(tag));
        return tag;
    }

    /**
     * Write this block entity into {@code stack}'s block-entity tag: the carried
     * data, marked as such, when {@link #carries}, else the block entity's full save.
     */
    public final void saveToItem(ItemStack stack) {
        CompoundNBT tag = carries()
                ? Data.toTag(out -> {
                    saveCarried(out);
                    // Written after saveCarried, so the marker is present even if saveCarried
                    // wrote the same key.
                    out.putByte(CARRIED, (byte) 1);
                })
                : func_189515_b(new CompoundNBT());
        stack.func_77983_a("BlockEntityTag", tag);
    }

    /** The update tag sent to the client: the full save when the type
     * {@link #syncsToClient}, the base's bare save otherwise. */
    @Override
    public final CompoundNBT func_189517_E_() {
        // Types that do not sync still send the parent's bare save. The client gets the base
        // content but none of saveData's fields.
        return syncsToClient()
                ? func_189515_b(new CompoundNBT())
                : super.func_189515_b(new CompoundNBT());
    }

    /** The block-update packet when the type {@link #syncsToClient}, or nothing
     * when it stays server-side. */
    @Override
    public final @Nullable SUpdateTileEntityPacket func_189518_D_() {
        return syncsToClient() ? syncPacket() : null;
    }
}
