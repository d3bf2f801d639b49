// Stand-in for NeoForge's MobSpawnEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Posted as a mob spawns. */
public abstract class MobSpawnEvent extends Event {
    private final Entity entity;
    private final Level level;

    protected MobSpawnEvent(final Entity entity, final Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public Level getLevel() {
        return this.level;
    }

    /** Posted when a naturally spawning mob's place is checked; the result can pass or fail it outright. */
    public static class PositionCheck extends MobSpawnEvent {
        private Result result = Result.DEFAULT;

        public PositionCheck(final Entity entity, final Level level) {
            super(entity, level);
        }

        public Result getResult() {
            return this.result;
        }

        public void setResult(final Result result) {
            this.result = result;
        }

        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }
    }
}
