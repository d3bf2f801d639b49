// Stand-in for the Mixin library's @At (not the real library): only the members the project calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where in a target method a handler is called, as "HEAD", "RETURN" and so on; for "INVOKE", the call's target. */
@Retention(RetentionPolicy.CLASS)
public @interface At {

    String value();

    String target() default "";
}
