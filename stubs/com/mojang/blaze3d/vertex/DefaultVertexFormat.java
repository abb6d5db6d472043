// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat (the real game is not available here).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat();

    private DefaultVertexFormat() { }
}
