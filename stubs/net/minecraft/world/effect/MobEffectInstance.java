// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance (the real game is not available here).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An active effect: which, for how many more ticks, at what amplifier. */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int amplifier;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier,
            boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() { return duration == -1 || --duration > 0; }
}
