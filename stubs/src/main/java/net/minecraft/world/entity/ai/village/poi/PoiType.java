// Stand-in for Minecraft's PoiType (not the real game): only the members the project calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/** A kind of place villagers use (a job site, a bed, a bell): the block states that are one, how many villagers can claim it, and how near they must come. */
public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {

    public PoiType {
        matchingStates = Set.copyOf(matchingStates);
    }

    public boolean is(final BlockState state) {
        return this.matchingStates.contains(state);
    }
}
