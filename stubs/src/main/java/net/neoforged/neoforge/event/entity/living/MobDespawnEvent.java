// Stand-in for NeoForge's MobDespawnEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Posted when a mob checks whether it despawns; the result can make it despawn, or keep it. */
public class MobDespawnEvent extends Event {
    private final Entity entity;
    private final Level level;
    private Result result = Result.DEFAULT;

    public MobDespawnEvent(final Entity entity, final Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public Level getLevel() {
        return this.level;
    }

    public Result getResult() {
        return this.result;
    }

    public void setResult(final Result result) {
        this.result = result;
    }

    public enum Result {
        ALLOW,
        DEFAULT,
        DENY
    }
}
