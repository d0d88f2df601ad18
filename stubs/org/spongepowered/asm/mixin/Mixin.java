// Stand-in for Mixin's @Mixin: names the classes a mixin targets; the host's Mixins agent reads it.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixin {
    /**
     * Only value is kept; Mixin's own annotation also has targets, priority and remap.
     */
    Class<?>[] value() default {};
}
