/*
 * Sets up the client side of the arcade: it registers block entity and entity renderers, a tick
 * hook, and network receivers for server messages. Every receiver hands its work to the client
 * thread with execute. There it updates the shared ClientArcadeState (pot, boards, scores, daily
 * goal), opens a new screen, or passes the payload to the open screen, but only when that screen
 * has the expected type; otherwise the payload is dropped. Registration is split across helper
 * methods that start from onInitializeClient, and registerPinball is reached only through
 * registerWaveB. If a run or photo session starts while no matching screen is open, the client
 * sends a forfeit or cancel back to the server.
 */
package com.example.client;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.block.entity.CoinPusherBlockEntity;
import com.example.entity.ModEntities;
import com.example.network.ArcadeNetworking;
import com.example.network.ClawNetworking;
import com.example.network.CoinPusherNetworking;
import com.example.network.DecorNetworking;
import com.example.network.DuelNetworking;
import com.example.network.LeaderboardNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;
import com.example.network.StackerNetworking;
import com.example.network.WheelNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric client entrypoint; all of its work happens in onInitializeClient and the static helpers
 * it calls, and it keeps no instance state.
 */
public class MiniGamesArcadeClient implements ClientModInitializer {
    /**
     * Public and static so other classes can log under the same logger name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("minigamesarcade");

    /**
     * Toast id used only for jackpot toasts; DAILY_TOAST is a separate instance, so the toast
     * manager can tell the two kinds apart.
     */
    private static final SystemToast.SystemToastId JACKPOT_TOAST =
            new SystemToast.SystemToastId();

    private static final SystemToast.SystemToastId DAILY_TOAST =
            new SystemToast.SystemToastId();

