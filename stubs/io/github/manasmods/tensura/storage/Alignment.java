// Stand-in for Tensura's io.github.manasmods.tensura.storage.Alignment (the real mod is not available here).
package io.github.manasmods.tensura.storage;

/** Which side a race stands on. */
public enum Alignment {
    NEUTRAL, HUMAN, MAJIN
}
