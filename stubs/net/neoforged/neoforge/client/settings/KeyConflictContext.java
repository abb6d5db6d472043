// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext (the real mod loader is not available here).
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    /** While playing, with no screen open. */
    IN_GAME
}
