// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist (the real mod loader is not available here).
package net.neoforged.api.distmarker;

/** The physical side a game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
