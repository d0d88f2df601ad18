// Stand-in for Mixin's @Invoker: marks a mixin interface method that calls its target's (private) method; the host's Mixins agent wires it.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Invoker {
    /** The target method's name; empty means taken from the interface method's name. */
    String value() default "";
}
