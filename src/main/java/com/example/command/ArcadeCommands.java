package com.example.command;

import com.example.duel.DuelManager;
import com.example.network.SpectateNetworking;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /arcade} command, run by a player: {@code duel accept} and {@code duel deny} answer a
 * duel challenge (the chat buttons of the offer run them), {@code watch <player>} watches another
 * player's cabinet game.
 */
public final class ArcadeCommands {
    private ArcadeCommands() {}

    public static void register() {
        // Registered the same for every environment.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("arcade")
                .then(Commands.literal("duel")
                        .then(Commands.literal("accept")
                                .executes(ctx -> DuelManager.accept(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("deny")
                                .executes(ctx -> DuelManager.deny(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("watch")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ArcadeCommands::watch))));
    }

    /** Watch the named player's game; 0 when they are not online or not playing. */
    private static int watch(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer watcher = ctx.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = ctx.getSource().getServer().getPlayerList().getPlayerByName(name);
        // The name must match an online player.
        if (target == null) {
            ctx.getSource().sendFailure(Component.translatable("minigamesarcade.command.no_player", name));
            return 0;
        }
        // The command result is whatever watchPlayer returns.
        return SpectateNetworking.watchPlayer(watcher, target);
    }
}
