// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants (the real game is not available here).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key("Not bound");

    private InputConstants() { }

    /** A keyboard key, known by the name the controls screen shows for it. */
    public record Key(String displayName) { }
}
