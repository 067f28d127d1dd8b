// Stand-in for the host game (Minecraft 1.16.5): a player, written from the mod's calls alone.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.container.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.util.Hand;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

public abstract class PlayerEntity extends LivingEntity {
    static final EntityType<PlayerEntity> TYPE = EntityType.Builder.<PlayerEntity>func_220322_a((type, level) -> null, EntityClassification.MISC)
            .func_220321_a(0.6F, 1.8F).func_206830_a("player");

    private final GameProfile profile;
    public final PlayerInventory field_71071_by = new PlayerInventory(this);
    public final PlayerAbilities field_71075_bZ = new PlayerAbilities();
    /** The player's own inventory menu, open when nothing else is. */
    public final Container inventoryMenu;
    /** The open menu. */
    public Container field_71070_bA;
    private boolean sneaking;

    protected PlayerEntity(World level, GameProfile profile) {
        super(TYPE, level);
        this.profile = profile;
        func_184221_a(profile.getId());
        // An empty menu here, where the game's inventory menu holds armour and crafting slots.
        this.inventoryMenu = new Container(null, 0) {
            @Override
            public boolean func_75145_c(PlayerEntity player) {
                return true;
            }
        };
        this.field_71070_bA = inventoryMenu;
    }

    public GameProfile func_146103_bH() {
        return profile;
    }

    /** The stack in the hand. */
    public ItemStack func_184586_b(Hand hand) {
        return hand == Hand.MAIN_HAND ? field_71071_by.selected() : field_71071_by.offhand();
    }

    public boolean func_184812_l_() {
        return field_71075_bZ.field_75098_d;
    }

    public boolean func_226563_dT_() {
        return sneaking;
    }

    /** Starts or stops sneaking. */
    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    protected double eyeHeight() {
        // Fixed here, even when sneaking, while the game lowers the eyes when crouching or
        // swimming.
        return 1.62;
    }

    @Override
    protected void func_70088_a() {
    }

    /**
     * Nothing is saved or read here, while the game's player keeps its inventory, abilities and
     * more.
     */
    @Override
    protected void func_70037_a(CompoundNBT tag) {
    }

    @Override
    protected void func_213281_b(CompoundNBT tag) {
    }

    /** Nothing is sent: there is no network here. */
    @Override
    public @Nullable IPacket<?> func_213297_N() {
        return null;
    }
}
