// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (the real game is not available here).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Health, attributes, effects and held items. hurt() runs NeoForge's damage order: incoming event,
 * armor, Pre, health change, Post, then the cancellable death event.
 */
public abstract class LivingEntity extends Entity {
    private static final ResourceLocation BASE_ATTACK_DAMAGE = ResourceLocation.fromNamespaceAndPath("minecraft", "base_attack_damage");
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    public float yBodyRot;
    public float yBodyRotO;
    public int swingTime;

    protected LivingEntity(Level level, float width, float height, double maxHealth) {
        super(level, width, height);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
        this.health = (float) maxHealth;
    }

    /** Every attribute is present; an instance starts at the attribute's default value. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0F, Math.min(getMaxHealth(), health)); }
    public void heal(float amount) {
        if (getHealth() > 0F && amount > 0F) setHealth(getHealth() + amount);
    }

    @Override public boolean isAlive() { return !isRemoved() && !dead && health > 0F; }
    public boolean isDeadOrDying() { return health <= 0F; }
    public boolean isSleeping() { return false; }

    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }
    /** A main-hand item adds its attack damage while it is held. */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.OFF_HAND) {
            offHand = stack;
            return;
        }
        mainHand = stack;
        AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE);
        attack.removeModifier(BASE_ATTACK_DAMAGE);
        if (!stack.isEmpty() && stack.getItem().attackDamage() != 0) {
            attack.addTransientModifier(new AttributeModifier(BASE_ATTACK_DAMAGE, stack.getItem().attackDamage(),
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    public void swing(InteractionHand hand, boolean broadcast) { swingTime = 6; }

    /** Nothing lies between the two eyes: no solid block on the segment between them. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clear(getEyePosition(), other.getEyePosition());
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof net.minecraft.world.entity.player.Player player) || !player.isCreative() && !player.isSpectator();
    }

    public Collection<MobEffectInstance> getActiveEffects() { return new ArrayList<>(effects.values()); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }

    /** Adds the effect, or keeps the stronger or longer one already active. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = effects.get(effect.getEffect());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) {
            return false;
        }
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || isSpectator() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || !isAlive()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || !(incoming.getAmount() > 0F)) return false;
        actuallyHurt(source, incoming.getAmount());
        return true;
    }

    /** Armor (unless the type bypasses it), Pre, health change, Post, and death at zero health. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = (float) getAttributeValue(Attributes.ARMOR);
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float effective = Math.max(armor / 5F, armor - 4F * amount / (toughness + 8F));
            amount *= 1F - Math.min(20F, effective) / 25F;
        }
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        float damage = Math.max(0F, pre.getNewDamage());
        if (damage > 0F) setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage));
        if (isDeadOrDying()) die(source);
    }

    /** The death event may be cancelled by a listener, which then keeps the entity alive. */
    public void die(DamageSource source) {
        if (dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        effects.clear();
        onDeath();
    }

    /** What happens once the death went through; mobs leave the level, players wait to respawn. */
    protected void onDeath() { discard(); }

    /** Brings a dead entity back at full health with no effects. */
    public void revive() {
        dead = false;
        effects.clear();
        setHealth(getMaxHealth());
        setDeltaMovement(Vec3.ZERO);
    }

    public void kill() { hurt(level().damageSources().genericKill(), Float.MAX_VALUE); }

    /** Pushes the entity away from (x, z); the knockback event may change or cancel it. */
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        double length = Math.hypot(event.getRatioX(), event.getRatioZ());
        if (strength <= 0 || length < 1.0E-5) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        double dx = event.getRatioX() / length * strength;
        double dz = event.getRatioZ() / length * strength;
        setDeltaMovement(new Vec3(motion.x / 2 - dx, onGround() ? Math.min(0.4, motion.y / 2 + strength) : motion.y, motion.z / 2 - dz));
    }

    /** Counts effect durations down and removes the ones that ran out. */
    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yBodyRot = getYRot();
        if (swingTime > 0) swingTime--;
        effects.values().removeIf(effect -> !effect.tick());
        super.tick();
    }
}
