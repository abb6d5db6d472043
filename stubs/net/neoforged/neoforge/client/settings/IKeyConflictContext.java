// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.IKeyConflictContext (the real mod loader is not available here).
package net.neoforged.neoforge.client.settings;

/** Where a key mapping applies. */
public interface IKeyConflictContext {
}
