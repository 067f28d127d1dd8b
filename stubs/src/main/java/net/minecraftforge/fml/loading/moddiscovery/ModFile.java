// Stand-in for the Forge host (1.16.5): a mod's jar or classes folder.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

/** The file a mod ships in: a jar, or a folder of classes and resources. */
public class ModFile {
    private final Path file;
    private FileSystem jar;

    public ModFile(Path file) {
        this.file = file;
    }

    public Path getFilePath() {
        return file;
    }

    /** The path of {@code path} (joined with '/') inside the jar or folder; it need not exist. */
    public Path findResource(String... path) {
        String joined = String.join("/", path);
        if (Files.isDirectory(file)) {
            return file.resolve(joined);
        }
        synchronized (this) {
            if (jar == null) {
                try {
                    jar = FileSystems.newFileSystem(file);
                } catch (IOException e) {
                    throw new UncheckedIOException("cannot open the mod file " + file, e);
                }
            }
        }
        return jar.getPath(joined);
    }
}
