// Stand-in for Minecraft's ReloadableServerRegistries (not the real game): only the members the project calls.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** What data packs load and reload with the server; here nothing is loaded. */
public final class ReloadableServerRegistries {

    private ReloadableServerRegistries() {
    }

    /** The loaded values. */
    public static final class Holder {

        /** The loot table under the key; the empty table when there is none. */
        public LootTable getLootTable(final ResourceKey<LootTable> key) {
            // Always empty here; Minecraft returns the loaded table.
            return LootTable.EMPTY;
        }
    }
}
