/*
 * Declares the four client HUD options and their ranges in a NeoForge config spec, and converts
 * them to and from HudLayout.Settings.
 */
package com.jalsavo.worldvoice.skills.hud;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HudConfig {
    public static final ModConfigSpec SPEC; private static final ModConfigSpec.BooleanValue ENABLED; private static final ModConfigSpec.DoubleValue X, Y, SCALE;
    static { var b = new ModConfigSpec.Builder(); ENABLED = b.comment("Show relevant World Voice combat resources and prepared attacks.").define("hud.enabled", true); X = b.comment("Horizontal screen fraction, 0 to 1; automatically clamped to fit.").defineInRange("hud.x", 0.025D, 0.0D, 1.0D); Y = b.comment("Vertical screen fraction, 0 to 1; automatically clamped to fit.").defineInRange("hud.y", 0.25D, 0.0D, 1.0D); SCALE = b.comment("HUD size relative to Minecraft GUI scale.").defineInRange("hud.scale", 1.0D, 0.65D, 1.5D); SPEC = b.build(); }
    private HudConfig() {}
    /**
     * The values can't be read before the spec is loaded, so defaults are returned instead.
     */
    public static HudLayout.Settings read() { return SPEC.isLoaded() ? new HudLayout.Settings(ENABLED.get(), X.get(), Y.get(), SCALE.get()) : HudLayout.Settings.defaults(); }
    /**
     * All values are set first and then written with one SPEC.save call. Settings has already
     * clamped them into the same ranges the spec declares.
     */
    public static void save(HudLayout.Settings settings) { ENABLED.set(settings.enabled()); X.set(settings.x()); Y.set(settings.y()); SCALE.set(settings.scale()); SPEC.save(); }
}
