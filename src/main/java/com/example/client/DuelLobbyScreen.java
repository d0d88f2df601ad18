/*
 * Shows a panel for choosing a duel game and one nearby player, then sends a challenge. Every
 * change of choice calls init(width, height) again, which rebuilds the player lists and all
 * buttons from game and target. A button is disabled when it holds the current choice. tick polls
 * the players once a second and rebuilds only when the listed ids change. The server's reply is
 * passed to onNotice from outside this class and stays on the panel until the next reply replaces
 * it.
 */
package com.example.client;

import com.example.duel.DuelRules;
import com.example.network.DuelNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The duel lobby of a cabinet: pick one of the players near it and one of the duel games, then
 * challenge. The server answers with a notice (sent, or why not), shown under the buttons.
 */
public class DuelLobbyScreen extends Screen {
    private static final int W = 220, H = 180;
    /** How far from the cabinet a player may stand to be listed (the server's challenge range). */
    private static final double RANGE = 8.0;
    /**
     * The panel has room for six player rows.
     */
    private static final int MAX_LISTED = 6;
    private static final int ACCENT = 0xFFFF3EC8;

    private final BlockPos cabinetPos;
    private String game = DuelRules.GAMES.get(0);
    private @Nullable UUID target;
    /**
     * listed and listedNames are parallel lists: index i is the same player in both.
     */
    private final List<UUID> listed = new ArrayList<>();
    private final List<String> listedNames = new ArrayList<>();
    private @Nullable Component notice;
    private boolean noticeBad;
    /**
     * x0 and y0 are the panel's top-left corner, set in init; age counts ticks for the refresh.
     */
    private int x0, y0, age;

    public DuelLobbyScreen(BlockPos cabinetPos) {
        super(Component.translatable("minigamesarcade.duel.lobby.title"));
        this.cabinetPos = cabinetPos;
    }

    /** The other players close enough to the cabinet, nearest first. */
    private List<Player> nearby() {
        List<Player> out = new ArrayList<>();
        if (minecraft.level == null) return out;
        // Distances are measured from the centre of the cabinet block.
        double cx = cabinetPos.getX() + 0.5, cy = cabinetPos.getY() + 0.5, cz = cabinetPos.getZ() + 0.5;
        for (Player p : minecraft.level.players()) {
            if (minecraft.player != null && p.getUUID().equals(minecraft.player.getUUID())) continue;
            // Comparing squared distances avoids a square root, so the 8-block range becomes 64.
            if (p.isSpectator() || p.distanceToSqr(cx, cy, cz) > RANGE * RANGE) continue;
            out.add(p);
        }
        out.sort(Comparator.comparingDouble(p -> p.distanceToSqr(cx, cy, cz)));
        return out.size() > MAX_LISTED ? out.subList(0, MAX_LISTED) : out;
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // Both lists are cleared because init runs again on every rebuild.
        listed.clear();
        listedNames.clear();
        for (Player p : nearby()) {
            listed.add(p.getUUID());
            listedNames.add(p.getPlainTextName());
        }
        // A chosen player who has left the range is dropped, and if only one candidate is left,
        // that player is picked automatically.
        if (target != null && !listed.contains(target)) target = null;
        if (target == null && listed.size() == 1) target = listed.get(0);

        // Game buttons are (220 - 30) / 2 = 95 wide, so two fit with margins and a gap: 10 + 95 +
        // 10 + 95 + 10 = 220.
        int gw = (W - 30) / 2;
        for (int i = 0; i < DuelRules.GAMES.size(); i++) {
            String g = DuelRules.GAMES.get(i);
            NeonButton b = addRenderableWidget(new NeonButton(x0 + 10 + i * (gw + 10), y0 + 30, gw, 16,
                    Component.translatable(DuelRules.titleKey(g)), ACCENT, () -> pickGame(g)));
            // The chosen game's button is disabled, which marks it as selected.
            b.active = !g.equals(game);
        }
        for (int i = 0; i < listed.size(); i++) {
            UUID id = listed.get(i);
            NeonButton b = addRenderableWidget(new NeonButton(x0 + 10, y0 + 64 + i * 15, W - 20, 13,
                    Component.literal(listedNames.get(i)), 0xFF2EC4B6, () -> pickTarget(id)));
            b.active = !id.equals(target);
        }
        NeonButton challenge = addRenderableWidget(new NeonButton(x0 + W / 2 - 60, y0 + H - 24, 120, 16,
                Component.translatable("minigamesarcade.duel.lobby.challenge"), ACCENT, this::challenge));
        // The challenge button works only once a player is chosen.
        challenge.active = target != null;
    }

    private void pickGame(String g) {
        game = g;
        // Rebuilding updates which buttons are disabled.
        init(width, height);
    }

    private void pickTarget(UUID id) {
        target = id;
        init(width, height);
    }

    /** Sends the challenge for the chosen player and game. */
    private void challenge() {
        if (target == null) return;
        ClientPlayNetworking.send(new DuelNetworking.ChallengePayload(cabinetPos, game, target));
    }

    /** Shows the server's answer to a challenge. */
    public void onNotice(DuelNetworking.NoticePayload payload) {
        notice = Component.translatable(payload.key(), payload.arg());
        noticeBad = payload.bad();
    }

    @Override
    public void tick() {
        // Players come and go: refresh the list once a second.
        if (++age % 20 != 0) return;
        List<UUID> now = new ArrayList<>();
        for (Player p : nearby()) now.add(p.getUUID());
        // List equality includes order, so players trading places by distance also trigger a
        // rebuild.
        if (!now.equals(listed)) init(width, height);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(x0, y0, x0 + W, y0 + H, 0xE0101018);
        g.outline(x0, y0, W, H, ACCENT);
        g.centeredText(font, title, x0 + W / 2, y0 + 8, ACCENT);
        g.centeredText(font, Component.translatable("minigamesarcade.duel.lobby.game"), x0 + W / 2, y0 + 20, 0xFFB0B0C0);
        g.centeredText(font, Component.translatable("minigamesarcade.duel.lobby.players"), x0 + W / 2, y0 + 52, 0xFFB0B0C0);
        if (listed.isEmpty()) {
            g.centeredText(font, Component.translatable("minigamesarcade.duel.lobby.nobody"), x0 + W / 2, y0 + 70, 0xFF808090);
        }
        if (notice != null) {
            g.centeredText(font, notice, x0 + W / 2, y0 + H - 36, noticeBad ? 0xFFFF5555 : 0xFF7CFF5A);
        }
        // Widgets are drawn after the panel and text, so they sit on top of them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
