// Stand-in for Minecraft's NaturalSpawner (not the real game): only the members the project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.chunk.LevelChunk;

/** How mobs spawn in the world by themselves: the game's world simulation, which isn't here, so nothing spawns. */
public final class NaturalSpawner {

    private NaturalSpawner() {
    }

    /** Tries to spawn mobs of the category around the position; none spawn here. */
    public static void spawnCategoryForPosition(final MobCategory category, final ServerLevel level, final LevelChunk chunk,
                                                final BlockPos pos, final SpawnPredicate filter, final AfterSpawnCallback callback) {
    }

    /** Whether a mob of the type may spawn at the place in the chunk. */
    @FunctionalInterface
    public interface SpawnPredicate {

        boolean test(EntityType<?> type, BlockPos pos, BlockPos at, LevelChunk chunk);
    }

    /** Told of each mob that spawned. */
    @FunctionalInterface
    public interface AfterSpawnCallback {

        void run(Mob mob, LevelChunk chunk);
    }
}
