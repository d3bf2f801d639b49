// Stand-in for Minecraft's Pig (not the real game): only the members the project calls.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A pig. */
public class Pig extends Mob {

    public Pig(final EntityType<? extends Pig> type, final Level level) {
        super(type, level);
    }

    @Override
    public float getMaxHealth() {
        return 10.0F;
    }
}
