// Stand-in for Minecraft's Holder (not the real game): only the members the project calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registered value together with its key. */
public interface Holder<T> {

    T value();

    /** Whether the value is registered under {@code key}. */
    boolean is(ResourceKey<T> key);
}
