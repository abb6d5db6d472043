/*
 * Extends Mute Bell with a third mode, Soundless Requiem, a wide damaging wave that only a
 * mastered user can fire. Modes 0 and 1 go straight to the parent, which also counts down the
 * requiem timers this mode sets.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public class MuteBellSound extends MuteBellSkill {
    @Override public int getModes(ManasSkillInstance i){return 3;}
    /**
     * Mode 2 is handled here, and any other value is passed to the parent already sanitized to
     * three modes.
     */
    @Override public String getModeId(ManasSkillInstance i,int m){int v=sanitize(m,3); return v==2?"mute_bell.soundless_requiem":super.getModeId(i,v);}    
    @Override public double getMagiculeCost(LivingEntity p,ManasSkillInstance i,int m){int v=sanitize(m,3); return v==2?260.0:super.getMagiculeCost(p,i,v);}    
    @Override
    public void onPressed(ManasSkillInstance i,LivingEntity p,int key,int mode){
        if(i==null||p==null||p.level().isClientSide()||!p.isAlive()||p.isRemoved()||mode<0||mode>=3) return;
        if(mode!=2){super.onPressed(i,p,key,mode);return;}
        // An unmastered press is reported as blocked and stops before cooldown or cost.
        if(!i.isMastered(p)){blocked(i,p,mode,"mastery");i.markDirty();return;}
        if(cooldownBlocked(i,p,mode))return;
        if(!consumeMagicule(p,getMagiculeCost(p,i,mode))){i.markDirty();return;}
        int n=soundlessRequiem(p);
        feedback(i,p,"worldvoice_mute_bell",n>0?"Soundless Requiem: suppression wave released.":"Soundless Requiem: no eligible target affected. Cost and cooldown applied.",n>0?120:100);
        // The cooldown and both requiem timers are set whether or not anything was hit; the armed
        // timer is 80 on a hit and 40 otherwise.
        i.addMasteryPoint(p,n>0?0.16:0.05);cooldown(i,mode,500);i.getOrCreateTag().putInt("WorldVoiceMuteBellRequiemArmed",n>0?80:40); i.getOrCreateTag().putInt("WorldVoiceMuteBellRequiemTick",80);i.markDirty();
    }
    /**
     * The wave includes players, and targets that were already muted take 158 damage instead of
     * 128.
     */
    private static int soundlessRequiem(LivingEntity p){MuteBellVisuals.wave(p,18.0,4.25,true);int n=0; for(LivingEntity v:MuteBellSupport.waveTargets(p,18.0,4.25,7,true)){boolean muted=MuteBellSupport.isMuted(v); boolean ok=MuteBellSupport.apply(p,v,190,2,true); boolean hurt=MuteBellSupport.hurt(p,v,muted?158f:128f,true); if(ok||hurt){MuteBellVisuals.impact(v,true); n++;}} return n;}
}