    @Override
    public void onInitializeClient() {
        LOGGER.info("Beans' Arcade client loaded");

        ArcadeClientConfig.load();
        AmbientMusicPlayer.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.ARCADE_CABINET,
                context -> new CabinetScreenRenderer());
        // Runs at the end of every client tick, alongside the cabinet renderer registered just
        // above.
        ClientTickEvents.END_CLIENT_TICK.register(CabinetScreenRenderer::tickCleanup);
        BlockEntityRendererRegistry.register(ModBlockEntities.CLAW_MACHINE,
                ClawMachineRenderer::new);
        registerWaveA();
        registerWaveB();
        registerWaveC();
        // Boards and pot are stored before the screen is built, so the new screen can read them
        // from ClientArcadeState as soon as it opens.
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.OpenArcadePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ClientArcadeState.setBoards(payload.pos(), payload.boards());
                    ClientArcadeState.setPot(payload.pot());
                    // Pick the cabinet's own screen by its block, falling
                    // back to the plain arcade menu.
                    boolean slayer = context.client().level != null
                            && context.client().level.getBlockState(payload.pos())
                                    .getBlock() instanceof com.example.block.BlockSlayerCabinetBlock;
                    // The block at the payload position is checked in a fixed order: slayer, then
                    // bear, then beeline. Each check returns false when there is no level, so a
                    // null level always ends in ArcadeMenuScreen. For example, a
                    // BearSnipMachineBlock position gives slayer false and bear true, so
                    // BearSnipScreen opens.
                    boolean bear = context.client().level != null
                            && context.client().level.getBlockState(payload.pos())
                                    .getBlock() instanceof com.example.block.BearSnipMachineBlock;
                    context.client().gui.setScreen(
                            slayer ? new BlockSlayerScreen(payload.pos())
                                    : bear ? new BearSnipScreen(payload.pos())
                                    : (context.client().level != null
                                    && context.client().level.getBlockState(payload.pos())
                                            .getBlock() instanceof com.example.block.BeelineCabinetBlock)
                                    ? new BeelineScreen(payload.pos())
                                    : new ArcadeMenuScreen(payload.pos()));
                }));

        // The pot is updated whether or not a screen handles the run.
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.RunStartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ClientArcadeState.setPot(payload.pot());
                    Screen screen = context.client().gui.screen();
                    // The && short-circuits, so onRunStarted is called only when the open screen
                    // is an ArcadeRunScreen, and its boolean result decides whether the run counts
                    // as taken.
                    boolean handled = screen instanceof ArcadeRunScreen run && run.onRunStarted(payload);
                    // A failed start (ok false) sends nothing back; only a successful run with no
                    // taker is forfeited, using the payload's position and token.
                    if (!handled && payload.ok()) {
                        // No open run screen took the started run; forfeit it.
                        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                                new ArcadeNetworking.ForfeitRunPayload(payload.pos(), payload.token()));
                    }
                }));

        // Score update for one cabinet and game, then forwarded to an open run screen.
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.ScoresPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ArcadeGame game = ArcadeGame.byId(payload.game());
                    // When the game id is unknown, byId gives null and the scores are not stored,
                    // but the pot update and the forward to the run screen still happen.
                    if (game != null) {
                        ClientArcadeState.setScores(payload.pos(), game, payload.scores());
                    }
                    ClientArcadeState.setPot(payload.pot());
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof ArcadeRunScreen run) {
                        run.onServerScores(payload);
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(ShopNetworking.OpenShopPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ClientArcadeState.setPot(payload.pot());
                    // Switching on the kind picks the shop screen. Any kind other than KIND_CHANGE
                    // or KIND_MUNCHER, including unexpected values, opens PrizeCounterScreen.
                    context.client().gui.setScreen(switch (payload.kind()) {
                        case ShopNetworking.KIND_CHANGE -> new ChangeMachineScreen(payload.pos());
                        case ShopNetworking.KIND_MUNCHER -> new MuncherScreen(payload.pos());
                        default -> new PrizeCounterScreen(payload.pos());
                    });
                }));

        // Prize list sync is handed straight to CustomPrizes on the client thread, with the
        // replace flag, admin flag and entries taken as received.
        ClientPlayNetworking.registerGlobalReceiver(PrizeAdminNetworking.SyncPayload.TYPE,
                (payload, context) -> context.client().execute(() -> com.example.arcade.CustomPrizes.applySync(
                payload.replaceBuiltin(), payload.admin(), payload.entries())));
        // On disconnect, CustomPrizes.resetClient runs on the client thread; it pairs with the
        // sync receiver above.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> client.execute(
                com.example.arcade.CustomPrizes::resetClient));

        // Shop results reach only an open ArcadeShopScreen; a result that arrives after that
        // screen closes is dropped.
        ClientPlayNetworking.registerGlobalReceiver(ShopNetworking.ShopResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof ArcadeShopScreen shop) {
                        shop.onResult(payload);
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.JackpotWonPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // Reset the shown pot after a jackpot win.
                    ClientArcadeState.setPot(ArcadeEconomy.JACKPOT_SEED);
                    // The game may be null here; the display name below handles that case.
                    ArcadeGame game = ArcadeGame.byId(payload.game());
                    net.minecraft.network.chat.Component title =
                            net.minecraft.network.chat.Component.translatable(
                            "minigamesarcade.jackpot.toast_title");
                    // The game name has three fallbacks: a known game uses its titleKey; otherwise
                    // the key minigamesarcade.game.<id> is used if the language has it; otherwise
                    // the raw id is shown as literal text. For example, id "foo" with no enum
                    // entry and no such key shows as "foo".
                    net.minecraft.network.chat.Component body =
                            net.minecraft.network.chat.Component.translatable(
                            "minigamesarcade.jackpot.toast_body",
                            payload.winner(), payload.amount(),
                            game != null ? net.minecraft.network.chat.Component.translatable(game.titleKey())
                            : net.minecraft.locale.Language.getInstance().has("minigamesarcade.game." + payload.game())
                            ? net.minecraft.network.chat.Component.translatable("minigamesarcade.game." + payload.game())
                            : net.minecraft.network.chat.Component.literal(payload.game()));
                    net.minecraft.client.gui.components.toasts.SystemToast.add(
                            context.client().gui.toastManager(), JACKPOT_TOAST, title, body);
                    // A note block chime is played as a UI sound, so it is not tied to any world
                    // position.
                    context.client().getSoundManager().play(
                            net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                                    net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(), 2.0F, 0.6F));
                }));
    }
    /**
     * Duel and claw receivers, then gum bubble and prize client registration.
     */
    private static void registerWaveA() {
        // A duel start always opens a new DuelScreen built from the payload, replacing whatever
        // screen is open.
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.StartPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(new DuelScreen(payload))));

        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.StatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    // Both the screen type and the match id must match. State for another match,
                    // or any state while no duel screen is open, is ignored.
                    if (screen instanceof DuelScreen duel && duel.matchId() == payload.match()) {
                        duel.onState(payload);
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.EndPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    // The same match id guard as for state, so the end of an old match cannot
                    // close or alter a newer duel screen.
                    if (screen instanceof DuelScreen duel && duel.matchId() == payload.match()) {
                        duel.onEnd(payload);
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.NoticePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    // An open lobby takes the notice. Otherwise the translated text goes to the
                    // player's overlay message, and it is dropped when there is no player.
                    if (screen instanceof DuelLobbyScreen lobby) {
                        lobby.onNotice(payload);
                    } else if (context.client().player != null) {
                        context.client().player.sendOverlayMessage(
                                net.minecraft.network.chat.Component.translatable(payload.key(), payload.arg()));
                    }
                }));

        // The claw screen is built from the cabinet position and the layout sent by the server.
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.OpenClawPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(new ClawScreen(payload.pos(), payload.layout()))));

        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawStartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof ClawScreen claw) {
                        claw.onStarted(payload);
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof ClawScreen claw) {
                        claw.onResult(payload);
                    }
                }));

        // Move and show updates go to ClawWorldState whatever screen is open, unlike the started
        // and result payloads, which need an open ClawScreen.
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawMovePayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClawWorldState.onMove(payload)));

        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawShowPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClawWorldState.onShow(payload)));

        GumBubbles.register();
        com.example.client.prize.PrizeClient.register();
    }

    /**
     * Decor renderers for neon signs and leaderboards, plus the sign edit receiver.
     */
    private static void registerWaveC() {
        BlockEntityRendererRegistry.register(ModBlockEntities.NEON_SIGN,
                NeonSignRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.LEADERBOARD,
                LeaderboardRenderer::new);
        // The edit screen opens with the sign's current two lines and color, so editing starts
        // from what the server holds.
        ClientPlayNetworking.registerGlobalReceiver(DecorNetworking.OpenSignPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(new NeonSignEditScreen(
                                payload.pos(), payload.line1(), payload.line2(), payload.color()))));
    }

    /**
     * Called only from registerWaveB; it covers opening pinball and delivering its start and
     * result to an open PinballScreen.
     */
    private static void registerPinball() {
        // The screen gets the best score, top list and pot from the open payload rather than from
        // ClientArcadeState.
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(new PinballScreen(
                                payload.pos(), payload.best(), payload.top(), payload.pot()))));
        // Started and result payloads are ignored unless a PinballScreen is open.
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.StartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof PinballScreen s) {
                        s.onStarted(payload);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof PinballScreen s) {
                        s.onResult(payload);
                    }
                }));
    }

    /**
     * Renderers and client modules for most machines, plus receivers for coin pusher, photo booth,
     * stacker, wheel, leaderboard config, plinko and the daily goal.
     */
    private static void registerWaveB() {
        // Skee balls use the default thrown item renderer; hoop balls below pass scale 0.55 and
        // turn off full-bright lighting.
        EntityRendererRegistry.register(ModEntities.SKEE_BALL, ThrownItemRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.SKEE_LANE,
                SkeeLaneRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.PRIZE_WHEEL,
                PrizeWheelRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.STACKER_MACHINE,
                StackerMachineRenderer::new);
        EntityRendererRegistry.register(ModEntities.HOOP_BALL,
                context -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(context, 0.55f, false));
        BlockEntityRendererRegistry.register(ModBlockEntities.HOOP_MACHINE,
                HoopMachineRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.BOWLING_LANE,
                BowlingLaneRenderer::new);
        ClientHoop.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.DANCE_MACHINE,
                DanceMachineRenderer::new);
        ClientDance.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.AIR_HOCKEY,
                AirHockeyRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.COIN_PUSHER,
                CoinPusherRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.SLOT_MACHINE,
                SlotMachineRenderer::new);
        com.example.client.spectate.StreamClient.register();
        OwnerClient.register();
        CasinoClient.register();
        com.example.client.hamster.HamsterClient.register();

        // Coin pusher state is applied directly to the block entity at the payload position, not
        // to a screen.
        ClientPlayNetworking.registerGlobalReceiver(CoinPusherNetworking.StatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // With no level loaded there is no block entity to update.
                    if (context.client().level == null) {
                        return;
                    }
                    BlockEntity blockEntity = context.client().level.getBlockEntity(payload.pos());
                    // If the position holds no CoinPusherBlockEntity, for example because it is
                    // not loaded on this client, the state is dropped.
                    if (blockEntity instanceof CoinPusherBlockEntity be) {
                        be.clientState(payload);
                    }
                }));
        ClientAirHockey.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.WHACK_MACHINE,
                WhackMachineRenderer::new);
        ClientRace.register();
        ClientGarden.register();
        ClientStatsBook.register();
        ClientBowling.register();
        com.example.client.lasertag.ClientLaserTag.register();
        com.example.client.lasertag.LaserVestRenderer.register();
        com.example.client.ClientSessionGuard.register();
        SoundTunerClient.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.MINI_JUKEBOX,
                MiniJukeboxRenderer::new);
        ClientJukebox.register();
        com.example.client.disco.DiscoClient.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.PRIZE_SHELF,
                PrizeShelfRenderer::new);
        // Seats get a renderer that draws nothing.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                com.example.entity.ModEntities.SEAT, net.minecraft.client.renderer.entity.NoopRenderer::new);
        PhotoCapture.register();
        PhotoSession.register();
        // An open request is ignored while a photo session is active, so the booth screen cannot
        // replace a session in progress.
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (!PhotoSession.active()) {
                        context.client().gui.setScreen(
                                new PhotoBoothScreen(payload.pos()));
                    }
                }));
        // An open booth screen takes every begin status. Without one, only the OK and FREE
        // statuses cause a cancel to be sent with the payload token; other statuses are dropped.
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.BeginPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof PhotoBoothScreen s) {
                        s.onBegin(payload);
                    } else if (payload.status() == PhotoNetworking.OK || payload.status() == PhotoNetworking.FREE) {
                        // No booth screen is open to take the session; cancel it.
                        ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(payload.token()));
                    }
                }));
        // Print results go to PhotoSession whatever screen is open.
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.PrintedPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        PhotoSession.onPrinted(payload)));

        // The stacker screen opens with false as its second argument.
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(
                        new StackerScreen(payload.pos(), false))));
        // The pot is updated even when no StackerScreen is open to take the begin.
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.BeginPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ClientArcadeState.setPot(payload.pot());
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof StackerScreen s) {
                        s.onBegin(payload);
                    }
                }));
        // Result and end payloads reach only an open StackerScreen.
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof StackerScreen s) {
                        s.onResult(payload);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.EndPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof StackerScreen s) {
                        s.onEnd(payload);
                    }
                }));

        // The wheel screen gets the free tier sent by the server.
        ClientPlayNetworking.registerGlobalReceiver(WheelNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(
                        new PrizeWheelScreen(payload.pos(), payload.freeTier()))));

        ClientSkee.register();
        // Pinball receivers are registered from here, after the skee client.
        registerPinball();
        // The config screen is built from the whole payload.
        ClientPlayNetworking.registerGlobalReceiver(LeaderboardNetworking.OpenConfigPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(new LeaderboardConfigScreen(payload))));

        ClientPlayNetworking.registerGlobalReceiver(PlinkoNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().gui.setScreen(
                        new PlinkoScreen(payload.pos()))));
        // Plinko results are dropped unless a PlinkoScreen is open.
        ClientPlayNetworking.registerGlobalReceiver(PlinkoNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof PlinkoScreen s) {
                        s.onResult(payload);
                    }
                }));

        // Daily goal state is stored on every payload; a toast is shown only when justCompleted is
        // set.
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.DailyPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ClientArcadeState.setDaily(payload.game(), payload.target(), payload.done(),
                            payload.streak(), payload.bonus());
                    if (payload.justCompleted()) {
                        // The name fallback here has two branches, with no language lookup: an
                        // unknown id shows as literal text, and a known game uses its titleKey.
                        // For example, an unknown id "foo" shows as "foo" even if a language key
                        // for it exists.
                        ArcadeGame game = ArcadeGame.byId(payload.game());
                        net.minecraft.client.gui.components.toasts.SystemToast.add(
                                context.client().gui.toastManager(), DAILY_TOAST,
                                net.minecraft.network.chat.Component.translatable("minigamesarcade.daily.toast_title"),
                                net.minecraft.network.chat.Component.translatable(
                                "minigamesarcade.daily.toast_body",
                                payload.bonus(), payload.streak(),
                                game == null ? net.minecraft.network.chat.Component.literal(payload.game())
                                : net.minecraft.network.chat.Component.translatable(game.titleKey())));
                    }
                }));
    }
}
