/*
 * A base screen that wraps TelretraWidgets in WidgetAdapters and vanilla text boxes, and registers
 * each in up to three places: the render list, the inherited child list and a tab-group map.
 * Rendering draws the background, hands a GuiCanvas bound to this screen's Frame to draw, and
 * flushes that Frame afterwards. Focus changes notify the old and new child unless tab stepping is
 * in progress, and tab stepping walks the children sorted by group. Each input override offers the
 * event to an overridable hook first and falls back to the inherited handling when the hook
 * returns false.
 */
package telretra.compat.canvas;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.IRenderable;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

/**
 * Screen base that hosts {@link TelretraWidget}s through adapters and draws through a {@link Canvas}.
 * Widgets are keyed to their adapters by identity; tab order follows each child's tab group.
 */
public abstract class TelretraScreen extends Screen {
   /**
    * Keyed by identity, so two equal but distinct widgets still get separate adapters. remove,
    * focus and setInitialFocus look widgets up here.
    */
   private final IdentityHashMap<TelretraWidget, WidgetAdapter> adapters = new IdentityHashMap<>();
   /**
    * Holds a tab group for both adapters and text boxes; children missing from it sort as group 0.
    */
   private final IdentityHashMap<IGuiEventListener, Integer> groups = new IdentityHashMap<>();
   /**
    * Drawn in insertion order by draw. Input-only adapters are never placed here.
    */
   private final List<IRenderable> renderables = new ArrayList<>();
   /**
    * Shared by every adapter and every GuiCanvas this screen creates, and flushed once at the end
    * of each render.
    */
   private final Frame frame = new Frame();
   /**
    * Non-null only while func_230430_a_ runs; draw reads it to render the children.
    */
   private @Nullable MatrixStack pose;
   /**
    * Non-null only while a click is being dispatched, which is what lets clickWidgets work from
    * inside mouseClicked.
    */
   private @Nullable MouseInput press;
   /**
    * Set by ignoreKey during keyPressed to skip the inherited key handling for that one press.
    */
   private boolean ignored;
   // Set while focus is moved by tab stepping, so the focus callbacks are skipped.
   private boolean stepping;

   protected TelretraScreen(ITextComponent title) {
      super(title);
   }

   protected final void narrate(ITextComponent text) {
      Narrations.say(field_230706_i_, text);
   }

   protected final <T extends TelretraWidget> T add(T widget) {
      return this.add(widget, 0);
   }

   /**
    * The adapter is both rendered and given input. The widget is returned so callers can keep a
    * typed reference.
    */
   protected final <T extends TelretraWidget> T add(T widget, int tabGroup) {
      WidgetAdapter adapter = this.adapt(widget, tabGroup);
      this.renderables.add(adapter);
      this.func_230481_d_(adapter);
      return widget;
   }

   /**
    * Registers the adapter for input and focus but leaves it out of the render list, with tab
    * group 0.
    */
   protected final <T extends TelretraWidget> T addInputOnly(T widget) {
      WidgetAdapter adapter = this.adapt(widget, 0);
      this.func_230481_d_(adapter);
      return widget;
   }

   /**
    * Attaches the widget to the shared HOST and records it in both maps. The caller still has to
    * add the adapter to the child list.
    */
   private WidgetAdapter adapt(TelretraWidget widget, int tabGroup) {
      WidgetAdapter adapter = new WidgetAdapter(widget, this.frame);
      widget.attach(WidgetAdapter.HOST);
      this.adapters.put(widget, adapter);
      this.groups.put(adapter, tabGroup);
      return adapter;
   }

   /**
    * An unknown widget is a no-op. Focus is cleared through the override first, so the adapter's
    * focusOff runs before it leaves the lists.
    */
   protected final void remove(TelretraWidget widget) {
      WidgetAdapter adapter = this.adapters.remove(widget);
      if (adapter != null) {
         if (this.func_241217_q_() == adapter) {
            this.func_231035_a_(null);
         }

         this.groups.remove(adapter);
         this.renderables.remove(adapter);
         this.field_230705_e_.remove(adapter);
      }
   }

   /**
    * The box joins the same lists as an adapter but gets no adapters entry, so widgets() and
    * remove(TelretraWidget) never see it.
    */
   protected final TextField add(TextField field, int tabGroup) {
      TextFieldWidget box = field.box();
      this.groups.put(box, tabGroup);
      this.renderables.add(box);
      this.func_230481_d_(box);
      return field;
   }

