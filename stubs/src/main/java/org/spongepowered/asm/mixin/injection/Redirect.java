// Stand-in for the Mixin library's @Redirect (not the real library): only the members the project calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a handler the loader calls in place of the call {@link #at()} names in the target methods. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Redirect {

    String[] method();

    At at();
}
