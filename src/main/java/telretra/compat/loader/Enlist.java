package telretra.compat.loader;

import java.util.List;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.ICriterionTrigger;
import net.minecraft.block.Block;
import net.minecraft.entity.EntityType;
import net.minecraft.item.Item;
import net.minecraft.stats.IStatFormatter;
import net.minecraft.stats.Stats;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.Registry;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

import telretra.common.TelretraMod;
import telretra.compat.RuntimeCompat;
import telretra.compat.registry.BlockEntityFactory;
import telretra.compat.registry.Ledger;
import telretra.compat.registry.StatFormat;

/**
 * The registries on Forge's event bus: block entity types, triggers, and the content events the
 * ledger files everything into.
 */
public final class Enlist {

	private static IEventBus bus;
	/**
	 * Until registerAll runs this is empty, so registry events before it file nothing.
	 */
	private static List<Ledger.Entry> pending = RuntimeCompat.listOf();

	private Enlist() {
	}

	/** Runs the content creation directly. */
	public static void create(Runnable content) {
		content.run();
	}

	/** A block entity type whose instances the factory makes at the origin with the first block's default state. */
	public static <T extends TileEntity> TileEntityType<T> blockEntityType(BlockEntityFactory<T> factory, Block... blocks) {
		// blocks must hold at least one block, or blocks[0] throws; every instance starts at the
		// origin with that block's default state.
		return TileEntityType.Builder.func_223042_a(() -> factory.create(BlockPos.field_177992_a, blocks[0].func_176223_P()), blocks).func_206865_a(null);
	}

	/** Registers the criterion trigger during common setup. */
	public static void trigger(String name, ICriterionTrigger<?> trigger) {
		// listen must have run first to set bus, or this throws a NullPointerException; the
		// trigger itself is added on enqueueWork.
		bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> CriteriaTriggers.func_192118_a(trigger)));
	}

	/** Keeps the entries for the registry events that come later. */
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value = "EI_EXPOSE_STATIC_REP2", justification = "the hand-over of the content from its creation to the registry events")
	public static void registerAll(List<Ledger.Entry> entries) {
		// The list is kept by reference, so entries added to it later still reach the registry
		// events.
		pending = entries;
	}

	/** The mod event bus, kept so the triggers can be attached to it later. */
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value = "EI_EXPOSE_STATIC_REP2", justification = "the mod event bus is the loader's own, kept for the triggers")
	public static void listen(IEventBus modBus) {
		bus = modBus;
		// Each registry event files only the entries of its own kind that are pending at that
		// moment.
		bus.addGenericListener(Block.class, (RegistryEvent.Register<Block> e) -> put(e.getRegistry(), Ledger.Kind.BLOCK, Block.class));
		bus.addGenericListener(Item.class, (RegistryEvent.Register<Item> e) -> put(e.getRegistry(), Ledger.Kind.ITEM, Item.class));
		bus.addGenericListener(TileEntityType.class, (RegistryEvent.Register<TileEntityType<?>> e) -> put(e.getRegistry(), Ledger.Kind.BLOCK_ENTITY, TileEntityType.class));
		bus.addGenericListener(EntityType.class, (RegistryEvent.Register<EntityType<?>> e) -> put(e.getRegistry(), Ledger.Kind.ENTITY, EntityType.class));
		bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
			for (Ledger.Entry entry : pending) {
				// Stats have no registry event here, so they are filed during common setup, with
				// the id as both key and value.
				if (entry.kind() == Ledger.Kind.STAT) {
					ResourceLocation id = TelretraMod.id(entry.path());
					Registry.func_218322_a(Registry.field_212623_l, id, id);
					// TIME entries get field_223221_e_; every other format gets field_223218_b_.
					Stats.field_199092_j.func_199077_a(id, entry.value() == StatFormat.TIME ? IStatFormatter.field_223221_e_ : IStatFormatter.field_223218_b_);
				}
			}
		}));
	}

	/** The ledger holds the entries already typed for the registry they will be filed under. */
	private static <T extends IForgeRegistryEntry<T>> void put(IForgeRegistry<T> registry, Ledger.Kind kind, Class type) {
		for (Ledger.Entry entry : pending) {
			if (entry.kind() == kind) {
				// An entry of the matching kind but the wrong class throws ClassCastException
				// here.
				T value = (T) type.cast(entry.value());
				registry.register(value.setRegistryName(TelretraMod.id(entry.path())));
			}
		}
	}
}
