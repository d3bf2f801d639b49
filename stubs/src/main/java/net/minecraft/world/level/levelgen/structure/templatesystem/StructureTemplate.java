// Stand-in for Minecraft's StructureTemplate (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;

/** Blocks saved to be placed again; the templates here are empty, as no resources are read. */
public class StructureTemplate {

    /** Places the template's blocks with its origin at {@code pos}; whether it had anything to place. */
    public boolean placeInWorld(final WorldGenLevel level, final BlockPos pos, final BlockPos pivot,
                                final StructurePlaceSettings settings, final RandomSource random, final int flags) {
        return false;
    }
}
