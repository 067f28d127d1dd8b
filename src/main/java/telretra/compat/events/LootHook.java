package telretra.compat.events;

import java.util.function.Consumer;

/** A hook into a loot table as it is loaded. */
@FunctionalInterface
public interface LootHook {

	/**
	 * Pool builders handed to the consumer are added to the named table.
	 */
	void table(String tableName, boolean inBuiltin, Consumer<net.minecraft.loot.LootPool.Builder> pool);
}
