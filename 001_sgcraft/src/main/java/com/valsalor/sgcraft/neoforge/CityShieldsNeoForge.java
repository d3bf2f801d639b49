package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.shield.CityShieldBlockEntity;

import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/// NeoForge game events for the city shields: a raised shield keeps a blast from the blocks and entities on the far
/// side of its walls.
@EventBusSubscriber(modid = SGCraft.MOD_ID)
public final class CityShieldsNeoForge {

    private CityShieldsNeoForge() {
    }

    @SubscribeEvent
    public static void shieldsStopBlasts(final ExplosionEvent.Detonate event) {
        final Vec3 center = event.getExplosion().center();
        // Blocks are judged from their centre, entities from their position; whatever is removed
        // here is spared by this blast.
        event.getAffectedBlocks().removeIf(pos -> CityShieldBlockEntity.sheltered(event.getLevel(), center, Vec3.atCenterOf(pos)));
        event.getAffectedEntities().removeIf(entity -> CityShieldBlockEntity.sheltered(event.getLevel(), center, entity.position()));
    }
}
