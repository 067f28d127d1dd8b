// Stand-in for the game's client (Minecraft 1.16.5): the local player as the client sees it.
package net.minecraft.client.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.util.ClientRecipeBook;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.ITextComponent;

/** The local player: its recipe book and the status messages shown to it. */
public class ClientPlayerEntity extends PlayerEntity {
    /** A message shown to the player, in the action bar or in chat. */
    public record Status(ITextComponent message, boolean actionBar) {
    }

    private final ClientRecipeBook recipeBook = new ClientRecipeBook();
    private final List<Status> statuses = new ArrayList<>();

    public ClientPlayerEntity(ClientWorld level, GameProfile profile) {
        super(level, profile);
    }

    /** Shows {@code message} in the action bar, or in chat when {@code actionBar} is false. */
    public void func_146105_b(ITextComponent message, boolean actionBar) {
        // Only recorded, not shown in the action bar or chat.
        statuses.add(new Status(message, actionBar));
    }

    /** The status messages shown so far, oldest first; the caller may clear the list. */
    public List<Status> statuses() {
        return statuses;
    }

    /** The player's recipe book. */
    public ClientRecipeBook func_199507_B() {
        return recipeBook;
    }

    /**
     * These three are empty here, while the game's player sets up its synced data and loads and
     * saves its fields in them.
     */
    @Override
    protected void func_70088_a() {
    }

    @Override
    protected void func_70037_a(CompoundNBT tag) {
    }

    @Override
    protected void func_213281_b(CompoundNBT tag) {
    }
}
