/*
 * Runs Scapegoat's timed ward. cast spends magicule and writes start, end, next heal time and
 * dimension under STATE on the skill instance, and remaining and active derive everything from
 * that tag, the current game time and the current dimension. The event handlers look the instance
 * up with find and use blocks to cancel incoming damage, zero final damage and cancel death. tick
 * gives periodic small heals and clears the state once remaining reaches zero, and login, logout
 * and dimension changes also clear it.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.deathward.DeathwardSync;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Timed damage and death ward for Scapegoat.
 *
 * Duration, next heal time, and dimension identity persist on the learned Manas instance.
 * The runtime casting set guards only the cast-spend/apply critical section.
 */
@EventBusSubscriber(modid="worldvoice_skills")
public final class ScapegoatDeathward {
    /**
     * END, stored as "Until", holds start plus the window; HEAL holds the next game tick a renewal
     * heal is due.
     */
    public static final String STATE="WorldVoiceScapegoatDeathward",START="Start",END="Until",
        DIM="Dimension",HEAL="NextHeal";
    /**
     * Identity-based, so instances are matched by reference rather than by equals.
     */
    private static final Set<ManasSkillInstance> CASTING=
        Collections.newSetFromMap(new IdentityHashMap<>());
    private static final System.Logger LOGGER=System.getLogger(ScapegoatDeathward.class.getName());
    /**
     * nanoTime deadline for the next warning; 0 means nothing has been logged yet.
     */
    private static long nextLog;
    private ScapegoatDeathward(){}

    public static boolean cast(ManasSkillInstance inst,LivingEntity owner){
        // add returns false if this instance is already mid-cast, so a nested cast fails at once;
        // finally always removes it again.
        if(!usable(inst,owner)||!owner.isAlive()||inst.onCoolDown(1)
                ||!CASTING.add(inst))return false;
        try{
            // A running ward blocks recasting, reporting "deathward_active" instead of refreshing
            // the ward.
            if(remaining(inst,owner)>0){
                WorldVoiceBaseSkill.blocked(inst,owner,1,"deathward_active");return false;
            }
            Level castLevel=owner.level();
            long start=castLevel.getGameTime();
            // The window is 360 ticks when mastered and 260 otherwise; duration treats only these
            // two windows as valid.
            int window=inst.isMastered(owner)?360:260;
            // The overflow check comes before spending so that start+window fits in a long.
            if(start>Long.MAX_VALUE-window||!WorldVoiceBaseSkill.trySpendMagicule(owner,1000.0))return false;
            // Revalidate after spending before applying the ward.
            if(!CASTING.contains(inst)||!usable(inst,owner)||!owner.isAlive()||owner.level()!=castLevel)
                return false;
            // Game time is read again after the spend and checked for overflow again; this later
            // value is the one stored.
            start=owner.level().getGameTime();
            if(start>Long.MAX_VALUE-window)return false;
            CompoundTag state=new CompoundTag();
            state.putLong(START,start);state.putLong(END,start+window);
            // The first heal is due 20 ticks after start, which matches tick's lower bound of
            // START+20.
            state.putLong(HEAL,start+20L);
            // The dimension is kept as its resource location string, which remaining and tick
            // compare against.
            state.putString(DIM,owner.level().dimension().location().toString());
            inst.getOrCreateTag().put(STATE,state);
            discardLegacy(inst);
            WorldVoiceAdvancedSkill.cooldown(inst,1,
                inst.isMastered(owner)?420:
                    520);
            inst.addMasteryPoint(owner,0.13);inst.markDirty();
            DeathwardSync.update(owner,inst,true);
            ScapegoatVisuals.deathward(owner);
            ScapegoatFear.pulse(inst,owner,true);
            WorldVoiceFeedback.translatedNotice(owner,"deathward_on",60);
            // Heals a quarter of max health, limited to the health missing.
            healFraction(owner,0.25F);
            return true;
        }catch(RuntimeException|LinkageError failure){log(failure);return false;}
        finally{CASTING.remove(inst);}
    }

