// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource (the real game is not available here).
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Counts the vertices written per render type; endBatch draws a type's batch, adding its count to drawn. A buffer
     * written after its batch ended throws, as the game's does.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Batch> building = new LinkedHashMap<>();
        /** Host: vertices drawn per render type since the host last cleared it. */
        public final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) { return building.computeIfAbsent(type, key -> new Batch()); }

        public void endBatch(RenderType type) {
            Batch batch = building.remove(type);
            if (batch == null) return;
            batch.ended = true;
            if (batch.vertices > 0) drawn.merge(type, batch.vertices, Integer::sum);
        }

        public void endBatch() { List.copyOf(building.keySet()).forEach(this::endBatch); }

        private static final class Batch implements VertexConsumer {
            private int vertices;
            private boolean ended;

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                if (ended) throw new IllegalStateException("Not building!");
                vertices++;
                return this;
            }

            @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setOverlay(int packedOverlay) { return this; }
            @Override public VertexConsumer setLight(int packedLight) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }
}
