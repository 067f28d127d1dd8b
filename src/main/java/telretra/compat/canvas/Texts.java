/*
 * Concatenates text components with either a newline or ", " between neighbours, never before the
 * first or after the last. An empty collection yields an empty component.
 */
package telretra.compat.canvas;

import java.util.Collection;

import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

public final class Texts {
   private Texts() {
   }

   public static IFormattableTextComponent joinLines(Collection<? extends ITextComponent> lines) {
      return join(lines, new StringTextComponent("\n"));
   }

   public static IFormattableTextComponent commaList(Collection<? extends ITextComponent> parts) {
      return join(parts, new StringTextComponent(", "));
   }

   /**
    * Parts are appended to a new empty root, so A, B and C become A, separator, B, separator, C,
    * with the same separator instance appended each time.
    */
   private static IFormattableTextComponent join(Collection<? extends ITextComponent> parts, ITextComponent separator) {
      IFormattableTextComponent joined = new StringTextComponent("");
      boolean first = true;

      for (ITextComponent part : parts) {
         if (!first) {
            joined.func_230529_a_(separator);
         }

         joined.func_230529_a_(part);
         first = false;
      }

      return joined;
   }
}
