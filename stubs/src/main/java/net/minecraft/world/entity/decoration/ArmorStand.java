// Stand-in for Minecraft's ArmorStand (not the real game): only the members the project calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An armour stand. */
public class ArmorStand extends LivingEntity {

    public ArmorStand(final EntityType<? extends ArmorStand> type, final Level level) {
        super(type, level);
    }
}
