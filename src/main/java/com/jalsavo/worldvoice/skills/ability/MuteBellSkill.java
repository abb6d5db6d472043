/*
 * Runs the Mute Bell skill, which has two pressed modes (a forward bell-strike wave and a timed
 * stillness field) and a toggled state that keeps a passive silencing field around the user.
 * Several countdowns are kept in the instance tag: mute field, stillness, quiet mind and the
 * requiem pair. onGameTick counts them down each tick, the toggle and presses raise them, and
 * onTakenDamage reads them to scale incoming damage. Per-tick work runs only through onGameTick,
 * with the engine's tick path switched off. Choosing targets and applying effects is left to
 * MuteBellSupport.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MuteBellSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {
    /**
     * TICK holds a running tick counter; pulses are scheduled by taking it modulo 20, 40 or 120.
     */
    private static final String TICK = "WorldVoiceMuteBellTick";
    private static final String SENSE_ACTIVE = "WorldVoiceMuteBellSenseActive";
    private static final String SENSE_AMOUNT = "WorldVoiceMuteBellSenseAmount";
    private static final String MUTE_FIELD = "WorldVoiceMuteBellField";
    private static final String STILLNESS = "WorldVoiceMuteBellStillness";
    private static final String QUIET_MIND = "WorldVoiceMuteBellQuietMind";

    public MuteBellSkill() { super(135000.0); }
    public int getModes(ManasSkillInstance i) { return 2; }
    /**
     * Mode 1 maps to stillness; any other value sanitize returns maps to bell strike.
     */
    public String getModeId(ManasSkillInstance i, int m) { return sanitize(m, 2) == 1 ? "mute_bell.stillness" : "mute_bell.bell_strike"; }

    public double getMagiculeCost(LivingEntity o, ManasSkillInstance i, int m) { return sanitize(m, 2) == 1 ? 110.0 : 35.0; }

    @Override
    public void onToggleOn(ManasSkillInstance i, LivingEntity p) {
        if (i == null || bad(p)) return;
        boolean m = i.isMastered(p);
        CompoundTag t = i.getOrCreateTag();
        // Math.max means toggling on never shortens a longer timer. A stillness press that set
        // quiet mind to 180 keeps 180, not 100.
        t.putInt(MUTE_FIELD, Math.max(t.getInt(MUTE_FIELD), m ? 160 : 120));
        t.putInt(QUIET_MIND, Math.max(t.getInt(QUIET_MIND), m ? 140 : 100));
        syncPresenceSense(i, p, SENSE_ACTIVE, SENSE_AMOUNT, true, m ? 0.42 : 0.28);
        MuteBellVisuals.field(p, m ? 5.5 : 4.5, true, false);
        feedback(i,p,"worldvoice_mute_bell","The room forgets how to speak.",90);
        i.addMasteryPoint(p,0.035);
        i.markDirty();
    }

    @Override
    public void onToggleOff(ManasSkillInstance i, LivingEntity p) {
        if (i == null || bad(p)) return;
        syncPresenceSense(i, p, SENSE_ACTIVE, SENSE_AMOUNT, false, 0.0);
        feedback(i,p,"worldvoice_mute_bell","The silence folds inward.",90);
        i.markDirty();
    }


    @Override
    public void onForgetSkill(ManasSkillInstance i, LivingEntity p) {
        // The try/finally turns presence sense off and marks the instance dirty even if the parent
        // forget throws.
        if (i == null || p == null || p.level().isClientSide()) return;
        try { super.onForgetSkill(i, p); }
        finally { syncPresenceSense(i, p, SENSE_ACTIVE, SENSE_AMOUNT, false, 0.0); i.markDirty(); }
    }

    @Override
    public final boolean canTick(ManasSkillInstance i, LivingEntity p) { return false; }

    @Override
    public final void onTick(ManasSkillInstance i, LivingEntity p) { }

    @Override
    public void onGameTick(ManasSkillInstance i, LivingEntity p) {
        if (i == null || bad(p)) return;
        boolean m = i.isMastered(p);
        CompoundTag t = i.getOrCreateTag();
        int k = t.getInt(TICK);
        // The counter wraps to 0 before reaching 2,000,000,000, and a negative stored value
        // restarts at 0, so the modulo checks below never see a negative k.
        k = k >= 0 && k < 2000000000 ? k + 1 : 0;
        t.putInt(TICK, k);
        // Timers are decremented before the toggled branch raises field and quiet mind back to at
        // least 90/120. They therefore only run down once the toggle is off.
        dec(t, MUTE_FIELD); dec(t, STILLNESS); dec(t, QUIET_MIND);
        dec(t, "WorldVoiceMuteBellRequiemArmed"); dec(t, "WorldVoiceMuteBellRequiemTick");
        if (i.isToggled()) {
            syncPresenceSense(i, p, SENSE_ACTIVE, SENSE_AMOUNT, true, m ? 0.42 : 0.28);
            t.putInt(MUTE_FIELD, Math.max(t.getInt(MUTE_FIELD), m ? 120 : 90));
            t.putInt(QUIET_MIND, Math.max(t.getInt(QUIET_MIND), m ? 120 : 90));
            // The field pulses every 40 ticks, but visuals only show when k is also a multiple of
            // 120 and something was hit. At k=80 it pulses silently; at k=120 it pulses with
            // visuals if n>0.
            if (k % 40 == 0) {
                int n = applyMuteField(p, m ? 5.5 : 4.5, m ? 80 : 60, m ? 1 : 0, m ? 5 : 4, false);
                if (n > 0 && k % 120 == 0) MuteBellVisuals.field(p, m ? 5.5 : 4.5, false, false);
                i.addMasteryPoint(p,0.012);
            }
        } else syncPresenceSense(i, p, SENSE_ACTIVE, SENSE_AMOUNT, false, 0.0);
        // Stillness pulses every 20 ticks while its timer is positive, whether or not the skill is
        // toggled. Visuals show on any hit or every 40 ticks.
        if (t.getInt(STILLNESS) > 0 && k % 20 == 0) {
            int n = applyMuteField(p, m ? 8.5 : 7.0, m ? 120 : 100, m ? 2 : 1, m ? 10 : 8, true);
            if (n > 0 || k % 40 == 0) MuteBellVisuals.field(p, m ? 8.5 : 7.0, false, true);
            i.addMasteryPoint(p,0.020);
        }
        i.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance i, LivingEntity p, int key, int mode) {
        // Out-of-range modes are rejected before sanitize, so they cannot be clamped into a valid
        // mode.
        if (i == null || p == null || !p.isAlive() || mode < 0 || mode >= 2) return;
        if (i == null || bad(p)) return;
        int m = sanitize(mode, 2);
        if (cooldownBlocked(i, p, m)) return;
        boolean mastered = i.isMastered(p); CompoundTag t=i.getOrCreateTag();
        if (m == 0 && !i.onCoolDown(m)) {
            // Magicule is spent before the effect. If spending fails, the method returns without a
            // cooldown or mastery.
            if (!consumeMagicule(p, getMagiculeCost(p,i,m))) { i.markDirty(); return; }
            int n = bellStrike(i,p,mastered);
            if (n > 0) feedback(i,p,"worldvoice_mute_bell","Recovery goes silent.",70);
            else feedback(i,p,"worldvoice_mute_bell","Bell Strike: no eligible target affected. Cost and cooldown applied.",70);
            // Cost, cooldown and a smaller mastery gain (0.04 rather than 0.09) still apply when
            // nothing was hit.
            cooldown(i,m,mastered?150:180); i.addMasteryPoint(p,n>0?0.09:0.04);
        } else if (m == 1 && !i.onCoolDown(m)) {
            if (!consumeMagicule(p, getMagiculeCost(p,i,m))) { i.markDirty(); return; }
            // Stillness sets its timers outright rather than with max, so each press restarts them
            // at full length. It fires one field at once; later pulses come from onGameTick.
            t.putInt(STILLNESS,mastered?200:160); t.putInt(QUIET_MIND,mastered?220:180);
            int n=applyMuteField(p,mastered?9.0:7.5,mastered?140:110,mastered?2:1,mastered?12:9,true);
            MuteBellVisuals.field(p,mastered?9.0:7.5,true,true);
            feedback(i,p,"worldvoice_mute_bell",n>0?"Stillness: suppression field active.":"Stillness: field active, awaiting eligible targets.",100);
            cooldown(i,m,mastered?500:600); i.addMasteryPoint(p,0.13);
        }
        i.markDirty();
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance i, LivingEntity p, LivingEntity v, DamageSource s, Changeable<Float> d) {
        // Damage is never changed here; mastery is granted only when a valid target that is
        // currently muted is hit.
        if (i == null || bad(p) || !positiveDamage(d) || !WorldVoiceTargets.canTarget(p, v, true)) return true;
        if (MuteBellSupport.isMuted(v)) i.addMasteryPoint(p,0.012);
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance i, LivingEntity p, DamageSource s, Changeable<Float> d) {
        // Damage that bypasses invulnerability passes through unscaled.
        if (i == null || bad(p) || !positiveDamage(d) || s == null || s.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        // A hit is strong when it reaches max(14, a quarter of max health). With 100 max health
        // the threshold is 25; with 40 it is 14.
        CompoundTag t=i.getOrCreateTag(); boolean m=i.isMastered(p); float dmg=value(d); Entity raw=s==null?null:s.getEntity(); LivingEntity src=raw instanceof LivingEntity le?le:null; boolean strong=dmg>=Math.max(14f,p.getMaxHealth()*0.25f); float mul=1f;
        // Each source of reduction narrows mul by taking the minimum, so the single strongest
        // reduction wins and reductions do not stack. Unmastered, with stillness active, a strong
        // hit from a muted attacker while toggled gives min(0.42, 0.72, 0.65) = 0.42.
        if (t.getInt(STILLNESS)>0){mul=Math.min(mul,strong?(m?0.34f:0.42f):(m?0.52f:0.60f)); t.putInt(QUIET_MIND,Math.max(t.getInt(QUIET_MIND),m?160:120)); if(strong)feedback(i,p,"worldvoice_mute_bell","The pressure dies in silence.",100);}
        if (i.isToggled()||t.getInt(MUTE_FIELD)>0) mul=Math.min(mul,strong?(m?0.62f:0.72f):(m?0.74f:0.82f));
        if (src!=null && MuteBellSupport.isMuted(src)){mul=Math.min(mul,m?0.55f:0.65f); if(strong)feedback(i,p,"worldvoice_mute_bell","Muted pressure breaks apart.",90);}
        // A strong hit while toggled extends the field to at least 140/100 and mutes a living
        // attacker in return.
        if (strong&&i.isToggled()){t.putInt(MUTE_FIELD,Math.max(t.getInt(MUTE_FIELD),m?140:100)); if(src!=null) MuteBellSupport.apply(p,src,m?90:70,m?1:0,false); MuteBellVisuals.guard(p); i.addMasteryPoint(p,0.04);}  
        if(mul<1f) multiply(d,Math.max(m?0.30f:0.36f,mul)); i.markDirty(); return true;
    }

    @Override public void onSkillMastered(ManasSkillInstance i, LivingEntity p){super.onSkillMastered(i,p); if(i==null||bad(p))return; feedback(i,p,"worldvoice_mute_bell","The bell rings without sound.",200); MuteBellVisuals.field(p,5.5,true,true);}  

    /**
     * The wave reaches 16 or 13 blocks with a 2.25 or 1.85 radius and hits up to 7 or 5 targets. A
     * target counts if effects were added or damage landed.
     */
    private static int bellStrike(ManasSkillInstance i,LivingEntity p,boolean m){double range=m?16.0:13.0,width=m?2.25:1.85; MuteBellVisuals.wave(p,range,width,false); int n=0;
        for(LivingEntity v:MuteBellSupport.waveTargets(p,range,width,m?7:5,false)){boolean ok=MuteBellSupport.apply(p,v,m?180:140,m?2:1,true); boolean hurt=MuteBellSupport.hurt(p,v,m?10f:6f,false); if(ok||hurt){MuteBellVisuals.impact(v,false); n++;}}
        return n;}
    private static int applyMuteField(LivingEntity p,double radius,int duration,int amp,int max,boolean anti){return MuteBellSupport.field(p,radius,duration,amp,max,anti);}    

    protected static boolean consumeMagicule(LivingEntity player, double amount) {
        return trySpendMagicule(player, amount);
    }
    private static boolean positiveDamage(Changeable<Float> d){float value=value(d); return Float.isFinite(value)&&value>0f;}
    // Counts a positive timer down by one; negative values are reset to zero.
    private static void dec(CompoundTag t,String k){int v=t.getInt(k); if(v!=0)t.putInt(k,Math.max(0,v-(v>0?1:0)));}
    /**
     * Covers null, missing level, client side, dead and removed users; each server-side handler
     * returns early on it.
     */
    private static boolean bad(LivingEntity p){return p==null||p.level()==null||p.level().isClientSide()||!p.isAlive()||p.isRemoved();}
}
