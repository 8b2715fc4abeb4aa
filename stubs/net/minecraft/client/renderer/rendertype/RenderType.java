// Stand-in for Minecraft's RenderType: a named way of drawing geometry with one texture.
package net.minecraft.client.renderer.rendertype;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * How submitted geometry is drawn: a kind (its name) and the texture it samples. Two render types
 * with the same kind and texture are equal, so a collector groups their vertices together.
 */
public final class RenderType {
    private final String name;
    private final Identifier texture;

    private RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = Objects.requireNonNull(texture, "texture");
    }

    /** Textured geometry lit by the world; texels with low alpha are cut out, the rest drawn opaque. */
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    /** Textured geometry blended by its alpha and drawn at full brightness whatever the world's light. */
    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof RenderType t && name.equals(t.name) && texture.equals(t.texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + texture.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + texture + ")";
    }
}
