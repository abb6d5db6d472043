// Stand-in for Tensura's io.github.manasmods.tensura.entity.magic.field.haki.HakiField (the real mod is not available here).
package io.github.manasmods.tensura.entity.magic.field.haki;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A field of haki around its owner. Every tickEachHit ticks it presses on each living entity within
 * its size; it is gone when its life runs out.
 */
public class HakiField extends TensuraProjectile {
    private float size;
    private int life = 20;
    private int tickEachHit = 1;
    private double ep;
    private double epDifferenceMultiplier = 1.0;
    private float effectSizeMultiplier = 1.0F;
    private int fearDuration;
    private HakiVariant variant = HakiVariant.MORTAL_FEAR;

    public HakiField(Level level, LivingEntity owner) { super(level, owner, 0.1F, 0.1F); }

    public float getSize() { return size; }
    /** Radius in blocks. */
    public void setSize(float size) { this.size = size; }
    /** Ticks it lasts. */
    public void setLife(int life) { this.life = life; }
    public void setTickEachHit(int tickEachHit) { this.tickEachHit = Math.max(1, tickEachHit); }
    /** The pressure's existence points. */
    public void setEp(double ep) { this.ep = ep; }
    /** Scales the EP it weighs against a target's. */
    public void setEpDifferenceMultiplier(double epDifferenceMultiplier) { this.epDifferenceMultiplier = epDifferenceMultiplier; }
    /** Scales the visible aura of each pulse. */
    public void setEffectSizeMultiplier(float effectSizeMultiplier) { this.effectSizeMultiplier = effectSizeMultiplier; }
    public void setFearDuration(int fearDuration) { this.fearDuration = fearDuration; }
    public void setVariant(HakiVariant variant) { this.variant = variant; }

    /** Follows a living owner; pulses on its first tick and every tickEachHit ticks after, the first one instant. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isRemoved()) return;
        LivingEntity owner = getOwner();
        if (owner != null && owner.isAlive() && owner.level() == level()) setPos(owner.position().add(0, owner.getBbHeight() / 2, 0));
        if ((tickCount - 1) % tickEachHit == 0) {
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(size),
                    target -> target != owner && target.isAlive() && target.position().distanceToSqr(position()) <= (double) size * size)) {
                applyEffect(target, tickCount == 1);
            }
            if (level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.CRIT, getX(), getY(), getZ(), Math.round(8 * effectSizeMultiplier),
                        effectSizeMultiplier, effectSizeMultiplier, effectSizeMultiplier, 0.0);
            }
        }
        if (--life <= 0) discard();
    }

    /**
     * The variant's effect for fearDuration ticks, when the field's EP (times the multiplier) outweighs
     * the target's: one amplifier per tenfold margin (up to 4), one lower after the instant pulse.
     */
    protected void applyEffect(LivingEntity target, boolean instant) {
        double pressure = ep * epDifferenceMultiplier;
        double resistance = EnergyHelper.getMaxEP(target);
        if (!(pressure > resistance) || fearDuration <= 0) return;
        int amplifier = (int) Math.min(4, Math.floor(Math.log10(pressure / Math.max(1.0, resistance))));
        if (!instant) amplifier--;
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(variant.effect), fearDuration,
                Math.max(0, amplifier), false, true, true), getOwner());
    }

    public enum HakiVariant {
        MORTAL_FEAR(TensuraMobEffects.FEAR);

        private final RegistrySupplier<MobEffect> effect;

        HakiVariant(RegistrySupplier<MobEffect> effect) { this.effect = effect; }
    }
}
