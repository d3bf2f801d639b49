// Stand-in for Minecraft's GlobalPos (not the real game): only the members the project calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A block position in a named world. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {

    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(instance, GlobalPos::new));

    public static GlobalPos of(final ResourceKey<Level> dimension, final BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
