/*
 * Two teams, RED with id 1 and BLUE with id 2. Each serializes as its lowercase name, and next
 * swaps one team for the other.
 */
package com.example.lasertag;

import net.minecraft.util.StringRepresentable;

public enum LaserTeam implements StringRepresentable {
    RED("red", 1), BLUE("blue", 2);

    private final String name;
    public final int id;

    LaserTeam(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public LaserTeam next() {
        return this == RED ? BLUE : RED;
    }
}
