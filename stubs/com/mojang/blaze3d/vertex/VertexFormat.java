// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat (the real game is not available here).
package com.mojang.blaze3d.vertex;

/** The layout of a vertex; the recording buffers only count vertices, so it carries no elements. */
public class VertexFormat {
    public enum Mode { QUADS }
}
