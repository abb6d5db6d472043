// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.EntityEvents (the real library is not available here).
package io.github.manasmods.manascore.skill.api;

public interface EntityEvents {
    /** How a projectile treats the entity it hit. */
    enum ProjectileHitResult {
        DEFAULT, HIT, HIT_NO_DAMAGE, PASS
    }
}
