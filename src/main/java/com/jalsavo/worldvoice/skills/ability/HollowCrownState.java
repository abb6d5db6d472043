/*
 * Stores Hollow Crown state in two places. Mark slots in the skill instance tag hold pressure and
 * taunt deadlines per target and dimension. A control record in a mob's persistent data names the
 * owner that mob is locked onto. Deadlines are absolute game times checked by live, so old ones
 * stop counting without cleanup, and a server tick handler drops any control whose conditions have
 * lapsed.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "worldvoice_skills")
public final class HollowCrownState {
    private static final String MARKS = "WorldVoiceHollowCrownMarks";
    private static final String CONTROL = "WorldVoiceHollowCrownControl";
    /**
     * Number of mark slots, keyed "0" to "31"; when every slot is taken, mark overwrites the one
     * whose later deadline comes soonest.
     */
    private static final int CAP = 32;
    private HollowCrownState() {}

    static void mark(ManasSkillInstance inst, LivingEntity owner, LivingEntity target,
                     int duration, boolean taunt) {
        // Pruning first empties expired and other-dimension slots so the scan below can reuse
        // them.
        prune(inst, owner);
        CompoundTag marks = inst.getOrCreateTag().getCompound(MARKS);
        String id = target.getUUID().toString(); String dim = dimension(owner);
        // Empty slots read as deadline 0, so the first empty slot is chosen unless the target
        // already has a slot, which always wins.
        String free = "0"; long oldest = Long.MAX_VALUE; CompoundTag found = null;
        for (int i = 0; i < CAP; i++) {
            String key = Integer.toString(i); CompoundTag data = marks.getCompound(key);
            if (id.equals(data.getString("Target")) && dim.equals(data.getString("Dimension"))) { free = key; found = data; break; }
            long end = Math.max(data.getLong("PressureUntil"), data.getLong("TauntUntil"));
            if (end < oldest) { oldest = end; free = key; }
        }
        if (found == null) found = new CompoundTag();
        found.putString("Target", id);
        found.putString("Dimension", dim);
        String anchor = taunt ? "TauntUntil" : "PressureUntil";
        int max = taunt ? 45 : 130;
        // Duration is capped at 45 ticks for taunts and 130 for pressure, and the later deadline
        // is kept. Example: now 1000, TauntUntil 1040, duration 60 gives min(45, 60) = 45, so the
        // new deadline is 1045 and max(1040, 1045) = 1045 is stored.
        found.putLong(anchor, Math.max(found.getLong(anchor), deadline(owner, Math.min(max, duration))));
        marks.put(free, found); inst.getOrCreateTag().put(MARKS, marks); inst.markDirty();
    }

    /**
     * Reads only the first slot for the target in the owner's dimension, without pruning or
     * writing.
     */
    static boolean marked(ManasSkillInstance inst, LivingEntity owner, LivingEntity target,
                          boolean taunt) {
        CompoundTag marks = inst.getOrCreateTag().getCompound(MARKS);
        for (int i = 0; i < CAP; i++) {
            CompoundTag data = marks.getCompound(Integer.toString(i));
            if (target.getUUID().toString().equals(data.getString("Target"))
                    && dimension(owner).equals(data.getString("Dimension")))
                return live(owner, data.getLong(taunt ? "TauntUntil" : "PressureUntil"),
                        taunt ? 45 : 130);
        }
        return false;
    }

    /**
     * Rebuilds the marks under the same slot keys. Entries from other dimensions, entries with
     * non-canonical target ids, and entries with both halves expired are dropped, and an expired
     * half of a kept entry becomes 0.
     */
    static void prune(ManasSkillInstance inst, LivingEntity owner) {
        CompoundTag old = inst.getOrCreateTag().getCompound(MARKS), clean = new CompoundTag();
        for (int i = 0; i < CAP; i++) {
            CompoundTag data = old.getCompound(Integer.toString(i));
            if (dimension(owner).equals(data.getString("Dimension")) && uuid(data.getString("Target"))) {
                long p = data.getLong("PressureUntil"), t = data.getLong("TauntUntil");
                if (!live(owner, p, 130)) p = 0;
                if (!live(owner, t, 45)) t = 0;
                if (p != 0 || t != 0) { CompoundTag keep = new CompoundTag(); keep.putString("Target", data.getString("Target")); keep.putString("Dimension", dimension(owner)); keep.putLong("PressureUntil", p); keep.putLong("TauntUntil", t); clean.put(Integer.toString(i), keep); }
            }
        }
        inst.getOrCreateTag().put(MARKS, clean);
    }

    static void control(LivingEntity owner, Mob target, int duration) {
        CompoundTag data = new CompoundTag(); data.putString("Owner", owner.getUUID().toString());
        data.putString("Dimension", dimension(owner));
        data.putLong("Until", deadline(owner, Math.min(45, duration)));
        target.getPersistentData().put(CONTROL, data);
    }

    /**
     * True only while the mob's current attack target is the recorded owner, in the same dimension
     * and level, alive and not removed, and the deadline is live.
     */
    static boolean controlled(LivingEntity entity) {
        if (!(entity instanceof Mob mob)) return false;
        CompoundTag d = mob.getPersistentData().getCompound(CONTROL);
        LivingEntity owner = mob.getTarget();
        return owner != null && owner.getUUID().toString().equals(d.getString("Owner"))
                && dimension(mob).equals(d.getString("Dimension"))
                && live(mob, d.getLong("Until"), 45)
                && owner.isAlive() && !owner.isRemoved() && owner.level() == mob.level();
    }

    @SubscribeEvent
    public static void onMobTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide) return;
        CompoundTag d = mob.getPersistentData().getCompound(CONTROL);
        // A missing record reads as an empty owner string, so mobs that were never controlled
        // return here.
        if (d.getString("Owner").isEmpty()) return;
        try {
            LivingEntity owner = mob.getTarget();
            boolean same = owner != null && owner.getUUID().toString().equals(d.getString("Owner"));
            if (!same || !controlled(mob) || owner.isSpectator() || !HollowCrownSkill.eligible(owner, mob) || !mob.canAttack(owner)) release(mob, d.getString("Owner"));
        } catch (RuntimeException | LinkageError error) { mob.getPersistentData().remove(CONTROL); HollowCrownSkill.log(error); }
    }

    /**
     * Releases the mobs that the owner controls, but only in the owner's current dimension, then
     * deletes all marks. Each lookup has its own catch, so one failure does not stop the rest.
     */
    static void forget(ManasSkillInstance inst, LivingEntity owner) {
        CompoundTag marks = inst.getOrCreateTag().getCompound(MARKS);
        if (owner.level() instanceof ServerLevel level) {
            for (int i = 0; i < CAP; i++) {
                CompoundTag data = marks.getCompound(Integer.toString(i));
                if (dimension(owner).equals(data.getString("Dimension")) && uuid(data.getString("Target")))
                    try {
                        if (level.getEntity(UUID.fromString(data.getString("Target"))) instanceof Mob mob)
                            release(mob, owner.getUUID().toString());
                    } catch (RuntimeException | LinkageError error) { HollowCrownSkill.log(error); }
            }
        }
        inst.getOrCreateTag().remove(MARKS);
    }

    private static void release(Mob mob, String owner) {
        CompoundTag data = mob.getPersistentData().getCompound(CONTROL);
        // The mob's target is cleared only if it is still this owner, leaving any other target
        // intact.
        if (!owner.equals(data.getString("Owner"))) return;
        mob.getPersistentData().remove(CONTROL);
        LivingEntity target = mob.getTarget();
        if (target != null && target.getUUID().toString().equals(owner)) mob.setTarget(null);
    }

    private static long deadline(LivingEntity owner, int duration) {
        long now = owner.level().getGameTime();
        // Saturates at Long.MAX_VALUE instead of overflowing. Example: now 1000, duration 45 gives
        // 1045.
        return now > Long.MAX_VALUE - duration ? Long.MAX_VALUE : now + Math.max(0, duration);
    }
    /**
     * A deadline counts only when it lies 1 to max ticks ahead. Example: with now 1000 and max 45,
     * 1045 is live, while 1046 and 1000 are not.
     */
    private static boolean live(LivingEntity owner, long until, int max) {
        long now = owner.level().getGameTime();
        return until > now && until - now <= max && until - now > 0;
    }
    private static String dimension(LivingEntity entity) { return entity.level().dimension().location().toString(); }
    /**
     * Only strings that round-trip unchanged pass, so empty, malformed, uppercase and short-group
     * forms are rejected.
     */
    private static boolean uuid(String value) { try { return UUID.fromString(value).toString().equals(value); } catch (IllegalArgumentException error) { return false; } }
}