   protected final void focus(@Nullable TextField field) {
      this.func_231035_a_(field == null ? null : field.box());
   }

   /**
    * Returns a new list in child order, including input-only widgets and excluding text boxes.
    */
   public final List<TelretraWidget> widgets() {
      List<TelretraWidget> widgets = new ArrayList<>();

      for (IGuiEventListener child : this.func_231039_at__()) {
         if (child instanceof WidgetAdapter adapter) {
            widgets.add(adapter.widget());
         }
      }

      return widgets;
   }

   protected final void closeScreen() {
      this.func_231175_as__();
   }

   /**
    * Focus is cleared first through the override so the focused child is notified before all
    * registries are emptied and func_231160_c_ runs.
    */
   protected final void rebuild() {
      this.func_231035_a_(null);
      this.forgetWidgets();
      this.func_231160_c_();
   }

   /**
    * Clears the current focus with notification, then lets the adapter take focus through its own
    * forward step while stepping is set. On success, focus is stored through super, so focusOn is
    * not fired. An unregistered widget leaves focus unchanged.
    */
   protected final void setInitialFocus(TelretraWidget widget) {
      WidgetAdapter adapter = this.adapters.get(widget);
      if (adapter != null) {
         this.func_231035_a_(null);
         this.stepping = true;

         try {
            if (adapter.func_231049_c__(true)) {
               super.func_231035_a_(adapter);
            }
         } finally {
            this.stepping = false;
         }
      }
   }

   protected void setInitialFocus() {
   }

   /**
    * Goes through the override, so focus callbacks fire; an unregistered widget is ignored.
    */
   protected final void focus(TelretraWidget widget) {
      WidgetAdapter adapter = this.adapters.get(widget);
      if (adapter != null) {
         this.func_231035_a_(adapter);
      }
   }

   /**
    * Empties the three local registries and both inherited lists.
    */
   private void forgetWidgets() {
      this.renderables.clear();
      this.field_230710_m_.clear();
      this.field_230705_e_.clear();
      this.adapters.clear();
      this.groups.clear();
   }

   @Override
   public void func_231158_b_(Minecraft client, int width, int height) {
      this.renderables.clear();
      this.adapters.clear();
      this.groups.clear();
      client.field_195559_v.func_197967_a(true);
      super.func_231158_b_(client, width, height);
   }

   @Override
   public void func_231164_f_() {
      this.field_230706_i_.field_195559_v.func_197967_a(false);
      super.func_231164_f_();
   }

   @Override
   public void func_231035_a_(@Nullable IGuiEventListener child) {
      IGuiEventListener old = this.func_241217_q_();
      if (!this.stepping && old != child) {
         if (old instanceof WidgetAdapter adapter) {
            adapter.focusOff();
         } else if (old instanceof TextFieldWidget box) {
            box.func_146195_b(false);
         }

         if (child instanceof WidgetAdapter adapter) {
            adapter.focusOn();
         } else if (child instanceof TextFieldWidget box) {
            box.func_146195_b(true);
         }
      }

      super.func_231035_a_(child);
   }

   @Override
   public boolean func_231049_c__(boolean forward) {
      List<IGuiEventListener> order = new ArrayList<>(this.func_231039_at__());
      order.sort(Comparator.comparingInt(listener -> this.groups.getOrDefault(listener, 0).intValue()));
      IGuiEventListener focused = this.func_241217_q_();
      this.stepping = true;

      try {
         if (focused != null && focused.func_231049_c__(forward)) {
            return true;
         }

         int at = order.indexOf(focused);
         int start;
         if (focused != null && at >= 0) {
            // Backward starts at the focused index because previous() returns the element before
            // it. For order [A, B, C] with B focused, forward starts at 2 and reaches C, while
            // backward starts at 1 and reaches A. With nothing focused, forward starts at 0 and
            // backward at the end.
            start = at + (forward ? 1 : 0);
         } else {
            start = forward ? 0 : order.size();
         }

         ListIterator<IGuiEventListener> it = order.listIterator(start);
         IGuiEventListener child;
         do {
            if (forward ? !it.hasNext() : !it.hasPrevious()) {
               // Running off either end clears focus and reports failure, so the next step starts
               // again from that end.
               super.func_231035_a_(null);
               return false;
            }

            child = forward ? it.next() : it.previous();
         } while (!child.func_231049_c__(forward));

         super.func_231035_a_(child);
         return true;
      } finally {
         this.stepping = false;
      }
   }

