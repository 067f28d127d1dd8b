/*
 * Turns GUI sprite and texture requests, keyed only by the path part of a ResourceLocation, into
 * drawing calls. Buttons, advancement frames and toast backgrounds are drawn from texture sheets,
 * and each of those branches calls bind first to set the texture and render state. Tabs,
 * scrollers, text fields, the header separator and the menu background are painted from solid
 * colour rectangles instead of textures. The lock and checkmark icons are painted one pixel at a
 * time from character grids. A sprite path with no match is filled with the MISSING colour over
 * its whole area.
 */
package telretra.compat.canvas;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.widget.Widget;
import net.minecraft.util.ResourceLocation;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
final class Sprites {
   private static final ResourceLocation ADVANCEMENT_WIDGETS = new ResourceLocation("textures/gui/advancements/widgets.png");
   private static final ResourceLocation TOASTS = new ResourceLocation("textures/gui/toasts.png");
   /**
    * Held as plain strings because texture compares them with the id's path alone, so any
    * namespace matches.
    */
   private static final String HEADER_SEPARATOR = "textures/gui/header_separator.png";
   private static final String MENU_BACKGROUND = "textures/gui/menu_background.png";
   /**
    * The default branch treats an advancements path as a frame only when it contains this marker.
    */
   private static final String FRAME = "_frame_";
   /**
    * Row offsets on the vanilla widget sheet for the three button states, each 20 pixels apart.
    * button reads a 200 by 20 region starting at the chosen row.
    */
   private static final int BUTTON_DISABLED_V = 46;
   private static final int BUTTON_V = 66;
   private static final int BUTTON_HIGHLIGHTED_V = 86;
   /**
    * Border width used on screen and on the sheet alike; button needs both sides larger than twice
    * this before it slices.
    */
   private static final int BUTTON_BORDER = 3;
   private static final int EDGE = -1090519040;
   private static final int INNER = -620756992;
   private static final int SOFT = 872415231;
   private static final int WHITE = -1;
   private static final int BLACK = -16777216;
   private static final int MISSING = -65281;
   private static final int GREY = -6250336;
   private static final int SCROLLER_BODY = -4144960;
   private static final int SCROLLER_SHADE = -8355712;
   private static final int MENU_SHADE = 1073741824;
   /**
    * Each character is one pixel, looked up by its position in LOCK_PALETTE. Characters absent
    * from the palette, such as spaces, are left undrawn.
    */
   private static final String[] LOCK = new String[]{"   WWWM   ", "  WWLGGS  ", " WWMDDLGS ", " WLD  DGS ", " WGD  DLS ", " MSD  DSS ", "WWWWWWWWWM", "WLGGLGGGLS", "WGGLMMLLLS", "WLLMKKWGLS", "WLGLWKWGGS", "WGGGMKWLLS", "WLLLLWLLGS", "MSSSSSSSSS"};
   /**
    * The index of a character here selects the entry in LOCK_COLOURS, so both must keep the same
    * order and length (seven each).
    */
   private static final String LOCK_PALETTE = "WLGSDKM";
   private static final int[] LOCK_COLOURS = new int[]{-2697514, -6250336, -6974059, -12237499, -14013910, -16777216, -11184811};
   /**
    * Same scheme as LOCK: four palette letters map by position onto the four CHECK_COLOURS
    * entries, and spaces are skipped.
    */
   private static final String[] CHECK = new String[]{"      aaa", "     aaba", "aaa aabad", "cbaaabcd ", "dcbabcd  ", " dcbcd   ", "  dcd    ", "   d     "};
   private static final String CHECK_PALETTE = "abcd";
   private static final int[] CHECK_COLOURS = new int[]{-16471755, -16463040, -16480469, -14073039};

   private Sprites() {
   }

