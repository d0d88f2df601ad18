// Stand-in for Minecraft's EquipmentSlot: the hands and armour slots of a living entity, with their inventory indices.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0),
    OFFHAND(Type.HAND, 1),
    FEET(Type.HUMANOID_ARMOR, 0),
    LEGS(Type.HUMANOID_ARMOR, 1),
    CHEST(Type.HUMANOID_ARMOR, 2),
    HEAD(Type.HUMANOID_ARMOR, 3);

    public enum Type { HAND, HUMANOID_ARMOR }

    private final Type type;
    private final int index;

    EquipmentSlot(Type type, int index) {
        this.type = type;
        this.index = index;
    }

    public Type getType() {
        return type;
    }

    /** Index within its type: 0/1 for the hands, 0..3 feet to head for armour. */
    public int getIndex() {
        return index;
    }

    public boolean isArmor() {
        return type == Type.HUMANOID_ARMOR;
    }
}
