// Stand-in for Tensura's io.github.manasmods.tensura.config.race.RaceConfig (the real mod is not available here).
package io.github.manasmods.tensura.config.race;

/** A race's configurable stats. */
public final class RaceConfig {
    private RaceConfig() { }

    /** The stats a race ships with; a race overrides the getters. Amounts are added to the entity's base values. */
    public static class Default {
        public double getMinAura() { return 0; }
        public double getMaxAura() { return 0; }
        public double getMinMagicule() { return 0; }
        public double getMaxMagicule() { return 0; }
        public double getSize() { return 0; }
        public double getMaxHealth() { return 0; }
        public double getMaxSpiritualHealth() { return 0; }
        public double getAttack() { return 0; }
        public double getAttackSpeed() { return 0; }
        public double getKnockbackResistance() { return 0; }
        public double getMovementSpeed() { return 0; }
        public double getSwimSpeed() { return 0; }
    }
}
