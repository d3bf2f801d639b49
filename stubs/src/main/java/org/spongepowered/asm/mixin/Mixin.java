// Stand-in for the Mixin library's @Mixin (not the real library): only the members the project calls.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose members the loader merges into the target classes. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {

    /**
     * Required here; Mixin's own defaults to empty.
     */
    Class<?>[] value();
}