    public static CompoundTag read(ManasSkillInstance inst){
        // A missing instance or tag gives an empty compound, and its longs read as 0.
        return inst==null||inst.getTag()==null?new CompoundTag():
            inst.getTag().getCompound(STATE);
    }
    public static int duration(ManasSkillInstance inst){
        CompoundTag state=read(inst);long window=state.getLong(END)-state.getLong(START);
        // Any other difference, including 0 from an empty tag, yields 0, and 0 means no ward.
        return window==360L||window==260L?
            (int)window:0;
    }
    public static int remaining(ManasSkillInstance inst,LivingEntity owner){
        if(inst==null||owner==null||owner.level().isClientSide||owner.isRemoved()||owner.isSpectator())
            return 0;
        CompoundTag state=read(inst);long now=owner.level().getGameTime(),start=state.getLong(START),
            end=state.getLong(END);
        // Example: start 1000, end 1260, now 1100 in the stored dimension gives 160; at 1260, or
        // in another dimension, it gives 0.
        return duration(inst)!=0&&now>=start&&now<end&&owner.level().dimension().location().toString()
            .equals(state.getString(DIM))?(int)(end-now):0;
    }
    public static boolean active(ManasSkillInstance inst,LivingEntity owner){
        // Both the timing and the ownership must hold, so a ward on an instance the owner no
        // longer holds does nothing.
        return remaining(inst,owner)>0&&usable(inst,owner);
    }
    private static boolean usable(ManasSkillInstance inst,LivingEntity owner){
        try{return inst!=null&&inst.getSkill() instanceof ScapegoatSkill&&owner!=null
            &&!owner.level().isClientSide&&!owner.isRemoved()&&!owner.isSpectator()
            &&SkillAPI.getSkillsFrom(owner).getSkill(inst.getSkill()).orElse(null)==inst
            &&inst.canInteractSkill(owner);}
        catch(RuntimeException|LinkageError failure){log(failure);return false;}
    }

    public static ManasSkillInstance find(LivingEntity owner){
        if(owner==null||owner.level().isClientSide)return null;
        try{
            // Returns the first learned Scapegoat instance, or null if there is none or the lookup
            // fails.
            return SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream()
                .filter(instance->instance.getSkill() instanceof ScapegoatSkill)
                .findFirst().orElse(null);
        }catch(RuntimeException|LinkageError failure){log(failure);return null;}
    }
    public static void tick(ManasSkillInstance inst,LivingEntity owner){
        discardLegacy(inst);CompoundTag state=read(inst);if(state.isEmpty())return;
        // A heal needs a valid window, a due time already reached but not before START+20, the
        // same dimension, a living owner and a usable instance.
        long now=owner.level().getGameTime(),end=state.getLong(END),next=state.getLong(HEAL);
        // Renewal catches up by at most one due point per tick.
        if(duration(inst)>0&&now>=state.getLong(START)&&now<=end&&next<=now&&
            next>=state.getLong(START)+20L&&
            owner.level().dimension().location().toString().equals(state.getString(DIM))&&
            owner.isAlive()&&usable(inst,owner)){
            // The next due time counts from now, not from the old due time, so missed intervals
            // are not replayed. For example, a heal due at 1020 but ticked at 1050 sets the next
            // one to 1070. The value saturates at Long.MAX_VALUE.
            state.putLong(HEAL,now>Long.MAX_VALUE-20L?
                Long.MAX_VALUE:now+20L);
            // Each renewal heals 2% of max health, capped at the health missing.
            inst.markDirty();healFraction(owner,0.02F);
        }
        // Expiry, a dimension change, removal or spectating all give 0 here, which removes the
        // state and syncs a cleared ward.
        if(remaining(inst,owner)==0)clear(inst,owner);
    }
    private static void healFraction(LivingEntity owner,float fraction){
        float maximum=owner.getMaxHealth(),current=owner.getHealth();
        // Skips non-finite values, zero max health, owners at 0 health and owners already at full
        // health.
        if(Float.isFinite(maximum)&&Float.isFinite(current)&&maximum>0&&current>0&&current<maximum)
            WorldVoiceHealing.heal(owner,Math.min(maximum-current,maximum*fraction));
    }
    public static void discardLegacy(ManasSkillInstance inst){
        // Removes three older keys, marking the instance dirty only when one was actually present.
        if(inst==null||inst.getTag()==null)return;CompoundTag tag=inst.getTag();for(String key:new String[]{
            "WorldVoiceScapegoatFalseDeathReady","WorldVoiceScapegoatFalseDeathCd",
            "WorldVoiceScapegoatDeathGuard"})if(tag.contains(key)){tag.remove(key);inst.markDirty();}
    }
    public static void clear(ManasSkillInstance inst,LivingEntity owner){
        // Dropping the instance from CASTING makes any cast still in progress fail its post-spend
        // recheck.
        if(inst==null||owner==null||owner.level().isClientSide)return;CASTING.remove(inst);
        if(inst.getTag()!=null){inst.getTag().remove(STATE);discardLegacy(inst);inst.markDirty();}
        DeathwardSync.update(owner,null,true);
    }
    /**
     * When the owner has no Scapegoat, find returns null and clear returns without syncing.
     */
    public static void clear(LivingEntity owner){clear(find(owner),owner);}

