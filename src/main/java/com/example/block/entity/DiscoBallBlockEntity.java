package com.example.block.entity;

import com.example.ModBlockEntities;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class DiscoBallBlockEntity extends BlockEntity {

	/** Client-side per-tick hook; a no-op until something assigns it. */
	public static BiConsumer<Level, DiscoBallBlockEntity> clientTicker = (l, b) -> { };

	/** Opaque client-side effect state for this ball. */
	public @Nullable Object clientFx;

	public DiscoBallBlockEntity(BlockPos pos, BlockState state) {

		super(ModBlockEntities.DISCO_BALL, pos, state);
	}

	/** Client ticker entry point; forwards to {@link #clientTicker}. */
	public static void clientTick(Level level, BlockPos pos, BlockState state,
									DiscoBallBlockEntity be) {

		// clientTicker is static, so assigning it changes the behaviour of every disco ball at
		// once.
		clientTicker.accept(level, be);
	}
}
