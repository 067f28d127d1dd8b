/*
 * Adds a resource pack on the client whose files are read straight from a directory on disk. `add`
 * registers a pack finder that, each time it is asked, offers one pack with the given id at TOP
 * priority; the pack's supplier makes a fresh `NioPack` over `root`. `NioPack` resolves every
 * resource name against that `root` to open streams, test for files, list namespace folders and
 * walk subtrees into resource locations. Its only state is the final id and root.
 */
package telretra.compat.events;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.IPackNameDecorator;
import net.minecraft.resources.ResourcePack;
import net.minecraft.resources.ResourcePackInfo;
import net.minecraft.resources.ResourcePackType;
import net.minecraft.util.ResourceLocation;

import telretra.compat.RuntimeCompat;

/** Registers Telretra's own resource root as a built-in pack (folder mode). */
final class ClientPacks {

	private ClientPacks() {}

	static void add(String id, Path root) {
		Minecraft.func_71410_x().func_195548_H().addPackFinder((consumer, constructor) ->
				consumer.accept(ResourcePackInfo.func_195793_a(id, true, () -> new NioPack(id, root), constructor, ResourcePackInfo.Priority.TOP, IPackNameDecorator.field_232626_b_)));
	}

	/** A folder pack backed by a raw NIO path. */
	private static final class NioPack extends ResourcePack {

		private final String id;
		private final Path root;

		NioPack(String id, Path root) {
			// The superclass gets a `File` named after the id, while the overrides below read from
			// `root`.
			super(new File(id));
			this.id = id;
			this.root = root;
		}

		@Override
		public String func_195762_a() {
			return id;
		}

		@Override
		protected InputStream func_195766_a(String resource) throws IOException {
			// Resource names resolve relative to `root`, so "assets/ns/a.png" opens
			// root/assets/ns/a.png; a missing file fails with an `IOException` from
			// `Files.newInputStream`.
			return Files.newInputStream(root.resolve(resource));
		}

		@Override
		protected boolean func_195768_c(String resource) {
			// Directories and missing paths both give false.
			return Files.isRegularFile(root.resolve(resource));
		}

		@Override
		public Set<String> func_195759_a(ResourcePackType type) {
			// Namespaces are the immediate subfolders of root/<type folder>.
			Path dir = root.resolve(type.func_198956_a());
			// An absent type folder gives an empty set instead of failing in `Files.list`.
			if (!Files.isDirectory(dir)) {
				return RuntimeCompat.setOf();
			}
			try (Stream<Path> children = Files.list(dir)) {
				// A `LinkedHashSet` keeps the listing order and drops repeated names.
				return children.filter(Files::isDirectory).map(NioPack::leaf).collect(Collectors.toCollection(LinkedHashSet::new));
			} catch (IOException e) {
				// The method signature cannot throw `IOException`, so listing failures are
				// rethrown unchecked.
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public Collection<ResourceLocation> func_225637_a_(ResourcePackType type, String namespace, String path, int limit, Predicate<String> filter) {
			// Example: type folder "assets", namespace "telretra", path "textures" gives base
			// root/assets/telretra; the file textures/a/b.png under it becomes
			// telretra:textures/a/b.png.
			Path base = root.resolve(type.func_198956_a()).resolve(namespace);
			Path start = base.resolve(path);
			if (!Files.isDirectory(start)) {
				return RuntimeCompat.listOf();
			}
			// The depth limit counts from `start`, not from `base`; depth 1 reaches only files
			// directly inside it. The filter sees only the file's leaf name.
			try (Stream<Path> walk = Files.walk(start, limit)) {
				return walk.filter(Files::isRegularFile)
						.filter(file -> filter.test(leaf(file)))
						.map(file -> new ResourceLocation(namespace, relative(base, file)))
						.collect(Collectors.toList());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void close() {
			// nothing to release
		}

		/** The leaf name of a path, minus any trailing '/'. */
		private static String leaf(Path path) {
			String name = path.getFileName().toString();
			// For example, "models/" becomes "models".
			return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
		}

		/** A resource location is the path relative to its namespace folder, joined with '/'. */
		private static String relative(Path base, Path file) {
			StringBuilder out = new StringBuilder();
			// Name elements are joined with '/' whatever the filesystem separator is, so a Windows
			// '\' never reaches a resource location.
			for (Path part : base.relativize(file)) {
				if (out.length() > 0) {
					out.append('/');
				}
				out.append(leaf(part));
			}
			return out.toString();
		}
	}
}
