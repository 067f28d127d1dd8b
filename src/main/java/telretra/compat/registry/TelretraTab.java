package telretra.compat.registry;

import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import telretra.common.TelretraContent;
import telretra.common.server.TelretraServer;

/** The telretra creative tab; its contents are filled in by the server side's list of entries. */
public final class TelretraTab extends ItemGroup {
	public static final TelretraTab TAB = new TelretraTab();
	
	private TelretraTab() { super("telretra"); }
	
	@Override
	@OnlyIn(Dist.CLIENT)
	public ItemStack func_78016_d() {
		return new ItemStack(TelretraContent.TERMINAL_ITEM);
	}
	
	@Override
	@OnlyIn(Dist.CLIENT)
	public void func_78018_a(NonNullList<ItemStack> list) {
		TelretraServer.fillCreativeTab(item -> list.add(new ItemStack(item)));
	}
}