   /**
    * Dispatches on the path alone, ignoring the namespace. Every case draws inside x, y, w, h,
    * except the two pixel icons, which draw at their native grid size from x, y.
    */
   static void sprite(MatrixStack pose, ResourceLocation id, int x, int y, int w, int h) {
      String path = id.func_110623_a();
      switch (path) {
         case "widget/button":
            button(pose, BUTTON_V, x, y, w, h);
            break;
         case "widget/button_disabled":
            button(pose, BUTTON_DISABLED_V, x, y, w, h);
            break;
         case "widget/button_highlighted":
            button(pose, BUTTON_HIGHLIGHTED_V, x, y, w, h);
            break;
         case "widget/tab":
            tab(pose, false, false, x, y, w, h);
            break;
         case "widget/tab_highlighted":
            tab(pose, false, true, x, y, w, h);
            break;
         case "widget/tab_selected":
            tab(pose, true, false, x, y, w, h);
            break;
         case "widget/tab_selected_highlighted":
            tab(pose, true, true, x, y, w, h);
            break;
         case "widget/scroller":
            // The shade covers the whole box, then the body covers all but the last column and
            // row. For w 6 and h 20 the body ends at x + 5 and y + 19, leaving a one-pixel shade
            // strip on the right and bottom.
            AbstractGui.func_238467_a_(pose, x, y, x + w, y + h, SCROLLER_SHADE);
            AbstractGui.func_238467_a_(pose, x, y, x + w - 1, y + h - 1, SCROLLER_BODY);
            break;
         case "widget/scroller_background":
            AbstractGui.func_238467_a_(pose, x, y, x + w, y + h, BLACK);
            break;
         case "widget/text_field":
            field(pose, GREY, x, y, w, h);
            break;
         case "widget/text_field_highlighted":
            field(pose, WHITE, x, y, w, h);
            break;
         case "container/cartography_table/locked":
            // w and h are ignored here; the grid sets the size, 10 by 14 pixels.
            pixels(pose, LOCK, LOCK_PALETTE, LOCK_COLOURS, x, y);
            break;
         case "icon/checkmark":
            pixels(pose, CHECK, CHECK_PALETTE, CHECK_COLOURS, x, y);
            break;
         case "toast/advancement":
            bind(TOASTS);
            // A u and v of 0 take the w by h region at the sheet's top-left corner, with the sheet
            // treated as 256 by 256.
            AbstractGui.func_238463_a_(pose, x, y, 0.0F, 0.0F, w, h, 256, 256);
            break;
         default:
            // Both tests must pass. The break sits inside the if, so only paths that fail fall
            // through to the MISSING fill.
            if (path.startsWith("advancements/") && path.contains(FRAME)) {
               advancementFrame(pose, path, x, y, w, h);
               break;
            }

            AbstractGui.func_238467_a_(pose, x, y, x + w, y + h, MISSING);
      }
   }

   /**
    * Two fixed paths are painted with colours and never load their texture. Every other id is
    * bound and drawn with the caller's u, v and sheet size.
    */
   static void texture(MatrixStack pose, ResourceLocation id, int x, int y, float u, float v, int w, int h, int textureWidth, int textureHeight) {
      String path = id.func_110623_a();
      if (HEADER_SEPARATOR.equals(path)) {
         // The top row is SOFT and the remaining h - 1 rows are EDGE; with h of 1 the second fill
         // spans no rows.
         AbstractGui.func_238467_a_(pose, x, y, x + w, y + 1, SOFT);
         AbstractGui.func_238467_a_(pose, x, y + 1, x + w, y + h, EDGE);
      } else if (MENU_BACKGROUND.equals(path)) {
         AbstractGui.func_238467_a_(pose, x, y, x + w, y + h, MENU_SHADE);
      } else {
         bind(id);
         AbstractGui.func_238463_a_(pose, x, y, u, v, w, h, textureWidth, textureHeight);
      }
   }

   /**
    * Binds the texture, resets the tint to opaque white and sets blending and depth testing, so
    * each textured draw starts from the same state.
    */
   private static void bind(ResourceLocation texture) {
      Minecraft.func_71410_x().func_110434_K().func_110577_a(texture);
      RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.enableDepthTest();
   }

   /**
    * Draws a nine-slice of the 200 by 20 region at row v. The corners keep their size, the edges
    * stretch along one axis and the centre stretches along both. For w 100 and h 20, right is x +
    * 97 and the top edge stretches 194 sheet pixels into 94 screen pixels.
    */
   private static void button(MatrixStack pose, int v, int x, int y, int w, int h) {
      bind(Widget.field_230687_i_);
      int b = BUTTON_BORDER;
      // The comparison is strict, so the size must be at least 7 by 7. Smaller buttons get the
      // whole 200 by 20 region scaled into w by h.
      if (w > 2 * b && h > 2 * b) {
         int right = x + w - b;
         int bottom = y + h - b;
         // With a border of 3, sheetRight is 197, middleW is 194 and middleH is 14. sheetBottom is
         // row v + 17.
         int sheetRight = 200 - b;
         int sheetBottom = v + 20 - b;
         int middleW = 200 - 2 * b;
         int middleH = 20 - 2 * b;
         slice(pose, x, y, b, b, 0, v, b, b);
         slice(pose, right, y, b, b, sheetRight, v, b, b);
         slice(pose, x, bottom, b, b, 0, sheetBottom, b, b);
         slice(pose, right, bottom, b, b, sheetRight, sheetBottom, b, b);
         slice(pose, x + b, y, w - 2 * b, b, b, v, middleW, b);
         slice(pose, x + b, bottom, w - 2 * b, b, b, sheetBottom, middleW, b);
         slice(pose, x, y + b, b, h - 2 * b, 0, v + b, b, middleH);
         slice(pose, right, y + b, b, h - 2 * b, sheetRight, v + b, b, middleH);
         slice(pose, x + b, y + b, w - 2 * b, h - 2 * b, b, v + b, middleW, middleH);
      } else {
         AbstractGui.func_238466_a_(pose, x, y, w, h, 0.0F, v, 200, 20, 256, 256);
      }
   }

   /**
    * Scales the uWidth by vHeight sheet region into the w by h screen area, on a sheet treated as
    * 256 by 256.
    */
   private static void slice(MatrixStack pose, int x, int y, int w, int h, int u, int v, int uWidth, int vHeight) {
      AbstractGui.func_238466_a_(pose, x, y, w, h, u, v, uWidth, vHeight, 256, 256);
   }

