// Stand-in for Minecraft's EntityModelSet: bakes a layer into a humanoid part tree (head, hat, body, arms, legs); no model files are read.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private static final String[] HUMANOID_PARTS = {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Map<String, ModelPart> parts = new HashMap<>();
        for (String name : HUMANOID_PARTS) parts.put(name, new ModelPart(Map.of()));
        return new ModelPart(parts);
    }
}
