package com.example.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The arcade guide: using it opens the guide book on the client. The item lives in common code, so the client sets
 * {@link #openScreen} at start (the screen class is client-only); on a dedicated server it stays null.
 */
public class ArcadeGuideItem extends Item {
    /** Opens the guide screen; set by the client. */
    public static @Nullable Runnable openScreen;

    public ArcadeGuideItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() && openScreen != null) {
            openScreen.run();
        }
        return InteractionResult.SUCCESS;
    }
}
