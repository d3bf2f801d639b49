// Stand-in for Minecraft's LootContext (not the real game): only the members the project calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** What a loot table is rolled in: the world and the random numbers it draws. */
public class LootContext {

    private final ServerLevel level;
    private final RandomSource random;

    public LootContext(final ServerLevel level, final RandomSource random) {
        this.level = level;
        this.random = random;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    public RandomSource getRandom() {
        return this.random;
    }
}
