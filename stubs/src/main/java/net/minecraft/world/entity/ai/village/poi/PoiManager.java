// Stand-in for Minecraft's PoiManager (not the real game): only the members the project calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

/** A world's places villagers use; here worked out from the block at the position and the registered kinds. */
public class PoiManager {

    private final ServerLevel level;

    public PoiManager(final ServerLevel level) {
        this.level = level;
    }

    /** The kind of place the block at {@code pos} is, if any. */
    public Optional<Holder<PoiType>> getType(final BlockPos pos) {
        final Registry<PoiType> types = this.level.registryAccess().lookupOrThrow(Registries.POINT_OF_INTEREST_TYPE);
        return types.stream().filter(type -> type.is(this.level.getBlockState(pos))).findFirst()
                .map(type -> new Holder.Reference<>(ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, types.getKey(type)), type));
    }
}
