/*
 * Keeps telretra's custom statistics in a concurrent map from ResourceLocation to StatBase.
 * declare builds each stat from a key string and stores it. of, award and value look the stat up
 * and throw IllegalArgumentException for an undeclared identifier, so declare must run first for
 * each id. The key and the error message are built by concatenation call sites that Linkage links
 * through RuntimeCompat.makeConcatWithConstants on first use. Linkage caches them in three atomic
 * cells: 0 key, 1 bootstrap handle and 2 message.
 */
package telretra.compat.registry;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.stats.StatBase;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;

import telretra.compat.RuntimeCompat;

/** The custom statistics telretra declares, kept as plain {@code StatBase} objects by identifier. */
public final class StatBook {
	/**
	 * ConcurrentHashMap lets declarations and lookups run from different threads. It also rejects
	 * a null key, so of(null) throws NullPointerException rather than the missing-stat error.
	 */
	private static final Map<ResourceLocation, StatBase> STATS = new ConcurrentHashMap<>();
	
	private StatBook() {}
	/**
	 * The time flag picks between StatBase.field_75981_i and StatBase.field_75980_h for the new
	 * stat, and the built key doubles as the translation key. Declaring an id twice replaces the
	 * earlier StatBase in the map.
	 */
	static void declare(ResourceLocation id, boolean time) {
		String key = keySite(id.func_110624_b(), id.func_110623_a());
		StatBase stat = new StatBase(key, new TextComponentTranslation(key), time ? StatBase.field_75981_i : StatBase.field_75980_h);
		// func_75971_g is called on each stat before it is stored, so every stat in the map has
		// gone through it.
		stat.func_75971_g();
		STATS.put(id, stat);
	}
	
	/** The stat behind an identifier; fails if it was never declared. */
	public static StatBase of(ResourceLocation id) {
		StatBase stat = STATS.get(id);
		// The message is only built, and its call site only linked, when a lookup misses.
		if (stat == null) throw new IllegalArgumentException(missingSite(String.valueOf(id)));
		return stat;
	}
	
	/** Increments a stat on a player's statistics. */
	public static void award(EntityPlayerMP player, ResourceLocation id, int amount) {
		player.func_71064_a(of(id), amount);
	}

	/**
	 * Reads the player's count through func_147099_x().func_77444_a. An undeclared id throws from
	 * of() before the player is touched.
	 */
	public static int value(EntityPlayerMP player, ResourceLocation id) {
		return player.func_147099_x().func_77444_a(of(id));
	}

	/**
	 * Joins the namespace and path parts, with the recipe constant passed as the only extra
	 * bootstrap argument. The site is linked with type (String,String)String, the exact form that
	 * the invokeExact call below uses.
	 */
	private static String keySite(String namespace, String path) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", keyType(),
						""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(namespace, path);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Unlike the record bootstrap used by Registries and ResourceKey, this one takes a String
	 * recipe after the MethodType, then any further constants as Object[].
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
				Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType keyType() {
		Class<?>[] parameters = {String.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Linked into cell 2 with type (String)String. The id arrives already converted by
	 * String.valueOf.
	 */
	private static String missingSite(String id) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", missingType(),
						""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType missingType() {
		Class<?>[] parameters = {String.class};
		return MethodType.methodType(String.class, parameters);
	}

	/** Lazily links call sites and caches them, or the error that linking raised, one cell each. */
	private static final class Linkage {
		/**
		 * There are three cells, one for each cached object: the key site, the bootstrap handle
		 * and the message site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first stored cell survives. A thread that loses the race discards its own
		 * result and returns the winner's.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the MethodType the caller expects, and the returned site must have
		 * exactly that target type. Failures other than Errors are wrapped in BootstrapMethodError
		 * so that the caller's LinkageError catch caches them.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * When the exception carries no cause, the new error's cause is the exception itself, so
		 * the original stack trace is kept.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
