package com.valsalor.sgcraft.mod.worldgen.mixin;

import com.valsalor.sgcraft.mod.worldgen.StructureGates;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Hands each structure the game generates to [StructureGates], which may return it with a gate piece before it
/// is placed; the game has no event for this. Listed in `sgcraft.mixins.json`.
@Mixin(Structure.class)
abstract class StructureMixin {

    /**
     * At the return the start has all its pieces. Any structure that gets no gate comes back as
     * the same start.
     */
    @Inject(method = "generate", at = @At("RETURN"), cancellable = true)
    private void sgcraft$addGate(final CallbackInfoReturnable<StructureStart> info) {
        // The cast through `Object` is how a mixin refers to the instance it is merged into.
        info.setReturnValue(StructureGates.addTo((Structure) (Object) this, info.getReturnValue()));
    }
}
