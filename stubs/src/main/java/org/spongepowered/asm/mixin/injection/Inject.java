// Stand-in for the Mixin library's @Inject (not the real library): only the members the project calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a handler the loader calls from the target methods, at the points given. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {

    String[] method();

    At[] at();

    /** Whether the handler may cancel the target or set what it returns. */
    boolean cancellable() default false;
}
