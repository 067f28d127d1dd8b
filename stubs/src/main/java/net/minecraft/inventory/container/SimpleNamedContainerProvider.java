// Stand-in for the host game (Minecraft 1.16.5): a menu maker with a title, written from the mod's calls alone.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

public final class SimpleNamedContainerProvider implements INamedContainerProvider {
    private final IContainerProvider menu;
    private final ITextComponent title;

    public SimpleNamedContainerProvider(IContainerProvider menu, ITextComponent title) {
        this.menu = menu;
        this.title = title;
    }

    @Override
    public ITextComponent func_145748_c_() {
        return title;
    }

    @Override
    public @Nullable Container createMenu(int id, PlayerInventory inventory, PlayerEntity player) {
        return menu.createMenu(id, inventory, player);
    }
}
