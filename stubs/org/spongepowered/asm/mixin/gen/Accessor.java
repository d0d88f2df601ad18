// Stand-in for Mixin's @Accessor: marks a mixin interface method that reads or writes its target's (private) field; the host's Mixins agent wires it.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Accessor {
    /** The target field's name; empty means taken from the interface method's name. */
    String value() default "";
}
