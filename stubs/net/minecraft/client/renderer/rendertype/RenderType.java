// Stand-in for Minecraft's RenderType: a named render setup; made only through the private create factory (the mod reaches it with an @Invoker).
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    private static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    /** Package access for RenderTypes. */
    static RenderType make(String name, RenderSetup setup) {
        return create(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup setup() {
        return setup;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
