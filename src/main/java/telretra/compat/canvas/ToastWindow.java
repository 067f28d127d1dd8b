/*
 * Adapts a ToastView to the vanilla toast queue, drawing the view through a GuiCanvas bound to its
 * own Frame on each render call.
 */
package telretra.compat.canvas;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.toasts.IToast;
import net.minecraft.client.gui.toasts.ToastGui;

public final class ToastWindow implements IToast {
   private final ToastView view;
   private final Frame frame = new Frame();

   private ToastWindow(ToastView view) {
      this.view = view;
   }

   /**
    * Each call queues a new window, even for a view that is already showing.
    */
   public static void show(Minecraft client, ToastView view) {
      client.func_193033_an().func_192988_a(new ToastWindow(view));
   }

   public IToast.Visibility func_230444_a_(MatrixStack pose, ToastGui toasts, long visibleMs) {
      this.view.render(new GuiCanvas(pose, this.frame));
      // With displayMillis of 5000, the toast is shown at 4999 ms and hidden from 5000 ms on.
      return visibleMs >= this.view.displayMillis() ? IToast.Visibility.HIDE : IToast.Visibility.SHOW;
   }
}
