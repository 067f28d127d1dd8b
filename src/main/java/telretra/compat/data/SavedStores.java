package telretra.compat.data;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.NBTDynamicOps;
import net.minecraft.util.SharedConstants;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.DimensionSavedDataManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Loads the saved-data records backing {@link TelretraSavedData}. */
public final class SavedStores {

  private static final Logger LOGGER = LogManager.getLogger();

  private SavedStores() {}

  /**
   * The data stored as {@code type} in the level's storage, read into it when absent - and
   * afresh when what was saved cannot be read.
   *
   * @param <T> matches the type
   * @param level the level whose storage holds the record
   * @param type the path and codec the data is stored under
   * @return the stored instance
   */
  @SuppressWarnings("unchecked")
  public static <T extends TelretraSavedData> T of(ServerWorld level, SavedType<T> type) {
    DimensionSavedDataManager storage = level.func_217481_x();
    // For the path "ore_veins" the record is named "telretra_ore_veins".
    final String name = "telretra_"+ type.path(); // the name the record is stored under
    return storage.func_215752_a(() -> {
      T data;
      try {
        int version = SharedConstants.func_215069_a().getWorldVersion();
        CompoundNBT file = storage.func_215755_a(name, version)
            .func_74775_l("data");
        data = TelretraSavedData.naming(name, () ->
            SavedCodec.read(type, file, NBTDynamicOps.field_210820_a));
      } catch (FileNotFoundException | NoSuchFileException absent) {
        data = TelretraSavedData.naming(name, type.create());
      } catch (IOException | RuntimeException unreadable) { // unreadable data starts afresh
        LOGGER.error("Could not read the saved data {}, starting it afresh", name, unreadable);
        data = TelretraSavedData.naming(name, type.create());
      }
      // Bound on every path, so the returned data always knows its type.
      data.bind(type);
      return data;
    }, name);
  }
}
