package telretra.compat.events;

import java.util.function.Consumer;

/** A hook into a loot table as it is loaded. */
@FunctionalInterface
public interface LootHook {

	/**
	 * Pool builders handed to the consumer are added to the named table.
	 */
	void table(String tableName, boolean flag, Consumer<net.minecraft.loot.LootPool.Builder> pool);
}
