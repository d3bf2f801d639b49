// Stand-in for Minecraft's LootContextParamSets (not the real game): only the members the project calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

import net.minecraft.util.context.ContextKeySet;

/** What each kind of loot table is rolled with. */
public final class LootContextParamSets {

    /** A chest's loot: rolled where the chest is. */
    public static final ContextKeySet CHEST = new ContextKeySet(Set.of(LootContextParams.ORIGIN));

    private LootContextParamSets() {
    }
}
