/*
 * Grants armor, armor toughness and unarmed attack bonuses, sized from maximum EP, to living
 * entities whose Incarnate skill is ready. Each server tick, and at highest priority on incoming
 * damage or a player attack, sync looks at the current skill instance and sets the three modifiers
 * to match. Login, logout and dimension changes strip the bonuses. sync blocks re-entry per entity
 * and queues a revoke that arrives mid-sync, while set skips unchanged values.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.registry.WorldVoiceSkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorMaterial;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "worldvoice_skills")
public final class IncarnateBody {
    public static final ResourceLocation METAL = ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "incarnate_metal");
    public static final ResourceLocation FISTS = ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "incarnate_fists");
    /**
     * Entities that have ever had bonuses applied; a revoke skips entities not in this set, and
     * weak keys let dead entities be collected.
     */
    private static final Set<LivingEntity> TOUCHED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Entities with a sync in progress, and those whose revoke arrived during it; both sets are
     * cleared for an entity when its sync ends.
     */
    private static final Set<LivingEntity> SYNCING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<LivingEntity> REVOKED = Collections.newSetFromMap(new IdentityHashMap<>());

    private IncarnateBody() {
    }

    public static ArmorMaterial material(double ep) {
        // NaN, infinite or negative EP counts as 0, the lowest tier. Example: 100,000 EP is at
        // least 80,000 but under 800,000, so it gets MONSTER_LEATHER_A.
        if (!Double.isFinite(ep) || ep < 0) ep = 0;
        return (ep >= 4_000_000 ? TensuraArmorMaterials.HIHIIROKANE
                : ep >= 800_000 ? TensuraArmorMaterials.MONSTER_LEATHER_SPECIAL_A
                : ep >= 80_000 ? TensuraArmorMaterials.MONSTER_LEATHER_A
                : ep >= 50_000 ? TensuraArmorMaterials.MONSTER_LEATHER_B
                : TensuraArmorMaterials.MONSTER_LEATHER_C).get();
    }

    public static double armor(ArmorMaterial material) {
        int total = material.defense().values().stream().mapToInt(Integer::intValue).sum();
        // Integer division rounds the summed defense down to an even number: a total of 15 gives 7
        // * 2 = 14.0.
        return total / 2 * 2D;
    }

    public static double toughness(ArmorMaterial material) {
        return material.toughness() * 4F;
    }

    public static void sync(LivingEntity owner, ManasSkillInstance inst) {
        if (owner == null || owner.level().isClientSide) return;
        // A revoke requested while a sync is running is applied once it finishes.
        if (!SYNCING.add(owner)) {
            if (inst == null) REVOKED.add(owner);
            return;
        }
        try {
            apply(owner, inst);
            boolean revoked = REVOKED.remove(owner);
            // After applying, the bonuses are removed again if a revoke was queued, the skill is
            // no longer ready, or the owner now holds a different instance.
            if (revoked || (inst != null && (!IncarnateSkill.ready(inst, owner)
                    || SkillAPI.getSkillsFrom(owner).getSkill(inst.getSkill()).orElse(null) != inst)))
                apply(owner, null);
        } catch (RuntimeException | LinkageError error) {
            IncarnateSkill.log(error);
            apply(owner, null);
        } finally {
            SYNCING.remove(owner);
            REVOKED.remove(owner);
        }
    }

    private static void apply(LivingEntity owner, ManasSkillInstance inst) {
        // A revoke leaves never-touched entities alone; any other call marks the entity as
        // touched.
        if (inst == null && !TOUCHED.contains(owner)) return;
        TOUCHED.add(owner);
        double armor = 0, tough = 0, fists = 0;
        try {
            // All three values stay 0, which removes the modifiers, unless the skill is ready and
            // the owner holds this exact instance.
            if (IncarnateSkill.ready(inst, owner)
                    && SkillAPI.getSkillsFrom(owner).getSkill(inst.getSkill()).orElse(null) == inst) {
                ArmorMaterial material = material(EnergyHelper.getMaxEP(owner));
                armor = armor(material); tough = toughness(material);
                // Fist damage needs both hands empty: 12 when mastered, 8 otherwise.
                if (owner.getMainHandItem().isEmpty() && owner.getOffhandItem().isEmpty())
                    fists = inst.isMastered(owner) ? 12 : 8;
            }
        } catch (RuntimeException | LinkageError error) {
            IncarnateSkill.log(error);
            fists = 0;
            tough = 0;
            armor = 0;
        }
        set(owner, Attributes.ARMOR, METAL, armor);
        set(owner, Attributes.ARMOR_TOUGHNESS, METAL, tough);
        set(owner, Attributes.ATTACK_DAMAGE, FISTS, fists);
    }

    private static void set(LivingEntity owner, Holder<Attribute> attr,
                            ResourceLocation id, double amount) {
        try {
            AttributeInstance instance = owner.getAttribute(attr);
            if (instance == null) return;
            AttributeModifier existing = instance.getModifier(id);
            // An identical add-value modifier is left in place, so ticks with unchanged values do
            // no attribute work.
            if (existing != null && existing.operation() == AttributeModifier.Operation.ADD_VALUE
                    && existing.amount() == amount) return;
            if (existing != null) instance.removeModifier(id);
            // Zero, negative or non-finite amounts leave the modifier removed. Other amounts are
            // added as transient, so they are not saved and are rebuilt by later syncs.
            if (Double.isFinite(amount) && amount > 0)
                instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        } catch (RuntimeException | LinkageError error) {
            IncarnateSkill.log(error);
        }
    }

    public static void clear(LivingEntity owner) { sync(owner, null); IncarnateMovement.clear(owner); }

    public static void tick(LivingEntity owner) {
        if (owner == null || owner.level().isClientSide) return;
        ManasSkillInstance inst = null;
        // A failed lookup leaves inst null, which sync treats as a revoke.
        try { inst = SkillAPI.getSkillsFrom(owner).getSkill(WorldVoiceSkillRegistry.INCARNATE.get()).orElse(null); }
        catch (RuntimeException | LinkageError error) { IncarnateSkill.log(error); }
        sync(owner, inst);
        IncarnateMovement.tick(owner, inst);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void player(PlayerTickEvent.Post event) { tick(event.getEntity()); }
    /**
     * Players are left out here because the player tick handler already covers them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void entity(EntityTickEvent.Post event) { if (event.getEntity() instanceof LivingEntity owner && !(owner instanceof Player)) tick(owner); }
    /**
     * Highest priority refreshes the victim's bonuses before other handlers see the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void incoming(LivingIncomingDamageEvent event) { refresh(event.getEntity()); }
    /**
     * Refreshes the attacking player, so fist damage matches the current hand contents.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(AttackEntityEvent event) { refresh(event.getEntity()); }

    private static void refresh(LivingEntity owner) {
        if (owner.level().isClientSide) return;
        try { sync(owner, SkillAPI.getSkillsFrom(owner).getSkill(WorldVoiceSkillRegistry.INCARNATE.get()).orElse(null)); }
        catch (RuntimeException | LinkageError error) { IncarnateSkill.log(error); clear(owner); }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    /**
     * Login and dimension change also reset IncarnateSkill's transient state; the next tick
     * reapplies the bonuses if the skill is still ready.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { IncarnateSkill.clearTransientState(event.getEntity()); clear(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { IncarnateSkill.clearTransientState(event.getEntity()); clear(event.getEntity()); }
}
