// Stand-in for NeoForge's PlayerInteractEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a player uses something at a place. */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final BlockPos pos;

    protected PlayerInteractEvent(final Player player, final BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    /** Posted when a player uses a block, before the block or the held item act; canceled, neither does. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private InteractionResult result = InteractionResult.PASS;

        public RightClickBlock(final Player player, final BlockPos pos) {
            super(player, pos);
        }

        /** What the use counts as when the event is canceled. */
        public void setCancellationResult(final InteractionResult result) {
            this.result = result;
        }
    }
}
