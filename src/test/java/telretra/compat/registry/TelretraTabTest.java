/*
 * Runs inside the TestGame harness and checks the mod's creative tab against
 * TelretraServer.fillCreativeTab, which supplies the expected items in order.
 */
package telretra.compat.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import telretra.common.TelretraContent;
import telretra.common.server.TelretraServer;
import telretra.forge.TestGame;

/** The creative tab that TelretraForge brings into the game's tabs. */
@ExtendWith(TestGame.class)
class TelretraTabTest {

    @Test
    void theTabListsTheModsItemsInOrderWithTheTerminalAsIcon() {
        // The tab is found by type among all registered groups, and orElseThrow fails the test if
        // none is registered.
        ItemGroup tab = ItemGroup.groups().stream().filter(TelretraTab.class::isInstance).findFirst().orElseThrow();
        List<Item> expected = new ArrayList<>();
        TelretraServer.fillCreativeTab(item -> expected.add(item.func_199767_j()));
        // Both sides are compared as ordered lists of the item that func_77973_b gives, so a
        // reordering fails as surely as a missing item.
        assertEquals(expected, tab.items().stream().map(ItemStack::func_77973_b).toList());
        assertEquals(TelretraContent.TERMINAL_ITEM, tab.icon().func_77973_b());
    }
}
