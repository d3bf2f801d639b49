// Stand-in for Minecraft's FluidTags (not the real game): only the members the project calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

/** The game's fluid tags. */
public final class FluidTags {

    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, Identifier.fromNamespaceAndPath("minecraft", "water"));
    public static final TagKey<Fluid> LAVA = TagKey.create(Registries.FLUID, Identifier.fromNamespaceAndPath("minecraft", "lava"));

    private FluidTags() {
    }
}
