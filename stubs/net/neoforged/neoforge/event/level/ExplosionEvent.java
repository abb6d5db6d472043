// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent (the real mod loader is not available here).
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    /** Posted before the explosion affects anything; the affected list may be changed. */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> affected;

        public Detonate(Level level, Explosion explosion, List<Entity> affected) {
            super(level, explosion);
            this.affected = affected;
        }

        public List<Entity> getAffectedEntities() { return affected; }
    }
}
