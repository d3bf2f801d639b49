// Stand-in for NeoForge's BlockCapability (not the real loader): only the members the project calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jspecify.annotations.Nullable;

/** Something blocks can offer through a side or other context, such as an energy handler, named by an id. */
public final class BlockCapability<T, C> {
    private final Identifier name;

    private BlockCapability(final Identifier name) {
        this.name = name;
    }

    /** A capability blocks offer through each of their sides (or none). */
    public static <T> BlockCapability<T, net.minecraft.core.Direction> createSided(final Identifier name, final Class<T> type) {
        return new BlockCapability<>(name);
    }

    public Identifier name() {
        return this.name;
    }

    /** The providers registered for it, by block entity type. */
    private final Map<BlockEntityType<?>, ICapabilityProvider<?, C, T>> providers = new HashMap<>();

    /** What the block entity at {@code pos} offers of it through the context, from its type's provider; null for nothing. */
    @SuppressWarnings("unchecked")
    public @Nullable T getCapability(final Level level, final BlockPos pos, final C context) {
        // Only a block entity's provider is asked here, while the game also asks providers
        // registered for the block.
        final BlockEntity entity = level.getBlockEntity(pos);
        final ICapabilityProvider<BlockEntity, C, T> provider =
                entity == null ? null : (ICapabilityProvider<BlockEntity, C, T>) this.providers.get(entity.getType());
        return provider == null ? null : provider.getCapability(entity, context);
    }

    void register(final BlockEntityType<?> type, final ICapabilityProvider<?, C, T> provider) {
        this.providers.put(type, provider);
    }
}
