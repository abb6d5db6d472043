/*
 * Picks and affects Mute Bell targets. waveTargets selects a cylinder along the user's gaze, while
 * field selects a sphere around the user. apply adds silence, curse, energy blockade and
 * optionally anti-magic, and records when the mute ends in the target's persistent data. isMuted
 * later checks that record against game time, dimension and the silence effect. Failures from the
 * effect registry or damage calls are caught and logged at a limited rate, so one bad target does
 * not abort a wave.
 */
package com.jalsavo.worldvoice.skills.ability;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class MuteBellSupport {
    /**
     * UNTIL holds the absolute game time at which the mute ends. DIMENSION is stored because game
     * time is compared per level.
     */
    private static final String UNTIL="WorldVoiceMuteBellMutedGameUntil";
    private static final String DIMENSION="WorldVoiceMuteBellMutedDimension";
    private static final System.Logger LOGGER=System.getLogger(MuteBellSupport.class.getName());
    /**
     * Holds the wall-clock millisecond time of the last warning and is shared by all callers.
     */
    private static long lastError;
    private MuteBellSupport(){}
    static boolean validTarget(LivingEntity p,LivingEntity v,boolean players){return WorldVoiceTargets.canTarget(p,v,players);}
    /**
     * Normalizes the look vector, falling back to +Z when it is zero-length or not finite.
     */
    static Vec3 direction(LivingEntity p){Vec3 v=p.getLookAngle(); double sq=v==null?0.0:v.lengthSqr(); return Double.isFinite(sq)&&sq>1.0e-8?v.scale(1.0/Math.sqrt(sq)):new Vec3(0.0,0.0,1.0);}    
    /**
     * The cylinder starts 1.1 above the user's feet. A target's box centre must be 0.75 to range
     * ahead along the gaze and within radius of the axis. With range 13 and radius 1.85, an entity
     * 10 ahead and 1 off the axis qualifies (1 ≤ 3.4225). Targets are sorted nearest first by feet
     * position, deduplicated by UUID and capped at max.
     */
    static List<LivingEntity> waveTargets(LivingEntity p,double range,double radius,int max,boolean players){Vec3 origin=p.position().add(0.0,1.1,0.0),dir=direction(p); HashSet<UUID>seen=new HashSet<>(); return p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(range+radius),v->validTarget(p,v,players)).stream().filter(v->{Vec3 rel=v.getBoundingBox().getCenter().subtract(origin); double along=dot(rel,dir); return along>=0.75&&along<=range&&rel.subtract(dir.scale(along)).lengthSqr()<=radius*radius;}).filter(p::hasLineOfSight).sorted(Comparator.comparingDouble(v->p.position().distanceToSqr(v.position()))).filter(v->seen.add(v.getUUID())).limit(max).toList();}  
    /**
     * Players are excluded here, and distance is measured feet to feet. Only targets where apply
     * reports a change are counted and marked.
     */
    static int field(LivingEntity p,double radius,int duration,int amp,int max,boolean antiMagic){HashSet<UUID>seen=new HashSet<>(); List<LivingEntity>targets=p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(radius),v->validTarget(p,v,false)).stream().filter(v->p.position().distanceToSqr(v.position())<=radius*radius).filter(p::hasLineOfSight).sorted(Comparator.comparingDouble(v->p.position().distanceToSqr(v.position()))).filter(v->seen.add(v.getUUID())).limit(max).toList(); int n=0; for(LivingEntity v:targets){if(apply(p,v,duration,amp,antiMagic)){n++;MuteBellVisuals.mark(v);}} return n;}     
    /**
     * Curse uses one amplifier lower (minimum 0), and anti-magic lasts half the duration (minimum
     * 40). The record is written only when silence was added. It keeps the later of the existing
     * expiry and the new one, so overlaps never shorten a mute. A 140-tick mute at game time 1000
     * ends at 1140.
     */
    static boolean apply(LivingEntity p,LivingEntity v,int duration,int amp,boolean antiMagic){if(p==null||p.level().isClientSide()||!p.isAlive()||!validTarget(p,v,true))return false; long old=isMuted(v)?v.getPersistentData().getLong(UNTIL):0L; boolean silence=add(p,v,TensuraMobEffects.SILENCE,duration,amp); boolean changed=silence; changed|=add(p,v,TensuraMobEffects.CURSE,duration,Math.max(0,amp-1)); changed|=add(p,v,TensuraMobEffects.ENERGY_BLOCKADE,duration,amp); if(antiMagic)changed|=add(p,v,TensuraMobEffects.ANTI_MAGIC,Math.max(40,duration/2),0); if(silence){CompoundTag n=v.getPersistentData(); n.putLong(UNTIL,Math.max(old,v.level().getGameTime()+duration)); n.putString(DIMENSION,v.level().dimension().location().toString()); n.putString("WorldVoiceMuteBellOwner",p.getUUID().toString()); n.remove("WorldVoiceMuteBellMutedUntil"); n.remove("WorldVoiceMuteBellPower");}return changed;}
    /**
     * A mute counts only if 1 to 190 ticks remain, the target is in the recorded dimension and
     * silence is still present.
     */
    static boolean isMuted(LivingEntity v){if(v==null||!v.isAlive()||v.isRemoved())return false; CompoundTag n=v.getPersistentData(); long remaining=n.getLong(UNTIL)-v.level().getGameTime(); if(remaining<=0L||remaining>190L||!v.level().dimension().location().toString().equals(n.getString(DIMENSION)))return false; try{return v.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));}catch(RuntimeException|LinkageError ex){log(ex);return false;}}
    static boolean hurt(LivingEntity p,LivingEntity v,float amount,boolean sonic){try{return sonic?WorldVoiceDamage.hurtSonic(p,v,amount):WorldVoiceDamage.hurtMagic(p,v,amount);}catch(RuntimeException|LinkageError ex){log(ex);return false;}}
    /**
     * The effect is neither ambient nor visible as particles, but it shows its icon; the user is
     * passed as the source.
     */
    private static boolean add(LivingEntity p,LivingEntity v,RegistrySupplier<MobEffect>effect,int duration,int amp){try{return v.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(effect),duration,amp,false,false,true),p);}catch(RuntimeException|LinkageError ex){log(ex);return false;}}
    private static double dot(Vec3 a,Vec3 b){return a.x*b.x+a.y*b.y+a.z*b.z;}
    // Rate-limited to one warning per minute.
    private static void log(Throwable ex){long now=System.currentTimeMillis();if(now-lastError>60000L){lastError=now;LOGGER.log(System.Logger.Level.WARNING,"Mute Bell could not complete a target damage or effect operation.",ex);}}    
}
