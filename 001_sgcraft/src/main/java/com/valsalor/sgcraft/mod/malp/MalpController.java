package com.valsalor.sgcraft.mod.malp;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// What a player drives or watches MALPs from: a console, or a tablet in their hand.
public sealed interface MalpController {

    /// The signal from this controller, used by `player`, to a MALP at `at` in `malpWorld`, reaching `range` blocks.
    MalpSignal signal(ServerPlayer player, ResourceKey<Level> malpWorld, Vec3 at, int range);

    /// The console at `pos`; its signal goes out from the console.
    record Console(GlobalPos pos) implements MalpController {

        @Override
        public MalpSignal signal(final ServerPlayer player, final ResourceKey<Level> malpWorld, final Vec3 at, final int range) {
            // The signal goes out from the console block, wherever its user stands.
            return MalpSignal.between(this.pos, malpWorld, at, range);
        }
    }

    /// The tablet `stack`, held in `hand` and opened in `world`; its signal goes out from whoever holds it, and it
    /// works only while it stays in that hand and that world.
    record Tablet(InteractionHand hand, ItemStack stack, ResourceKey<Level> world) implements MalpController {

        @Override
        public MalpSignal signal(final ServerPlayer player, final ResourceKey<Level> malpWorld, final Vec3 at, final int range) {
            // The signal goes out from the holder's block position, so it moves with them.
            return MalpSignal.between(GlobalPos.of(player.level().dimension(), player.blockPosition()), malpWorld, at, range);
        }

        /// Whether the player still holds it where it was opened.
        public boolean held(final ServerPlayer player) {
            // Same stack object, not an equal one: a stack moved, split or replaced counts as no
            // longer held.
            return player.getItemInHand(this.hand) == this.stack && player.level().dimension().equals(this.world);
        }
    }
}
