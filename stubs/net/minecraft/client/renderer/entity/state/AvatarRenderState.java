// Stand-in for Minecraft's AvatarRenderState: a player's render state with its entity id and skin.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public Skin skin = new Skin(new Texture(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")),
            PlayerModelType.WIDE);

    /** The player's skin: body texture and arm model. */
    public record Skin(Texture body, PlayerModelType model) {
    }

    public record Texture(Identifier texturePath) {
    }
}
