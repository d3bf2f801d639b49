// Stand-in for NeoForge's BreakBlockEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a player breaks a block; canceling it keeps the block. */
public class BreakBlockEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final BlockPos pos;
    private final Player player;

    public BreakBlockEvent(final Level level, final BlockPos pos, final Player player) {
        this.level = level;
        this.pos = pos;
        this.player = player;
    }

    public Level getLevel() {
        return this.level;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public Player getPlayer() {
        return this.player;
    }
}
