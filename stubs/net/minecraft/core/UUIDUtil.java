// Stand-in for Minecraft's UUIDUtil: the UUID codec (the UUID's usual text form).
package net.minecraft.core;

import java.util.UUID;

import com.mojang.serialization.Codec;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    public static final Codec<UUID> STRING_CODEC = CODEC;

    private UUIDUtil() {
    }
}
