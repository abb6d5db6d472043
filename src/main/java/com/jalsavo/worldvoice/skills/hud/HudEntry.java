/*
 * Describes one HUD row: a kind code, a value measured against its maximum, and a tick countdown.
 * The translation key and ARGB color are derived from the kind.
 */
package com.jalsavo.worldvoice.skills.hud;

public record HudEntry(int kind, float value, float maximum, int ticks) {
    public static final int BARRIER=0, FOCUS=1, THRUST=2, VENGEANCE=3, ACCOUNT=4, STATEMENT=5, DEATHWARD=6, FALSE_DEATH=6, RETURN_BURDEN=7, INCARNATE_CHARGE=8, INCARNATE_GUARD=9, COUNT=10;
    /**
     * Bounds every field so painting is well defined: all values are finite, maximum is in (0,
     * 360], value is in [0, maximum] and ticks is in [0, 360].
     */
    public boolean valid() { return kind >= 0 && kind < COUNT && Float.isFinite(value) && Float.isFinite(maximum) && value >= 0.0F && maximum > 0.0F && maximum <= 360.0F && value <= maximum && ticks >= 0 && ticks <= 360; }
    /**
     * Each kind below COUNT has a case, so key throws only for entries that fail valid.
     */
    public String key() { return "worldvoice_skills.hud." + switch (kind) { case BARRIER -> "barrier"; case FOCUS -> "focus"; case THRUST -> "thrust"; case VENGEANCE -> "vengeance"; case ACCOUNT -> "account"; case STATEMENT -> "statement"; case DEATHWARD -> "deathward"; case RETURN_BURDEN -> "return_burden"; case INCARNATE_CHARGE -> "incarnate_charge"; case INCARNATE_GUARD -> "incarnate_guard"; default -> throw new IllegalArgumentException("Unknown HUD row"); }; }
    public int color() { return switch (kind) { case BARRIER -> 0xffffd478; case FOCUS, THRUST -> 0xff7ee6e8; case VENGEANCE -> 0xffff858f; case ACCOUNT, STATEMENT -> 0xffc5acff; case INCARNATE_CHARGE, INCARNATE_GUARD -> 0xff72f7ea; default -> 0xff9ddcb1; }; }
}
