// Stand-in for FML's net.neoforged.fml.config.ModConfig (the real mod loader is not available here).
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** A registered config: its kind, its spec, the mod that owns it and its file name under config/. */
public record ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
