// Stand-in for Tensura's io.github.manasmods.tensura.storage.ep.IExistence (the real mod is not available here).
package io.github.manasmods.tensura.storage.ep;

/** An entity's existence: its magicules and aura (current and max) and whether it has awakened. */
public interface IExistence {
    double getMagicule();
    void setMagicule(double magicule);
    double getMaxMagicule();
    void setMaxMagicule(double maxMagicule);
    double getAura();
    void setAura(double aura);
    double getMaxAura();
    void setMaxAura(double maxAura);
    boolean isAwakened();
    void setAwakened(boolean awakened);

    /** Sends the changed values to the client; the stand-in counts the updates. */
    void markDirty();
    int getSyncCount();
}
