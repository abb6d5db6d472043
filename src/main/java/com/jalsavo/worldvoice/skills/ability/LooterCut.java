/*
 * Deals magic damage for the Looter skill and measures how much of it landed. hurt builds a fresh
 * Tensura magic damage source, registers it with a Hit record in a per-thread identity map, then
 * calls target.hurt. While that call runs, the two event methods receive Pre and Post events for
 * that source, find the Hit by source identity, and fill in prior health and dealt damage. The
 * entry is removed when hurt returns, so lookups match only while the hit is in flight.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Deals tracked magic damage through Tensura's damage sources and reports the damage actually dealt. */
public final class LooterCut {
    private static final ThreadLocal<Map<DamageSource, Hit>> HITS = new ThreadLocal<>();

    private LooterCut() {}

    /**
     * Lets other code recognise a source created by an in-flight hurt call on this thread.
     */
    public static boolean isCut(DamageSource source) {
        return HITS.get() != null && HITS.get().containsKey(source);
    }

    /** Applies one tracked hit and returns the final damage, capped at the target's prior health. */
    public static float hurt(LivingEntity caster, LivingEntity target, float amount) {
        // Non-finite, zero or negative amounts, and targets that canTarget rejects, return 0
        // without calling hurt.
        if (!Float.isFinite(amount) || amount <= 0F || !WorldVoiceTargets.canTarget(caster, target, false)) return 0F;
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(caster.level(), DamageTypes.MAGIC, caster);
        Hit hit = new Hit(target);
        Map<DamageSource, Hit> active = HITS.get();
        // A map rather than a single slot keeps an outer entry alive while a nested hurt runs
        // inside it.
        if (active == null) HITS.set(active = new IdentityHashMap<>());
        active.put(source, hit);
        try {
            target.hurt(source, amount);
        } catch (RuntimeException | LinkageError exception) {
            LooterSkill.log(exception);
        } finally {
            // Removal runs even when hurt throws, and the thread-local is cleared only after the
            // last nested entry is gone.
            active.remove(source);
            if (active.isEmpty()) HITS.remove();
        }
        // This stays 0 when no Post event for this source arrived.
        return hit.damage;
    }

    public static void beforeDamage(LivingDamageEvent.Pre event) {
        Hit hit = HITS.get() == null ? null : HITS.get().get(event.getSource());
        // The target check ignores the same source reaching another entity, and confirmed stops
        // later events from overwriting the first.
        if (hit == null || hit.target != event.getEntity() || hit.confirmed) return;
        float before = event.getEntity().getHealth();
        hit.health = Float.isFinite(before) ? Math.max(0F, before) : 0F;
    }

    public static void afterDamage(LivingDamageEvent.Post event) {
        Hit hit = HITS.get() == null ? null : HITS.get().get(event.getSource());
        if (hit == null || hit.target != event.getEntity() || hit.confirmed) return;
        hit.confirmed = true;
        float dealt = event.getNewDamage();
        // Dealt damage is capped at the health read in Pre, so 6 health and 10 new damage report
        // 6. If Pre never ran, health is still 0 and the result is 0.
        hit.damage = Float.isFinite(dealt) ? Math.min(hit.health, Math.max(0F, dealt)) : 0F;
    }

    private static final class Hit {
        final LivingEntity target;
        float health;
        float damage;
        boolean confirmed;

        Hit(LivingEntity target) {
            this.target = target;
        }
    }
}
