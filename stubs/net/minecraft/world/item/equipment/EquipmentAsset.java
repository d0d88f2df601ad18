// Stand-in for Minecraft's EquipmentAsset: the registry marker for worn-item looks (nothing is drawn here).
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
