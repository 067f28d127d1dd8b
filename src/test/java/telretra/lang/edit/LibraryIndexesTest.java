/*
 * Checks that the standard library index mirrors two tables: the libc syscall descriptors and the
 * ApiFunctions list. Each entry must be found by name with the same signature and cost, a doc key
 * built from its origin, and a localized summary. A final count shows the index holds nothing
 * beyond those two tables.
 */
package telretra.lang.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.libc.Libc;
import telretra.lang.vm.SyscallDescriptor;

class LibraryIndexesTest {

  @Test
  void indexesListEveryFunctionOfTheirTables() {
    InMemoryLibraryIndex index = LibraryIndexes.standard();
    int libc = 0;
    for (SyscallDescriptor descriptor : Libc.descriptors()) {
      // Names with the internal `__telretra_` prefix are skipped and left out of the count, so the
      // index is not expected to hold them.
      if (descriptor.name().startsWith("__telretra_")) {
        continue;
      }
      libc++;
      LibraryFunction function = index.find(descriptor.name()).orElseThrow(() -> new AssertionError(descriptor.name()));
      assertEquals(descriptor.signature(), function.signature());
      assertEquals(descriptor.cost(), function.cost());
      assertEquals("doc.libc." + descriptor.name(), function.docKey());
      assertTrue(function.summary("fr_FR").isPresent(), descriptor.name());
    }
    for (ApiFunctionInfo info : ApiFunctions.ALL) {
      LibraryFunction function = index.find(info.name()).orElseThrow(() -> new AssertionError(info.name()));
      assertEquals(info.descriptor().signature(), function.signature());
      assertEquals(info.cost(), function.cost());
      assertEquals(Optional.of(info.unlock()), function.unlock());
      // The header is chosen by name prefix alone: `world_` functions belong to the world header,
      // and every other API function to the bot header.
      assertEquals(info.name().startsWith("world_") ? "telretra/world.h" : "telretra/bot.h", function.header());
      assertEquals("doc.api." + info.name(), function.docKey());
      assertTrue(function.summary("en_US").isPresent(), info.name());
    }
    // Comparing sizes after finding every name means no extra functions are indexed.
    assertEquals(libc + ApiFunctions.ALL.size(), index.functions().size());
  }
}
