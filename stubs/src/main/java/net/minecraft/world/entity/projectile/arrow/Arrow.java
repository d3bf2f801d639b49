// Stand-in for Minecraft's Arrow (not the real game): only the members the project calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An arrow. */
public class Arrow extends Entity {
    public Arrow(final EntityType<? extends Arrow> type, final Level level) {
        super(type, level);
    }

    /** Who shot it; damage it deals names its shooter through its damage source here. */
    public void setOwner(final @Nullable Entity owner) {
    }
}
