// Stand-in for Minecraft's MultiBufferSource (not the real game): only the members the project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

/** Hands out a vertex buffer for each render type. */
public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType type);

    /** Buffers that count the vertices they take, by render type, and draw nothing. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Integer> vertices = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(final RenderType type) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(final float x, final float y, final float z) {
                    BufferSource.this.vertices.merge(type, 1, Integer::sum);
                    return this;
                }

                @Override
                public VertexConsumer setColor(final int argb) {
                    return this;
                }

                @Override
                public VertexConsumer setUv(final float u, final float v) {
                    return this;
                }

                @Override
                public VertexConsumer setLight(final int packedLight) {
                    return this;
                }

                @Override
                public VertexConsumer setNormal(final float x, final float y, final float z) {
                    return this;
                }
            };
        }

        /** How many vertices went to the type's buffer. */
        public int vertices(final RenderType type) {
            return this.vertices.getOrDefault(type, 0);
        }
    }
}
