// Stand-in for ManasCore's io.github.manasmods.manascore.ManasCore (the real library is not available here).
package io.github.manasmods.manascore;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** The library's game-bus listeners: skill and race ticks, damage and death hooks. */
public final class ManasCore {
    private ManasCore() { }

    /** Called once by the stand-in loader at start. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, EntityTickEvent.Post.class, ManasCore::onEntityTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, LivingIncomingDamageEvent.class, ManasCore::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, LivingDeathEvent.class, ManasCore::onDeath);
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide) {
            SkillAPI.getSkillsFrom(living).tick();
            RaceAPI.getRaceFrom(living).tick();
        }
    }

    /** The attacker's onDamageEntity, then the victim's onTakenDamage, share one amount; any false cancels. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        Changeable<Float> amount = Changeable.of(event.getAmount());
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim) {
            SkillStorage skills = SkillAPI.getSkillsFrom(attacker);
            for (ManasSkillInstance instance : List.copyOf(skills.getLearnedSkills())) {
                boolean proceed = instance.getSkill().onDamageEntity(instance, attacker, victim, source, amount);
                skills.checkAndMarkDirty(instance);
                if (!proceed) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(victim);
        for (ManasSkillInstance instance : List.copyOf(skills.getLearnedSkills())) {
            boolean proceed = instance.getSkill().onTakenDamage(instance, victim, source, amount);
            skills.checkAndMarkDirty(instance);
            if (!proceed) {
                event.setCanceled(true);
                return;
            }
        }
        event.setAmount(amount.isEmpty() ? 0F : amount.get());
    }

    /** The dying entity's onDeath hooks; any false cancels the death. */
    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance instance : List.copyOf(skills.getLearnedSkills())) {
            boolean proceed = instance.getSkill().onDeath(instance, entity, event.getSource());
            skills.checkAndMarkDirty(instance);
            if (!proceed) {
                event.setCanceled(true);
                return;
            }
        }
    }
}
