/*
 * Lists six progression stages in rising order, each with EP and mastery requirements, aura,
 * magicules, stat bonuses, heal fractions, guard and cooldown. The predicates compare ordinals, so
 * declaration order decides which stages gain resistance, reinforcement and battle reconstruction.
 * DeathmanRuntime stores the ordinal in the window, and DeathmanSync sends it to clients.
 */
package com.jalsavo.worldvoice.skills.deathman;

public enum DeathmanStage {
    CORPSEBORN("corpseborn", 0, 0, 1_000, 3_000, 4, 0, 1, 0.05,
            0.08F, 0.03F, 0.25F, 60),
    GRAVEBOUND("gravebound", 20_000, 5, 5_000, 10_000, 20, 40, 3, 0.10,
            0.12F, 0.04F, 0.35F, 50),
    DEATHMAN("deathman", 200_000, 15, 60_000, 120_000, 100, 200, 5, 0.25,
            0.20F, 0.05F, 0.50F, 45),
    GREATER_DEATHMAN("greater_deathman", 500_000, 30, 150_000, 300_000, 220,
            500, 8, 0.35, 0.20F, 0.05F, 0.50F, 45),
    AWAKENED_DEATHMAN("awakened_deathman", 1_000_000, 50, 350_000, 650_000,
            400, 1_000, 12, 0.45, 0.20F, 0.06F, 0.50F, 40),
    DEATH_SOVEREIGN("death_sovereign", 3_000_000, 75, 1_000_000, 2_000_000,
            700, 2_000, 16, 0.60, 0.25F, 0.0625F, 0.50F, 35);

    public final String id;
    public final double requiredEP;
    public final double aura;
    public final double magicules;
    public final double healthBonus;
    public final double spiritualBonus;
    public final double attackBonus;
    public final double knockback;
    public final int requiredMastery;
    public final int cooldownSeconds;
    public final float immediateHeal;
    public final float pulseHeal;
    public final float guard;

    /**
     * Argument order differs from field order: mastery is third and cooldown last, so CORPSEBORN
     * has requiredMastery 0 and cooldownSeconds 60.
     */
    DeathmanStage(String id, double ep, int mastery, double aura,
            double magicules, double health, double spiritual, double attack,
            double knockback, float immediate, float pulse, float guard,
            int cooldown) {
        this.id = id;
        requiredEP = ep;
        requiredMastery = mastery;
        this.aura = aura;
        this.magicules = magicules;
        healthBonus = health;
        spiritualBonus = spiritual;
        attackBonus = attack;
        this.knockback = knockback;
        immediateHeal = immediate;
        pulseHeal = pulse;
        this.guard = guard;
        cooldownSeconds = cooldown;
    }

    /**
     * True for DEATHMAN, GREATER_DEATHMAN and AWAKENED_DEATHMAN; DEATH_SOVEREIGN gets
     * physicalNullification instead.
     */
    public boolean physicalResistance() {
        return ordinal() >= DEATHMAN.ordinal() && this != DEATH_SOVEREIGN;
    }

    public boolean physicalNullification() {
        return this == DEATH_SOVEREIGN;
    }

    /**
     * Reinforced stages turn heal overflow into barrier.
     */
    public boolean reinforcement() {
        return ordinal() >= GREATER_DEATHMAN.ordinal();
    }

    public boolean battleReconstruction() {
        return ordinal() >= AWAKENED_DEATHMAN.ordinal();
    }

    public boolean requiresAwakening() {
        return this == AWAKENED_DEATHMAN;
    }

    /**
     * AWAKENED_DEATHMAN and DEATH_SOVEREIGN pay 8% of max magicules per cast; the others pay 10%.
     */
    public double costFraction() {
        return battleReconstruction() ? 0.08 : 0.10;
    }

    /**
     * Grows by 0.001 per stage: CORPSEBORN heals 0.005 of max health and DEATH_SOVEREIGN 0.010.
     */
    public float passiveHealFraction() {
        return 0.005F + ordinal() * 0.001F;
    }

}
