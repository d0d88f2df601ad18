// Stand-in for Minecraft's RegistryFriendlyByteBuf: the payload buffer, a FriendlyByteBuf that also carries the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;
import org.jspecify.annotations.Nullable;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final @Nullable RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, @Nullable RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public @Nullable RegistryAccess registryAccess() {
        return registryAccess;
    }
}
