/*
 * Takes the caster's max EP, scales it by the instance's "scale" value and sets it as the field's
 * EP. The strong flag raises the EP multiplier, fear duration and size, and the field is added to
 * the level.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Spawns a short-lived mortal fear haki field around the Scapegoat caster, at most once per tick.
 */
public final class ScapegoatFear {
    /**
     * Holds the last pulse tick per caster; weak keys let unloaded entities be collected.
     */
    private static final Map<LivingEntity,Long> LAST_PULSE=new WeakHashMap<>();
    private ScapegoatFear(){}

    public static void pulse(ManasSkillInstance instance,LivingEntity caster,boolean strong){
        if(instance==null||!(instance.getSkill() instanceof ScapegoatSkill skill)||caster==null
                ||caster.level().isClientSide||!caster.isAlive()||caster.isRemoved()||caster.isSpectator())return;
        long now=caster.level().getGameTime();
        // The tick is recorded before the try block, so a pulse that fails still counts as this
        // tick's pulse.
        if(LAST_PULSE.getOrDefault(caster,Long.MIN_VALUE)==now)return;LAST_PULSE.put(caster,now);
        try{
            double max=EnergyHelper.getMaxEP(caster),scale=instance.getOrCreateTag().getDouble("scale");
            if(!Double.isFinite(max)||max<=0||!Double.isFinite(scale)||scale<0)return;
            // A scale of 0, which is also the value when the key is missing, keeps full EP;
            // otherwise scale is capped at 1, so 0.4 gives 40%.
            max*=scale==0?1:Math.min(1,scale);
            HakiField field=new HakiField(caster.level(),caster);
            field.getPersistentData().putBoolean(WorldVoiceProjectileTargets.FEAR,true);
            field.setVariant(HakiField.HakiVariant.MORTAL_FEAR);
            field.setSkill(caster,instance,skill,strong?1:0);
            field.setEp(max);
            field.setEpDifferenceMultiplier(strong?1.15:0.75);
            field.setFearDuration(strong?55:35);
            field.setTickEachHit(5);
            // Effect size is relative to a 1.8-block-tall body.
            field.setEffectSizeMultiplier(caster.getBbHeight()/1.8f);
            field.setSize(strong?24.0F:16.0F);
            field.setLife(16);
            // The field is centred at the caster's mid-height.
            field.setPos(caster.position().add(0,caster.getBbHeight()/2,0));
            caster.level().addFreshEntity(field);
        }catch(RuntimeException|LinkageError failure){WorldVoiceTargets.log(failure);}
    }
}
