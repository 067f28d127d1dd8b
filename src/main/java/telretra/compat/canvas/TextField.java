/*
 * Wraps a vanilla TextFieldWidget with a maximum length and a change callback set at construction,
 * and it stays hidden until setVisible(true). TelretraScreen registers the underlying box through
 * box(), which is visible only within this package.
 */
package telretra.compat.canvas;

import java.util.function.Consumer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.util.text.ITextComponent;

/**
 * Wraps a vanilla edit box; it starts hidden until {@link #setVisible(boolean)} is called.
 */
public final class TextField {
   private final TextFieldWidget box;

   public TextField(FontRenderer font, int x, int y, int width, int height, ITextComponent narration, int maxLength, Consumer<String> onChange) {
      this.box = new TextFieldWidget(font, x, y, width, height, narration);
      this.box.func_146203_f(maxLength);
      this.box.func_212954_a(onChange);
      this.box.func_146189_e(false);
   }

   TextFieldWidget box() {
      return this.box;
   }

   public String getValue() {
      return this.box.func_146179_b();
   }

   public void setValue(String value) {
      this.box.func_146180_a(value);
   }

   public void setNarration(ITextComponent narration) {
      this.box.func_238482_a_(narration);
   }

   /**
    * Passes on only x and width; the vertical position and height stay as they were constructed.
    */
   public void setHorizontal(int x, int width) {
      this.box.func_212952_l(x);
      this.box.func_230991_b_(width);
   }

   public void setVisible(boolean visible) {
      this.box.func_146189_e(visible);
   }
}
