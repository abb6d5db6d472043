/*
 * Builds, on the server, a sorted list of HUD entries for one living entity from the tag data of
 * its learned skills. read walks each learned skill instance, skips those without a tag or outside
 * six handled skill types, and turns the rest into zero or more entries. Each entry's value is
 * clamped to a cap that often depends on mastery. Timers come either from stored tick counts
 * clamped to a maximum or from absolute game-time deadlines compared with the level's current
 * time. At most one entry per kind is kept, so the first instance that produces a kind wins, and
 * the result is sorted by kind and returned as an unmodifiable copy.
 */
package com.jalsavo.worldvoice.skills.hud;

import com.jalsavo.worldvoice.skills.ability.AvengerSkill;
import com.jalsavo.worldvoice.skills.ability.DuelistSkill;
import com.jalsavo.worldvoice.skills.ability.IncarnateSkill;
import com.jalsavo.worldvoice.skills.ability.LastWitnessSkill;
import com.jalsavo.worldvoice.skills.ability.ScapegoatDeathward;
import com.jalsavo.worldvoice.skills.ability.ScapegoatSkill;
import com.jalsavo.worldvoice.skills.ability.WisherSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Bounded server-side reader for the HUD-visible skill state. */
public final class HudSnapshot {
    private HudSnapshot() {
    }

