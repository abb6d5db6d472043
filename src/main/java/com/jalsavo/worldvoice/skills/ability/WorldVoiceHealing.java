/*
 * Heals a living entity on the logical server only when the amount is positive and finite and the
 * entity is alive, present, not a spectator and has finite positive health and max health. An
 * identity set marks entities currently inside heal, so a heal that reaches the same entity again
 * during entity.heal returns without acting. Failures are caught and logged at most once a minute.
 */
package com.jalsavo.worldvoice.skills.ability;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

/** Server-side healing that is protected against recursive healing of the same entity. */
public final class WorldVoiceHealing {
    /**
     * Identity semantics compare entities by reference, not equals; every access holds the set's
     * own lock.
     */
    private static final Set<LivingEntity> HEALING =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static long nextLog;
    private static final System.Logger LOGGER = System.getLogger(WorldVoiceHealing.class.getName());

    private WorldVoiceHealing() {}

    public static void heal(LivingEntity entity, float amount) {
        if (entity == null || !Float.isFinite(amount) || amount <= 0) return;

        synchronized (HEALING) {
            // add returns false when the entity is already being healed, which ends the nested
            // call.
            if (!HEALING.add(entity)) return;
        }
        try {
            if (entity.level().isClientSide || !entity.isAlive() || entity.isRemoved()
                    || entity.isSpectator()
                    || !Float.isFinite(entity.getHealth()) || entity.getHealth() <= 0
                    || !Float.isFinite(entity.getMaxHealth()) || entity.getMaxHealth() <= 0) return;
            entity.heal(amount);
        } catch (RuntimeException | LinkageError error) {
            synchronized (HEALING) {
                long now = System.nanoTime();
                if (nextLog == 0 || now - nextLog >= 0) {
                    nextLog = now + 60_000_000_000L;
                    LOGGER.log(System.Logger.Level.WARNING,
                            "World Voice healing hook failed; ability state is retained.", error);
                }
            }
        } finally {
            synchronized (HEALING) {
                // Runs after the early return inside try as well, so no entity stays marked.
                HEALING.remove(entity);
            }
        }
    }
}
