/*
 * Wires the disco ball block entity into the client. register installs the block entity's static
 * client ticker, the renderer factory, the floor-flash level-render hook and an end-of-tick
 * DiscoBallFx.newTick call. The ticker and the renderer share one controller per block entity
 * through fx.
 */
package com.example.client.disco;

import com.example.ModBlockEntities;
import com.example.block.entity.DiscoBallBlockEntity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.world.level.Level;

public final class DiscoClient {
    private DiscoClient() {
    }

    /** Registers client-side disco rendering and tick bridges. */
    public static void register() {
        DiscoBallBlockEntity.clientTicker = DiscoClient::tick;
        BlockEntityRendererRegistry.register(ModBlockEntities.DISCO_BALL, DiscoBallRenderer::new);
        LevelRenderEvents.COLLECT_SUBMITS.register(DiscoFloorFlash::render);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> DiscoBallFx.newTick());
    }

    /** The optics controller for one ball, held by the block entity and recreated if its position changed. */
    static DiscoBallFx fx(DiscoBallBlockEntity be) {
        // A stored controller whose position differs from the block entity's is replaced by a
        // fresh one, without the old controller's state.
        if (be.clientFx instanceof DiscoBallFx f && f.pos.equals(be.getBlockPos())) {
            return f;
        }
        DiscoBallFx created = new DiscoBallFx(be.getBlockPos());
        be.clientFx = created;
        return created;
    }

    private static void tick(Level level, DiscoBallBlockEntity be) {
        fx(be).tick(level, be.getBlockState());
    }
}
