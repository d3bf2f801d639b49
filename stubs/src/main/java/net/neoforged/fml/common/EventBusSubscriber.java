// Stand-in for NeoForge's EventBusSubscriber (not the real loader): only the members the project calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Marks a class whose static {@code @SubscribeEvent} methods the loader registers: on the mod's bus for its events
 * ({@link net.neoforged.fml.event.IModBusEvent}), else on the game's event bus.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {

    /** The mod the subscriber belongs to. */
    String modid() default "";

    /** The sides it is registered on; both by default. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
