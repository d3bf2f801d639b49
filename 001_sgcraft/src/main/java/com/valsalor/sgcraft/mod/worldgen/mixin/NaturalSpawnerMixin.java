package com.valsalor.sgcraft.mod.worldgen.mixin;

import com.valsalor.sgcraft.mod.malp.MalpLinks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/// Natural spawning measures a place from the nearest player, refusing a mob too near or too far from every player
/// before any event is posted; a loaded MALP counts as a player there ([MalpLinks#spawnDistanceSqr]). The game has
/// no event for this. Listed in `sgcraft.mixins.json`.
@Mixin(NaturalSpawner.class)
abstract class NaturalSpawnerMixin {

    /**
     * Each player's distance in the spawn check is replaced by what `MalpLinks` returns for that
     * player and place. The cast holds because natural spawning runs in server worlds.
     */
    @Redirect(method = "spawnCategoryForPosition",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;distanceToSqr(DDD)D"))
    private static double sgcraft$nearestMalp(final Player player, final double x, final double y, final double z) {
        return MalpLinks.spawnDistanceSqr((ServerLevel) player.level(), player.position(), new Vec3(x, y, z));
    }
}
