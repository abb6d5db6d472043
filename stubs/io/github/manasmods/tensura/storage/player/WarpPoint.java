// Stand-in for Tensura's io.github.manasmods.tensura.storage.player.WarpPoint (the real mod is not available here).
package io.github.manasmods.tensura.storage.player;

/** A remembered teleport destination; here only the kinds of instant transmission. */
public final class WarpPoint {
    private WarpPoint() { }

    /** What moves the entity; here only a skill or spell. */
    public enum TransmissionType {
        ABILITY
    }
}