   /**
    * Paints a tab from colour rectangles alone. The frame colour is WHITE when highlighted and
    * SOFT otherwise. A selected tab starts at y, while an unselected one starts four rows lower,
    * at top.
    */
   private static void tab(MatrixStack pose, boolean selected, boolean highlighted, int x, int y, int w, int h) {
      int frame = highlighted ? WHITE : SOFT;
      int bottom = y + h;
      int right = x + w;
      if (selected) {
         // The selected outline has an EDGE top and sides down to bottom - 2, with the frame
         // colour one pixel inside them. Its bottom has only two-pixel EDGE corners with SOFT
         // above them, so the middle stays open and no INNER fill is drawn.
         AbstractGui.func_238467_a_(pose, x, y, right, y + 1, EDGE);
         AbstractGui.func_238467_a_(pose, x, y + 1, x + 1, bottom - 2, EDGE);
         AbstractGui.func_238467_a_(pose, right - 1, y + 1, right, bottom - 2, EDGE);
         AbstractGui.func_238467_a_(pose, x + 1, y + 1, right - 1, y + 2, frame);
         AbstractGui.func_238467_a_(pose, x + 1, y + 2, x + 2, bottom - 1, frame);
         AbstractGui.func_238467_a_(pose, right - 2, y + 2, right - 1, bottom - 1, frame);
         AbstractGui.func_238467_a_(pose, x, bottom - 2, x + 1, bottom - 1, SOFT);
         AbstractGui.func_238467_a_(pose, right - 1, bottom - 2, right, bottom - 1, SOFT);
         AbstractGui.func_238467_a_(pose, x, bottom - 1, x + 2, bottom, EDGE);
         AbstractGui.func_238467_a_(pose, right - 2, bottom - 1, right, bottom, EDGE);
      } else {
         int top = y + 4;
         // When highlighted, the body and side frame lines stop one row early to make room for the
         // frame-coloured row at bottom - 3.
         int bodyEnd = highlighted ? bottom - 3 : bottom - 2;
         AbstractGui.func_238467_a_(pose, x, top, right, top + 1, EDGE);
         AbstractGui.func_238467_a_(pose, x, top + 1, x + 1, bottom - 2, EDGE);
         AbstractGui.func_238467_a_(pose, right - 1, top + 1, right, bottom - 2, EDGE);
         AbstractGui.func_238467_a_(pose, x + 1, top + 1, right - 1, top + 2, frame);
         AbstractGui.func_238467_a_(pose, x + 1, top + 2, x + 2, bodyEnd, frame);
         AbstractGui.func_238467_a_(pose, right - 2, top + 2, right - 1, bodyEnd, frame);
         AbstractGui.func_238467_a_(pose, x + 2, top + 2, right - 2, bodyEnd, INNER);
         if (highlighted) {
            AbstractGui.func_238467_a_(pose, x + 1, bottom - 3, right - 1, bottom - 2, frame);
         }

         // Every unselected tab closes with a full-width SOFT row and then an EDGE row.
         AbstractGui.func_238467_a_(pose, x, bottom - 2, right, bottom - 1, SOFT);
         AbstractGui.func_238467_a_(pose, x, bottom - 1, right, bottom, EDGE);
      }
   }

   /**
    * The inner black fill is inset by one pixel, so the border shows as a one-pixel ring. With w
    * or h below 2 the inner fill spans nothing.
    */
   private static void field(MatrixStack pose, int border, int x, int y, int w, int h) {
      AbstractGui.func_238467_a_(pose, x, y, x + w, y + h, border);
      AbstractGui.func_238467_a_(pose, x + 1, y + 1, x + w - 1, y + h - 1, BLACK);
   }

   /**
    * Picks a 26 by 26 cell and scales it to w by h. "challenge" is tested before "goal", so a path
    * containing both gets column 26. For example, "advancements/goal_frame_obtained" gives u 52
    * and v 128.
    */
   private static void advancementFrame(MatrixStack pose, String path, int x, int y, int w, int h) {
      int u;
      if (path.contains("challenge")) {
         u = 26;
      } else if (path.contains("goal")) {
         u = 52;
      } else {
         u = 0;
      }

      int v = path.endsWith("_obtained") ? 128 : 154;
      bind(ADVANCEMENT_WIDGETS);
      AbstractGui.func_238466_a_(pose, x, y, w, h, u, v, 26, 26, 256, 256);
   }

   /**
    * Paints each character as a 1 by 1 rectangle at x + column, y + row. indexOf returns -1 for
    * characters missing from the palette, so those pixels are skipped. Rows may differ in length.
    */
   private static void pixels(MatrixStack pose, String[] rows, String palette, int[] colours, int x, int y) {
      for (int row = 0; row < rows.length; row++) {
         for (int column = 0; column < rows[row].length(); column++) {
            int colour = palette.indexOf(rows[row].charAt(column));
            if (colour >= 0) {
               AbstractGui.func_238467_a_(pose, x + column, y + row, x + column + 1, y + row + 1, colours[colour]);
            }
         }
      }
   }
}
