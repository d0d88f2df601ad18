// Stand-in for Mixin's @At: where an injection lands (e.g. "HEAD", "TAIL"); kept for the annotations, not applied here.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();
}
