package telretra.compat.registry;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import telretra.common.TelretraContent;
import telretra.common.server.TelretraServer;

/** The telretra creative tab; its contents are filled in by the server side's list of entries. */
public final class TelretraTab extends CreativeTabs {
	public static final TelretraTab TAB = new TelretraTab();
	
	private TelretraTab() { super("telretra"); }
	
	@Override
	@SideOnly(Side.CLIENT)
	public ItemStack func_78016_d() {
		return new ItemStack(TelretraContent.TERMINAL_ITEM);
	}
	
	@Override
	@SideOnly(Side.CLIENT)
	public void func_78018_a(NonNullList<ItemStack> list) {
		TelretraServer.fillCreativeTab(item -> list.add(new ItemStack(item)));
	}
}
