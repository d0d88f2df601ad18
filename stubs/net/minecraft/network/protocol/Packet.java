// Stand-in for Minecraft's Packet: a message for a listener of type T (here only carried, never sent over a wire).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
