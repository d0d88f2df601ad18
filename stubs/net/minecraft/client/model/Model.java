// Stand-in for Minecraft's Model: a root part posed from a render state by setupAnim.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    /** Poses the parts for the given state: back to rest here; subclasses add their own. */
    public void setupAnim(S state) {
        root.resetPose();
        for (ModelPart child : root.children().values()) child.resetPose();
    }
}
