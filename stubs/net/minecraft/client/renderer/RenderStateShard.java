// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard (the real game is not available here).
package net.minecraft.client.renderer;

/** A piece of GPU state a render type sets up; the recording renderer keeps only its name. */
public abstract class RenderStateShard {
    public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard("rendertype_lightning");
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final OutputStateShard PARTICLES_TARGET = new OutputStateShard("particles_target");
    protected final String name;

    /**
     * The game's constructor also takes setup and clear actions that change GPU state; this one
     * keeps only the name.
     */
    protected RenderStateShard(String name) { this.name = name; }

    @Override
    public String toString() { return name; }

    public static class ShaderStateShard extends RenderStateShard {
        ShaderStateShard(String name) { super(name); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        TransparencyStateShard(String name) { super(name); }
    }

    public static class CullStateShard extends RenderStateShard {
        CullStateShard(String name) { super(name); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        WriteMaskStateShard(String name) { super(name); }
    }

    public static class OutputStateShard extends RenderStateShard {
        OutputStateShard(String name) { super(name); }
    }
}
