// Stand-in for Minecraft's SubmitNodeCollector: collects submitted geometry and, when flushed, counts its vertices and colours.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Renderers submit geometry here during a frame; nothing is drawn at once. {@link #flush()} then runs
 * every submission in order (lower order first, then submission order) into a recording vertex sink
 * per render type. Afterwards the collector answers how many vertices were emitted and with which
 * colours, per render type and in total.
 */
public class SubmitNodeCollector {

    /** Writes one submission's vertices: {@code pose} is the pose at submit time. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** One emitted vertex, positions in the frame's coordinates; colour is packed ARGB. */
    public record Vertex(float x, float y, float z, int argb, float u, float v, int light, int overlay,
            float nx, float ny, float nz) {}

    private record Submission(int order, int sequence, PoseStack.Pose pose, RenderType type,
            CustomGeometryRenderer renderer) {}

    private final List<Submission> pending = new ArrayList<>();
    private final Map<RenderType, Batch> batches = new LinkedHashMap<>();
    private int sequence;
    private int flushedSubmissions;

    /** The submission view for draw order {@code order}; lower orders are drawn first. */
    public Ordered order(int order) {
        return new Ordered(order);
    }

    /** Submissions of one draw order. */
    public final class Ordered {
        private final int order;

        private Ordered(int order) {
            this.order = order;
        }

        /**
         * Queues {@code renderer} to write geometry of {@code type}; it sees a copy of the pose on top
         * of {@code poseStack} now, so later pushes and pops do not move it.
         */
        public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
            pending.add(new Submission(order, sequence++, poseStack.last().copy(), type, renderer));
        }
    }

    /** Runs every queued submission, lowest order first, and records what each writes. */
    public void flush() {
        List<Submission> run = new ArrayList<>(pending);
        pending.clear();
        run.sort(Comparator.comparingInt(Submission::order).thenComparingInt(Submission::sequence));
        for (Submission s : run) {
            Batch batch = batches.computeIfAbsent(s.type(), t -> new Batch());
            batch.submissions++;
            s.renderer().render(s.pose(), batch);
            batch.finishVertex();
            flushedSubmissions++;
        }
    }

    /** Submissions flushed so far. */
    public int submissions() {
        return flushedSubmissions;
    }

    /** The render types that received submissions, in first-use order. */
    public Set<RenderType> renderTypes() {
        return Collections.unmodifiableSet(batches.keySet());
    }

    /** Vertices emitted across all render types. */
    public int vertexCount() {
        int n = 0;
        for (Batch b : batches.values()) {
            n += b.vertices.size();
        }
        return n;
    }

    /** Vertices emitted with {@code type}. */
    public int vertexCount(RenderType type) {
        Batch b = batches.get(type);
        return b == null ? 0 : b.vertices.size();
    }

    /** The vertices emitted with {@code type}, in emission order. */
    public List<Vertex> vertices(RenderType type) {
        Batch b = batches.get(type);
        return b == null ? List.of() : Collections.unmodifiableList(b.vertices);
    }

    /** Every colour used (packed ARGB) with how many vertices carried it, in first-use order. */
    public Map<Integer, Integer> colours() {
        Map<Integer, Integer> all = new LinkedHashMap<>();
        for (Batch b : batches.values()) {
            b.colours().forEach((argb, count) -> all.merge(argb, count, Integer::sum));
        }
        return all;
    }

    /** The colours used with {@code type} (packed ARGB → vertex count), in first-use order. */
    public Map<Integer, Integer> colours(RenderType type) {
        Batch b = batches.get(type);
        return b == null ? Map.of() : b.colours();
    }

    /** One line, e.g. {@code 48 vertices in 2 submissions; emissive(...): 16 vertices, colours #B3E04545 (16)}. */
    public String summary() {
        StringBuilder out = new StringBuilder();
        out.append(vertexCount()).append(" vertices in ").append(submissions()).append(" submissions");
        for (Map.Entry<RenderType, Batch> e : batches.entrySet()) {
            out.append("; ").append(e.getKey()).append(": ").append(e.getValue().vertices.size())
                    .append(" vertices, colours");
            Map<Integer, Integer> colours = e.getValue().colours();
            if (colours.isEmpty()) {
                out.append(" none");
            }
            for (Map.Entry<Integer, Integer> c : colours.entrySet()) {
                out.append(' ').append(hex(c.getKey())).append(" (").append(c.getValue()).append(')');
            }
        }
        return out.toString();
    }

    /** Packed ARGB as {@code #AARRGGBB}. */
    public static String hex(int argb) {
        return String.format(Locale.ROOT, "#%08X", argb);
    }

    /** The recording vertex sink of one render type: attributes apply to the vertex last started. */
    private static final class Batch implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        int submissions;
        private boolean open;
        private float x, y, z, u, v, nx, ny, nz;
        private int argb = -1;
        private int light;
        private int overlay;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            finishVertex();
            this.x = x;
            this.y = y;
            this.z = z;
            // A vertex that sets no colour is white, with no light, overlay or normal.
            argb = -1;
            u = v = nx = ny = nz = 0f;
            light = overlay = 0;
            open = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            requireVertex();
            this.argb = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            requireVertex();
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            requireVertex();
            this.light = packedLight;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int packedOverlay) {
            requireVertex();
            this.overlay = packedOverlay;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            requireVertex();
            this.nx = x;
            this.ny = y;
            this.nz = z;
            return this;
        }

        void finishVertex() {
            if (open) {
                vertices.add(new Vertex(x, y, z, argb, u, v, light, overlay, nx, ny, nz));
                open = false;
            }
        }

        Map<Integer, Integer> colours() {
            Map<Integer, Integer> out = new LinkedHashMap<>();
            for (Vertex vertex : vertices) {
                out.merge(vertex.argb(), 1, Integer::sum);
            }
            return out;
        }

        private void requireVertex() {
            if (!open) {
                throw new IllegalStateException("vertex attribute set before addVertex");
            }
        }
    }
}
