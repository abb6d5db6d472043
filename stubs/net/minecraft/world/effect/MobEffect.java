// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (the real game is not available here).
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    public MobEffect(MobEffectCategory category) { this.category = category; }

    public MobEffectCategory getCategory() { return category; }
}
