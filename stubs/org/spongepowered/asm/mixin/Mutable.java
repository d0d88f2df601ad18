// Stand-in for Mixin's @Mutable: marks an accessor that sets a final field of its target; the host's Mixins agent makes that field non-final.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mutable {
}
