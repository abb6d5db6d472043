// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType (the real game is not available here).
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** A batch kind: its name and, for the entity types, the texture it binds (one shared instance per texture). */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> ENTITY_TYPES = new ConcurrentHashMap<>();
    /** The texture bound, or null for an untextured type. */
    public final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        super(name);
        this.texture = texture;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return entity("entity_translucent_emissive", texture); }

    private static RenderType entity(String name, ResourceLocation texture) {
        return ENTITY_TYPES.computeIfAbsent(name + "[" + texture + "]", key -> new CompositeRenderType(key, texture));
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, null);
    }

    public static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, ResourceLocation texture) { super(name, texture); }
    }

    /** The shader, blending, culling and target state; the recording renderer draws nothing, so it keeps none. */
    public static final class CompositeState {
        private CompositeState() { }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static class CompositeStateBuilder {
            public CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard state) { return this; }

            public CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard state) { return this; }

            public CompositeStateBuilder setCullState(RenderStateShard.CullStateShard state) { return this; }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard.WriteMaskStateShard state) { return this; }

            public CompositeStateBuilder setOutputState(RenderStateShard.OutputStateShard state) { return this; }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