    public static boolean blocks(ManasSkillInstance inst,LivingEntity owner,DamageSource source){
        // Damage tagged as bypassing invulnerability is never blocked.
        return source!=null&&!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)&&
            active(inst,owner);
    }

    public static boolean preventDeath(ManasSkillInstance inst,LivingEntity owner,DamageSource source){
        if(!blocks(inst,owner,source)||!Float.isFinite(owner.getMaxHealth())||owner.getMaxHealth()<=0)
            return false;
        // Health below 1 or non-finite is raised to 1, or to max health if that is smaller, so the
        // cancelled death leaves the owner alive.
        if(!Float.isFinite(owner.getHealth())||owner.getHealth()<1)
            owner.setHealth(Math.min(1,owner.getMaxHealth()));
        owner.resetFallDistance();
        return true;
    }

    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent event){
        // Hits that are already cancelled, non-finite or not positive are left untouched.
        if(event.isCanceled()||!Float.isFinite(event.getAmount())||event.getAmount()<=0)return;
        LivingEntity owner=event.getEntity();ManasSkillInstance inst=find(owner);
        if(!blocks(inst,owner,event.getSource()))return;
        // The amount is captured before it is zeroed, so recordWardHit receives the original
        // value.
        float prevented=event.getAmount();
        // Cancel the hit and record the amount that was stopped.
        event.setAmount(0);event.setCanceled(true);
        // The cast cannot fail on type, because blocks passed through usable, which requires a
        // ScapegoatSkill.
        try{((ScapegoatSkill)inst.getSkill()).recordWardHit(inst,owner,event.getSource(),prevented);}
        catch(RuntimeException|LinkageError failure){log(failure);}
    }

    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void finalDamage(LivingDamageEvent.Pre event){
        if(event.getNewDamage()>0&&blocks(find(event.getEntity()),event.getEntity(),event.getSource()))
            event.setNewDamage(0);
    }

    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event){
        // Running at highest priority, this cancels the death before lower-priority handlers see
        // it.
        if(!event.isCanceled()&&preventDeath(find(event.getEntity()),event.getEntity(),event.getSource()))
            event.setCanceled(true);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){clear(event.getEntity());}
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){clear(event.getEntity());}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){
        clear(event.getEntity());
    }
    /**
     * Logs at most one warning per 30 seconds. The deadline is compared by difference, which stays
     * correct if nanoTime wraps.
     */
    public static void log(Throwable failure){long now=System.nanoTime();if(nextLog==0||now-nextLog>=0){
        nextLog=now+30_000_000_000L;LOGGER.log(System.Logger.Level.WARNING,
            "Deathward could not complete an operation.",failure);}}
}
