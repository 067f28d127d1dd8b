// Stand-in for the Forge host (1.16.5): marks a member that only one physical side has.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A member present only on side {@link #value()}; the stand-in keeps it on both. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface OnlyIn {
    /**
     * Only methods can carry it here; Forge's annotation also goes on types, fields and
     * constructors.
     */
    Dist value();
}
