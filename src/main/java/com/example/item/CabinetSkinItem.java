package com.example.item;

import com.example.block.CabinetSkin;

import net.minecraft.world.item.Item;

/**
 * Paintwork for an arcade cabinet: used on a cabinet, it repaints both halves with its
 * {@link CabinetSkin} (see {@link com.example.block.ArcadeCabinetBlock}).
 */
public class CabinetSkinItem extends Item {
    private final CabinetSkin skin;

    public CabinetSkinItem(CabinetSkin skin, Properties properties) {
        super(properties);
        this.skin = skin;
    }

    public CabinetSkin skin() {
        return skin;
    }
}
