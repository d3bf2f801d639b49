// Stand-in for Minecraft's LootContextParams (not the real game): only the members the project calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;

/** The values loot tables are rolled with. */
public final class LootContextParams {

    /** Where the loot is rolled, as a chest's middle. */
    public static final ContextKey<Vec3> ORIGIN = new ContextKey<>(Identifier.withDefaultNamespace("origin"));

    private LootContextParams() {
    }
}
