package telretra.editor.client;

import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;

/** The seam entity renderers are registered through: each call adds a renderer
 *  factory for one entity type. */
@FunctionalInterface
public interface RendererSink {

    <T extends Entity> void add(EntityType<? extends T> type, Function<EntityRendererManager, EntityRenderer<? super T>> factory);
}
