// Stand-in for the Forge host (1.16.5): marks the listener methods that IEventBus.register finds.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A listener method: one parameter, the event it listens to. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    /**
     * Forge's annotation also has a receiveCanceled element, which this stub lacks.
     */
    EventPriority priority() default EventPriority.NORMAL;
}