   /**
    * Draws the background, then everything through {@link #draw(Canvas, int, int, float)}, then flushes the frame.
    */
   @Override
   public void func_230430_a_(MatrixStack poseStack, int mouseX, int mouseY, float partialTick) {
      // The previous pose is restored in finally, so a nested render leaves the outer call's pose
      // in place.
      MatrixStack outer = this.pose;
      this.pose = poseStack;

      try {
         this.func_230446_a_(poseStack);
         this.draw(new GuiCanvas(poseStack, this.frame), mouseX, mouseY, partialTick);
         // The flush comes after all drawing, including the inherited render pass inside draw.
         this.frame.flush(this);
      } finally {
         this.pose = outer;
      }
   }

   /**
    * Draws the screen's content after the background; by default the added widgets and the inherited render pass.
    */
   protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
      // Outside func_230430_a_ the pose is null and nothing is drawn. The registered children are
      // drawn first, and the inherited pass draws over them.
      if (this.pose != null) {
         for (IRenderable widget : this.renderables) {
            widget.func_230430_a_(this.pose, mouseX, mouseY, partialTick);
         }

         super.func_230430_a_(this.pose, mouseX, mouseY, partialTick);
      }
   }

   /**
    * Override to remap a key. Whatever this returns is also what the inherited handler receives.
    */
   protected KeyInput readKey(KeyInput pressed) {
      return pressed;
   }

   protected boolean keyPressed(KeyInput input) {
      return false;
   }

   /**
    * Returns false so a keyPressed override can end with return ignoreKey(): the press is reported
    * unhandled and the inherited handling is skipped.
    */
   protected final boolean ignoreKey() {
      this.ignored = true;
      return false;
   }

   protected boolean charTyped(int codePoint, int modifiers) {
      return false;
   }

   protected boolean mouseClicked(MouseInput input) {
      return false;
   }

   /**
    * Runs the inherited click dispatch from inside mouseClicked. Outside a click, press is null
    * and this returns false.
    */
   protected final boolean clickWidgets() {
      MouseInput input = this.press;
      return input != null && super.func_231044_a_(input.x(), input.y(), input.button());
   }

   protected boolean mouseReleased(MouseInput input) {
      return false;
   }

   protected boolean mouseDragged(MouseInput input, double dx, double dy) {
      return false;
   }

   protected boolean mouseWheel(double x, double y, double horizontal, double vertical) {
      return false;
   }

   @Override
   public boolean func_231046_a_(int key, int scancode, int modifiers) {
      // A static flag, so it is shared by every Frame; clicks and mouse moves set it back to
      // false.
      Frame.keyboard = true;
      KeyInput input = this.readKey(Inputs.key(key, scancode, modifiers));
      // Reset after readKey, so only a call from keyPressed counts.
      this.ignored = false;
      return this.keyPressed(input) ? true : !this.ignored && super.func_231046_a_(input.key(), input.scancode(), input.modifiers());
   }

   @Override
   public boolean func_231042_a_(char codePoint, int modifiers) {
      return this.charTyped(codePoint, modifiers) ? true : super.func_231042_a_(codePoint, modifiers);
   }

   @Override
   public boolean func_231044_a_(double x, double y, int button) {
      Frame.keyboard = false;
      MouseInput input = Inputs.mouse(x, y, button);
      // Cleared in finally, even if a handler throws, so clickWidgets cannot reuse a stale press.
      this.press = input;

      boolean handled;
      try {
         handled = this.mouseClicked(input) ? true : super.func_231044_a_(x, y, button);
      } finally {
         this.press = null;
      }

      return handled;
   }

   @Override
   public boolean func_231048_c_(double x, double y, int button) {
      return this.mouseReleased(Inputs.mouse(x, y, button)) ? true : super.func_231048_c_(x, y, button);
   }

   @Override
   public boolean func_231045_a_(double x, double y, int button, double dx, double dy) {
      return this.mouseDragged(Inputs.mouse(x, y, button), dx, dy) ? true : super.func_231045_a_(x, y, button, dx, dy);
   }

   @Override
   public boolean func_231043_a_(double x, double y, double delta) {
      // Only vertical scrolling arrives here, so the horizontal amount is always passed as 0.
      return this.mouseWheel(x, y, 0.0, delta) ? true : super.func_231043_a_(x, y, delta);
   }

   @Override
   public void func_212927_b(double x, double y) {
      Frame.keyboard = false;
      super.func_212927_b(x, y);
   }
}
