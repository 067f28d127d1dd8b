// Stand-in for the Forge host (1.16.5), client side: the HUD being drawn, element by element.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraftforge.eventbus.api.Event;

/** One element of the HUD being drawn. */
public class RenderGameOverlayEvent extends Event {
    /** The HUD elements. */
    public enum ElementType {
        /**
         * Only this element exists here; Forge's enum lists every HUD part, such as health, food
         * and the crosshair.
         */
        BOSSHEALTH
    }

    private final MatrixStack pose;
    private final ElementType type;

    public RenderGameOverlayEvent(MatrixStack pose, ElementType type) {
        this.pose = pose;
        this.type = type;
    }

    /** The pose the HUD draws with. */
    public MatrixStack getMatrixStack() {
        return pose;
    }

    /** The element. */
    public ElementType getType() {
        return type;
    }

    /** After the element was drawn. */
    public static class Post extends RenderGameOverlayEvent {
        public Post(MatrixStack pose, ElementType type) {
            super(pose, type);
        }
    }
}