    public static List<HudEntry> read(LivingEntity entity) {
        // Entities that are dead, removed or spectating get an empty list, so no entry survives
        // past those states.
        if (!entity.isAlive() || entity.isRemoved() || entity.isSpectator()) return List.of();
        ArrayList<HudEntry> list = new ArrayList<>();
        String dimension = entity.level().dimension().location().toString();
        // Current game time is the reference for the absolute deadlines stored by the Duelist.
        long now = entity.level().getGameTime();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            CompoundTag shared = instance.getTag();
            // An instance with no tag adds nothing, even an Incarnate one, because this check
            // comes before the skill dispatch.
            if (shared == null) continue;
            ManasSkill skill = instance.getSkill();
            if (!(skill instanceof WisherSkill) && !(skill instanceof DuelistSkill)
                && !(skill instanceof AvengerSkill) && !(skill instanceof LastWitnessSkill)
                && !(skill instanceof ScapegoatSkill) && !(skill instanceof IncarnateSkill)) continue;
            // Mastery picks the larger caps and timer limits used by each branch below.
            boolean mastered = instance.isMastered(entity);
            if (skill instanceof IncarnateSkill) {
                CompoundTag tag = IncarnateSkill.read(instance);
                // INCARNATE_CHARGE is added once even if more than one Incarnate instance is learned.
                if (IncarnateSkill.visible(instance, entity) && list.stream().noneMatch(e -> e.kind() == HudEntry.INCARNATE_CHARGE)) {
                    list.add(new HudEntry(HudEntry.INCARNATE_CHARGE, IncarnateSkill.charge(tag), 100.0F, 0));
                }
                // The guard only counts while the stored dimension equals the entity's current
                // one; the same remaining count is used as both value and timer, with 40 as its
                // max.
                int remaining = dimension.equals(tag.getString(IncarnateSkill.DIM))
                    ? IncarnateSkill.remaining(tag, IncarnateSkill.GUARD, entity, 40) : 0;
                if (remaining > 0) add(list, HudEntry.INCARNATE_GUARD, remaining, 40.0F, remaining);
            } else if (skill instanceof WisherSkill) {
                add(list, HudEntry.BARRIER, safe(shared.getFloat("WorldVoiceWisherBarrier"), 200.0F), 200.0F, 0);
            } else if (skill instanceof DuelistSkill && instance.isToggled()) {
                CompoundTag duel = shared.getCompound("WorldVoiceDuelist");
                // A dimension mismatch skips the rest of this instance and moves on to the next
                // learned skill.
                if (!dimension.equals(duel.getString("Dimension"))) continue;
                int cap = mastered ? 7 : 5;
                // Example: FocusUntil 1200 and now 1100 leave 100 ticks, which is within 300, so
                // FOCUS shows with a timer of 100.
                int timer = remaining(duel.getLong("FocusUntil"), now, 300);
                if (timer > 0) add(list, HudEntry.FOCUS, safe(duel.getInt("Focus"), cap), cap, timer);
                timer = remaining(duel.getLong("ThrustUntil"), now, 60);
                if (timer > 0) add(list, HudEntry.THRUST, safe(duel.getInt("ReservedFocus"), cap), cap, timer);
            } else if (skill instanceof AvengerSkill) {
                // timer clamps the stored tick count into 0 to the mastery-dependent max, so a
                // negative or oversized stored value cannot produce a bad timer.
                int timer = timer(shared, "WorldVoiceAvengerVengeanceTime", mastered ? 320 : 220);
                if (timer > 0) add(list, HudEntry.VENGEANCE, safe(shared.getFloat("WorldVoiceAvengerVengeance"), mastered ? 36.0F : 24.0F), mastered ? 36.0F : 24.0F, timer);
            } else if (skill instanceof LastWitnessSkill) {
                float account = safe(shared.getFloat("WorldVoiceLastWitnessAccount"), mastered ? 72.0F : 48.0F);
                int timer = timer(shared, "WorldVoiceLastWitnessArmed", mastered ? 200 : 160);
                // While armed the account shows as STATEMENT, otherwise as ACCOUNT; the cap is the
                // same for both.
                add(list, timer > 0 ? HudEntry.STATEMENT : HudEntry.ACCOUNT, account, mastered ? 72.0F : 48.0F, timer);
            } else if (skill instanceof ScapegoatSkill) {
                int remaining = ScapegoatDeathward.remaining(instance, entity);
                if (remaining > 0) add(list, HudEntry.DEATHWARD, remaining, ScapegoatDeathward.duration(instance), remaining);
                int timer = timer(shared, "WorldVoiceScapegoatReturnArmed", mastered ? 180 : 140);
                // The burden is stored as an int and widened to float before clamping.
                float burden = safe(shared.getInt("WorldVoiceScapegoatBurden"), mastered ? 90.0F : 60.0F);
                // RETURN_BURDEN needs an armed timer, a positive burden, the current dimension and a
                // target stored as a canonical UUID string.
                if (timer > 0 && burden > 0.0F
                        && dimension.equals(shared.getString("WorldVoiceScapegoatBurdenDimension"))
                        && uuid(shared.getString("WorldVoiceScapegoatBurdenTarget"))) {
                    add(list, HudEntry.RETURN_BURDEN, burden, mastered ? 90.0F : 60.0F, timer);
                }
            }
        }
        // Sorting by kind makes the order independent of the order in which learned skills are
        // iterated, so an equal state always yields an equal list.
        list.sort(Comparator.comparingInt(HudEntry::kind));
        return List.copyOf(list);
    }

    // STATEMENT and THRUST stay visible while their timer runs, even with a zero value.
    private static void add(List<HudEntry> list, int kind, float value, float max, int remaining) {
        // Any other kind with a zero value is dropped, and a kind already in the list is never
        // added a second time.
        if ((value > 0.0F || remaining > 0 && (kind == HudEntry.STATEMENT || kind == HudEntry.THRUST))
                && list.stream().noneMatch(e -> e.kind() == kind)) list.add(new HudEntry(kind, value, max, remaining));
    }

    private static float safe(float value, float max) {
        // NaN and infinite values become 0; finite ones are clamped, so a barrier of 250 with max
        // 200 shows as 200.
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(max, value)) : 0.0F;
    }

    private static int timer(CompoundTag tag, String key, int max) {
        return Math.max(0, Math.min(max, tag.getInt(key)));
    }

    private static int remaining(long until, long now, int max) {
        long raw = until - now;
        // A deadline already passed, or one more than max ticks away, gives 0; with until 1500,
        // now 1100 and max 300, raw is 400, which is over 300, so the result is 0.
        return until <= now || raw <= 0L || raw > max ? 0 : (int) raw;
    }

    private static boolean uuid(String raw) {
        try {
            // The string must survive a round trip through UUID unchanged apart from case, so a
            // shorter form that parses but prints differently is rejected, and an unparsable or
            // empty string returns false.
            return UUID.fromString(raw).toString().equalsIgnoreCase(raw);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
