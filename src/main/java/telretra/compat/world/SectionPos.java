package telretra.compat.world;

/**
 * The chunk index a block coordinate falls in; a chunk is sixteen blocks across.
 */
public final class SectionPos {

   private SectionPos() {
   }

   /* {@code >> 4} rather than {@code / 16} so a negative block lands in the chunk below it. */
   public static int blockToSectionCoord(int coord) {
      // Example: -1 >> 4 is -1, and 17 >> 4 is 1.
      return coord >> 4;
   }
}
