/*
 * Runs the raycaster shooter inside an arcade cabinet screen. tickGame turns elapsed wall time
 * into fixed steps of SlayerGame.STEP seconds, builds one Input per step from polled keys plus
 * queued one-shot actions, and relays the game's sound and score events to the screen's effects.
 * drawField has the renderer paint its 320x200 buffer, copies that buffer into a dynamic texture
 * and blits it scaled to the field. Reaching the exit pauses stepping for a tally intermission,
 * and continuing builds the next level's game from the finished one. Death, or clearing the last
 * level, ends the run and releases the captured mouse.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.BlockSlayerRules;
import com.example.client.slayer.SlayerGame;
import com.example.client.slayer.SlayerLevel;
import com.example.client.slayer.SlayerRenderer;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/** BLOCK SLAYER — playfield host around the raycaster in {@link SlayerRenderer}: a 320x200
 * framebuffer blit to the screen at field resolution, mouse-look (captured mouse), WASD/arrows to
 * move, mouse/CTRL to fire, 1-5 to switch weapons (Q cycles), SPACE/E to open doors and hit
 * switches, SHIFT to run, TAB for the automap and M for the music. Between levels an intermission
 * screen shows the KILLS/ITEMS/SECRETS tally with its bonuses (all kills +1000, all secrets +500);
 * {@code BlockSlayerRules} owns the time bonus and par times. The game steps in a 60 Hz
 * accumulator; the mouse turn of a frame is fed into its first step. */
public class BlockSlayerScreen extends ArcadeGameScreen {
    /**
     * Texture id for the view; upload registers it on first use and removed releases it.
     */
    private static final Identifier SCREEN_TEX = Identifier.fromNamespaceAndPath("minigamesarcade", "dynamic/block_slayer_view");

    /**
     * The renderer owns the int framebuffer that upload copies, indexed row-major as y * W + x.
     */
    private final SlayerRenderer renderer = new SlayerRenderer();
    private DynamicTexture texture;
    private SlayerGame game;
    /** Campaign position; survives level advances. */
    private int levelIndex;

    /**
     * Seconds of wall time not yet used by fixed steps; the leftover below one STEP carries into
     * the next frame.
     */
    private double acc;
    /**
     * Time of the previous tick. startGame and continueFromIntermission reset it so a pause is not
     * replayed as game time.
     */
    private long lastMs;
    /**
     * NaN means there is no reference position yet, so the first mouseTurn after a grab returns
     * zero instead of a jump.
     */
    private double lastMouseX = Double.NaN;
    private boolean grabbed;
    /**
     * Key and click events arrive between ticks. These flags hold a use or a weapon choice until
     * the next step consumes it, with -1 meaning no weapon is queued.
     */
    private boolean useQueued;
    private int weaponQueued = -1;
    private boolean automap;
    private boolean music = true;
    /**
     * Wall-clock time the next music beat is due, and the running beat counter that indexes RIFF.
     */
    private long nextBeatMs;
    private int beat;
    /**
     * While set, tickGame stops stepping and drawField overlays the tally. intermissionMs is the
     * start time, used for the minimum delay and the overlay animation.
     */
    private boolean intermission;
    private long intermissionMs;
    /**
     * Parallel arrays: tallyColors[i] colours tally[i], and startIntermission fills both with 8
     * entries.
     */
    private String[] tally = new String[0];
    private int[] tallyColors = new int[0];
    private boolean victory;
    /**
     * Continue presses and clicks that come sooner than this after the tally opens are ignored.
     */
    private static final long INTERMISSION_MIN_MS = 1800;
    /** The death beat before the GAME OVER screen takes over. */
    private static final long DEATH_MS = 2600;

    public BlockSlayerScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.BLOCK_SLAYER);
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        // The renderer's native look: 320x200 view, 8:5 preserved.
        fh = Math.max(120, Math.min(300, screenH - 64 - 22));
        fw = (int) (fh * ((float) SlayerRenderer.W / SlayerRenderer.H));
        // When the width would exceed the screen less 16 px on each side, the width is capped and
        // the height is recomputed at 8:5. For example, screenW 400 caps fw at 368, so fh becomes
        // 230.
        int cap = screenW - 16 - 16;
        if (fw > cap) {
            fw = cap;
            fh = (int) (fw / 1.6f);
        }
    }

    @Override
    protected String startHintKey() {
        return "minigamesarcade.block_slayer.start";
    }

    @Override
    protected boolean clickToStart() {
        return true;
    }

    @Override
    protected String hudCenter(long now) {
        if (game == null) return "";
        // Shows the level number counting from 1, the level name, and kills against the level's
        // total.
        return (levelIndex + 1) + ": " + game.level.name + "   " + game.kills + "/" + game.totalKills;
    }

    @Override
    protected String overDetail() {
        if (game == null) return "";
        return victory ? "THE NETHER IS SAVED!  LEVELS 4/4" : "REACHED LEVEL " + (levelIndex + 1) + ": " + game.level.name;
    }

    @Override
    protected void resetGame() {
        var levels = SlayerLevel.all();
        levelIndex = 0;
        // With no levels, game stays null: tickGame then finishes the run at once and drawField
        // paints black. The null third argument means there is no previous game to carry over.
        game = levels.isEmpty() ? null : new SlayerGame(levels.get(0), 0, null);
        intermission = false;
        victory = false;
        automap = false;
        release();
    }

    @Override
    protected void startGame(long now) {
        resetGame();
        lastMs = now;
        acc = 0;
        // The first music beat falls 400 ms after the start.
        nextBeatMs = now + 400;
        beat = 0;
        grab();
    }

    private void grab() {
        if (grabbed || minecraft == null) return;
        var window = minecraft.getWindow();
        // Disables the cursor and centres it on the window, so the per-frame x delta in mouseTurn
        // measures look movement.
        InputConstants.grabOrReleaseMouse(window, GLFW.GLFW_CURSOR_DISABLED, window.getScreenWidth() / 2.0, window.getScreenHeight() / 2.0);
        grabbed = true;
        lastMouseX = Double.NaN;
    }

    private void release() {
        if (!grabbed || minecraft == null) return;
        var window = minecraft.getWindow();
        // Restores the normal cursor; the grabbed flag keeps this and grab from acting twice.
        InputConstants.grabOrReleaseMouse(window, GLFW.GLFW_CURSOR_NORMAL, window.getScreenWidth() / 2.0, window.getScreenHeight() / 2.0);
        grabbed = false;
    }

    @Override
    public void removed() {
        // The mouse is released before the base teardown. The texture registration is then
        // dropped, so a reopened screen creates a new one in upload.
        release();
        super.removed();
        if (texture != null && minecraft != null) {
            minecraft.getTextureManager().release(SCREEN_TEX);
            texture = null;
        }
    }

    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        int k = event.key();
        if (k >= GLFW.GLFW_KEY_1 && k <= GLFW.GLFW_KEY_5) {
            // Keys 1 to 5 map to weapon indices 0 to 4. Whether the weapon is owned is left to the
            // game step.
            weaponQueued = k - GLFW.GLFW_KEY_1;
            return true;
        }
        if (k == GLFW.GLFW_KEY_Q && game != null) {
            // Next owned weapon up the 1-5 ranking, wrapping.
            for (int i = 1; i <= 5; i++) {
                // Example: holding weapon 2 with owned {T,T,F,F,T}, i=1 tries 3 (not owned) and
                // i=2 picks 4. At i=5 the current weapon itself is found, so with nothing else
                // owned the choice is unchanged.
                int w = (game.weapon + i) % 5;
                if (game.owned[w]) {
                    weaponQueued = w;
                    break;
                }
            }
            return true;
        }
        if (k == GLFW.GLFW_KEY_SPACE || k == GLFW.GLFW_KEY_E) {
            // During the intermission SPACE/E continue instead of queuing a use.
            if (intermission) continueFromIntermission();
            else useQueued = true;
            return true;
        }
        if (k == GLFW.GLFW_KEY_TAB) {
            automap = !automap;
            return true;
        }
        if (k == GLFW.GLFW_KEY_M) {
            music = !music;
            return true;
        }
        // Movement, turn, fire and run are read by polling in readInput. Returning true here only
        // keeps these keys from other handlers.
        return k == GLFW.GLFW_KEY_W || k == GLFW.GLFW_KEY_A || k == GLFW.GLFW_KEY_S || k == GLFW.GLFW_KEY_D
                || k == GLFW.GLFW_KEY_UP || k == GLFW.GLFW_KEY_DOWN || k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_RIGHT
                || k == GLFW.GLFW_KEY_LEFT_CONTROL || k == GLFW.GLFW_KEY_LEFT_SHIFT; // held game keys are consumed
    }

    @Override
    protected boolean gameMouseClicked(double fx, double fy, int button) {
        // A left click continues from the intermission; left-button fire in play is polled, not
        // queued. A right click queues a use, and every click is consumed.
        if (intermission && button == 0) continueFromIntermission();
        if (button == 1) useQueued = true;
        return true;
    }

    private boolean down(int key) {
        // Reads the live key state from the window, independent of key events.
        return InputConstants.isKeyDown(minecraft.getWindow(), key);
    }

    private SlayerGame.Input readInput(double mouseTurn) {
        var in = new SlayerGame.Input();
        // Forward and strafe end in -1..1, and opposite keys held together cancel to 0.
        if (down(GLFW.GLFW_KEY_W) || down(GLFW.GLFW_KEY_UP)) in.forward += 1;
        if (down(GLFW.GLFW_KEY_S) || down(GLFW.GLFW_KEY_DOWN)) in.forward -= 1;
        if (down(GLFW.GLFW_KEY_D)) in.strafe += 1;
        if (down(GLFW.GLFW_KEY_A)) in.strafe -= 1;
        double kb = 0;
        if (down(GLFW.GLFW_KEY_RIGHT)) kb += 1;
        if (down(GLFW.GLFW_KEY_LEFT)) kb -= 1;
        // Arrow keys turn 2.8 * STEP radians per step, which is 2.8 rad/s at any step rate; the
        // mouse turn in radians is added on top.
        in.turn = kb * 2.8 * SlayerGame.STEP + mouseTurn;
        in.run = down(GLFW.GLFW_KEY_LEFT_SHIFT);
        long win = minecraft.getWindow().handle();
        // Fire is held while the left mouse button or either CTRL key is down.
        in.fire = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS
                || down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_RIGHT_CONTROL);
        return in;
    }

    /** Mouse-look sensitivity, Minecraft's own option curve scaled down. */
    private double mouseTurn() {
        // Only the horizontal axis is used. Per pixel the turn is s³ * 1.2 degrees: sensitivity
        // 0.5 gives s = 0.5, so 0.15° per pixel and 15° for a 100 px move.
        double x = minecraft.mouseHandler.xpos();
        double turn = 0;
        if (!Double.isNaN(lastMouseX) && grabbed) {
            double dx = x - lastMouseX;
            double s = minecraft.options.sensitivity().get() * 0.6 + 0.2;
            turn = Math.toRadians(dx * s * s * s * 8.0 * 0.15);
        }
        // Stored on every call, so the next frame's delta is measured from here.
        lastMouseX = x;
        return turn;
    }

    @Override
    protected void tickGame(long now) {
        if (game == null) {
            finishRun(); // no levels: nothing to play
            return;
        }
        double mouse = mouseTurn();
        // Elapsed time is capped at 100 ms, so a stalled frame adds at most about 6 steps at 60 Hz
        // instead of a long catch-up burst.
        long elapsed = Math.min(100, now - lastMs);
        lastMs = now;
        // During the intermission the clock and mouse reference still advance, but no time
        // accumulates.
        if (intermission) return;
        acc += elapsed / 1000.0;
        boolean first = true;
        while (acc >= SlayerGame.STEP) {
            acc -= SlayerGame.STEP;
            // The frame's mouse turn goes into the first step only, so it is not multiplied by the
            // number of steps that run.
            var in = readInput(first ? mouse : 0);
            first = false;
            // Queued one-shot actions go into the first step that runs and are then cleared.
            if (useQueued) {
                in.use = true;
                useQueued = false;
            }
            if (weaponQueued >= 0) {
                in.weapon = weaponQueued;
                weaponQueued = -1;
            }
            game.step(in);
            handleEvents();
            // Returning here skips any remaining steps and the music for this frame.
            if (game.exitReached) {
                startIntermission(now);
                return;
            }
            // Death ends the run once the death beat has played out.
            if (game.deadT * 1000.0 >= DEATH_MS) {
                release();
                finishRun();
                return;
            }
        }
        // No step ran this frame: apply the mouse turn directly.
        if (first && mouse != 0) game.pa += mouse;
        music(now);
    }

    private void handleEvents() {
        // Runs after every step. Each sound event is mapped to a game sound, and each score entry
        // is an {Integer points, String label} pair.
        for (var e : game.events) sfx(e.sfx(), e.volume(), e.pitch());
        for (var s : game.scores) {
            int pts = (Integer) s[0];
            String text = (String) s[1];
            // Plain points pop up in yellow, labelled ones in pink. A labelled award of 5000 or
            // more also flashes white and shakes the screen.
            addScore(pts, fw / 2f, fh * 0.35f, text.isEmpty() ? 0xFFFFD54F : 0xFFFF3EC8);
            if (!text.isEmpty()) {
                floatText(fw / 2f, fh * 0.25f, text, 0xFFFF3EC8, 1.2f);
                if (pts >= 5000) {
                    flash(0xFFFFFF, 400, 160);
                    shake(600, 4f);
                }
            }
        }
        // A strong damage flash above 0.5 adds a short screen shake.
        if (game.damageFlash > 0.5) shake(120, 1.5f);
    }

    private void startIntermission(long now) {
        intermission = true;
        intermissionMs = now;
        var g = game;
        // The time bonus comes from BlockSlayerRules, using the level index and the level time
        // converted to milliseconds.
        int tb = BlockSlayerRules.timeBonus(levelIndex, (long) (g.time * 1000));
        boolean allK = g.kills >= g.totalKills;
        // All-secrets requires at least one secret, so a level with none never earns the +500
        // line.
        boolean allS = g.totalSecrets > 0 && g.secrets >= g.totalSecrets;
        int bonus = BlockSlayerRules.LEVEL_CLEAR + tb + (allK ? BlockSlayerRules.ALL_KILLS : 0) + (allS ? BlockSlayerRules.ALL_SECRETS : 0);
        // The last index in the level list is the final level; clearing it adds the victory bonus
        // and switches the tally text.
        boolean last = levelIndex >= SlayerLevel.all().size() - 1;
        if (last) bonus += BlockSlayerRules.VICTORY; // final level cleared
        addScore(bonus, fw / 2f, fh * 0.5f, 0xFF39FF6A);
        int sec = (int) g.time;
        // The index into the par table is clamped, so levels past its end reuse the last par time.
        int par = BlockSlayerRules.PAR_SECONDS[Math.min(BlockSlayerRules.PAR_SECONDS.length - 1, levelIndex)];
        tally = new String[]{
                last ? "VICTORY!" : g.level.name + " CLEAR",
                "KILLS    " + g.kills + "/" + g.totalKills + (allK ? "   +1000" : ""),
                "ITEMS    " + g.items + "/" + g.totalItems,
                "SECRETS  " + g.secrets + "/" + g.totalSecrets + (allS ? "   +500" : ""),
                "TIME     " + (sec / 60) + ":" + String.format("%02d", sec % 60)
                        + "  PAR " + (par / 60) + ":" + String.format("%02d", par % 60),
                "BONUS    +" + bonus,
                "",
                last ? "THE WITHER IS DEAD. CLICK TO CASH IN" : "CLICK OR SPACE FOR THE NEXT LEVEL"
        };
        // The colours follow the tally order: a gold or red header, white stats, a green BONUS
        // line, white spacer and a gold prompt.
        tallyColors = new int[]{
                last ? 0xFFFFD24A : 0xFFE8343E, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
                0xFFFFFFFF, 0xFF5CE07A, 0xFFFFFFFF, 0xFFFFD24A
        };
        victory = last;
        // Level-clear jingle: a major arpeggio up to the octave on the note-block bit.
        float[] triad = {1.0f, 1.26f, 1.5f, 2.0f};
        // Notes are queued 110 ms apart, at pitch ratios 1, 1.26, 1.5 and 2.
        for (int i = 0; i < triad.length; i++) queueSound(i * 110L, SoundEvents.NOTE_BLOCK_BIT, triad[i], 0.6f);
        confetti(last ? 80 : 30);
    }

    private void continueFromIntermission() {
        // Presses are ignored outside the intermission and during its first 1.8 s.
        if (!intermission || ArcadeFrame.now() - intermissionMs < INTERMISSION_MIN_MS) return;
        intermission = false;
        // After the last level, continuing ends the run instead of loading a level.
        if (victory) {
            release();
            finishRun();
            return;
        }
        levelIndex++;
        // The finished game is handed to the next level so it can carry on from it.
        game = new SlayerGame(SlayerLevel.all().get(levelIndex), levelIndex, game);
        // The new level starts with an empty accumulator and a fresh clock.
        acc = 0;
        lastMs = ArcadeFrame.now();
        playSound(SoundEvents.NOTE_BLOCK_BIT, 0.7f, 0.6f);
    }

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        if (game == null) {
            g.fill(gx0, gy0, gx0 + fw, gy0 + fh, 0xFF000000);
            return;
        }
        // Outside play the view slowly turns as an attract demo.
        if (state != State.PLAYING) game.pa = now / 4000.0;
        // The automap is drawn only during play; otherwise the normal view is shown.
        renderer.render(game, now / 1000.0, automap && state == State.PLAYING);
        // The tally is drawn over the view, animated by seconds since the intermission began.
        if (intermission) renderer.intermission(tally, tallyColors, (now - intermissionMs) / 1000.0);
        upload();
        g.pose().pushMatrix();
        g.pose().translate(gx0, gy0);
        // Scales the 320x200 texture to the field size, then blits it whole at the field origin.
        g.pose().scale(fw / (float) SlayerRenderer.W, fh / (float) SlayerRenderer.H);
        g.blit(RenderPipelines.GUI_TEXTURED, SCREEN_TEX, 0, 0, 0.0f, 0.0f, SlayerRenderer.W, SlayerRenderer.H, SlayerRenderer.W, SlayerRenderer.H, -1);
        g.pose().popMatrix();
    }

    /** Row-wise setPixel upload of the renderer's 320x200 buffer. */
    private void upload() {
        // The texture is created and registered on the first draw; if it has no pixel image, the
        // frame is skipped.
        if (texture == null) {
            texture = new DynamicTexture(() -> "BLOCK SLAYER view", SlayerRenderer.W, SlayerRenderer.H, true);
            minecraft.getTextureManager().register(SCREEN_TEX, texture);
        }
        NativeImage img = texture.getPixels();
        if (img == null) return;
        int[] buf = renderer.buf;
        for (int py = 0; py < SlayerRenderer.H; py++) {
            int row = py * SlayerRenderer.W;
            // Copies every pixel of the buffer into the texture image; upload then sends the image
            // to the GPU.
            for (int px = 0; px < SlayerRenderer.W; px++) img.setPixel(px, py, buf[row + px]);
        }
        texture.upload();
    }

    private void sfx(SlayerGame.Sfx s, float vol, float pitch) {
        // Maps each game sound to a vanilla sound. Shotgun layers two sounds, and secret adds a
        // higher chime 120 ms later.
        switch (s) {
            case SWORD -> play(SoundEvents.PLAYER_ATTACK_SWEEP, vol, pitch);
            case CROSSBOW -> play(SoundEvents.CROSSBOW_SHOOT, vol, pitch * 1.1f);
            case SHOTGUN -> {
                play(SoundEvents.GENERIC_EXPLODE, vol * 0.45f, 1.9f);
                play(SoundEvents.CROSSBOW_SHOOT, vol * 0.8f, 0.6f);
            }
            case CHAINGUN -> play(SoundEvents.CROSSBOW_SHOOT, vol * 0.7f, pitch * 1.6f);
            case LAUNCHER -> play(SoundEvents.FIRECHARGE_USE, vol, pitch * 0.8f);
            case EMPTY -> play(SoundEvents.DISPENSER_FAIL, vol, pitch);
            case EXPLODE -> play(SoundEvents.GENERIC_EXPLODE, vol * 0.8f, pitch);
            case PICKUP -> play(SoundEvents.ITEM_PICKUP, vol, pitch);
            case WEAPON -> play(SoundEvents.ARMOR_EQUIP_IRON, vol, pitch);
            case HEALTH -> play(SoundEvents.GENERIC_EAT, vol, pitch);
            case ARMOR -> play(SoundEvents.ARMOR_EQUIP_DIAMOND, vol, pitch);
            case KEY -> play(SoundEvents.AMETHYST_BLOCK_CHIME, vol, pitch);
            case DOOR_OPEN -> play(SoundEvents.IRON_DOOR_OPEN, vol, pitch);
            case DOOR_CLOSE -> play(SoundEvents.IRON_DOOR_CLOSE, vol, pitch);
            case LOCKED -> play(SoundEvents.NOTE_BLOCK_BASS, vol, pitch);
            case SWITCH -> play(SoundEvents.STONE_BUTTON_CLICK_ON, vol, pitch);
            case SECRET -> {
                play(SoundEvents.NOTE_BLOCK_CHIME, vol, 1.0f);
                queueSound(120, SoundEvents.NOTE_BLOCK_CHIME, 1.5f, vol);
            }
            case PUSHWALL -> play(SoundEvents.PISTON_EXTEND, vol, pitch);
            case PLAYER_HURT -> play(SoundEvents.PLAYER_HURT, vol, pitch);
            case PLAYER_DEATH -> play(SoundEvents.PLAYER_DEATH, vol, pitch);
            case LAVA -> play(SoundEvents.LAVA_POP, vol, pitch);
            case PUNCH_HIT -> play(SoundEvents.PLAYER_ATTACK_STRONG, vol, pitch);
            case BARREL -> play(SoundEvents.TNT_PRIMED, vol, 1.4f);
            case GRUNT_SIGHT -> play(SoundEvents.ZOMBIFIED_PIGLIN_ANGRY, vol, pitch);
            case GRUNT_HURT -> play(SoundEvents.ZOMBIFIED_PIGLIN_HURT, vol, pitch);
            case GRUNT_DEATH -> play(SoundEvents.ZOMBIFIED_PIGLIN_DEATH, vol, pitch);
            case MELEE_SWING -> play(SoundEvents.PLAYER_ATTACK_WEAK, vol, pitch);
            case BLAZE_SIGHT -> play(SoundEvents.BLAZE_AMBIENT, vol, pitch);
            case BLAZE_SHOOT -> play(SoundEvents.BLAZE_SHOOT, vol, pitch);
            case BLAZE_HURT -> play(SoundEvents.BLAZE_HURT, vol, pitch);
            case BLAZE_DEATH -> play(SoundEvents.BLAZE_DEATH, vol, pitch);
            case HOGLIN_SIGHT -> play(SoundEvents.HOGLIN_ANGRY, vol, pitch);
            case HOGLIN_BITE -> play(SoundEvents.HOGLIN_ATTACK, vol, pitch);
            case HOGLIN_HURT -> play(SoundEvents.HOGLIN_HURT, vol, pitch);
            case HOGLIN_DEATH -> play(SoundEvents.HOGLIN_DEATH, vol, pitch);
            case GHAST_SIGHT -> play(SoundEvents.GHAST_WARN, vol, pitch);
            case GHAST_SHOOT -> play(SoundEvents.GHAST_SHOOT, vol, pitch);
            case GHAST_HURT -> play(SoundEvents.GHAST_HURT, vol, pitch);
            case GHAST_DEATH -> play(SoundEvents.GHAST_DEATH, vol, pitch);
            case KNIGHT_SIGHT -> play(SoundEvents.WITHER_SKELETON_AMBIENT, vol, pitch);
            case KNIGHT_SWING -> play(SoundEvents.PLAYER_ATTACK_SWEEP, vol, 0.7f); // the sword sweep, darker
            case KNIGHT_HURT -> play(SoundEvents.WITHER_SKELETON_HURT, vol, pitch);
            case KNIGHT_DEATH -> play(SoundEvents.WITHER_SKELETON_DEATH, vol, pitch);
            case BOSS_SIGHT -> play(SoundEvents.WITHER_SPAWN, vol * 0.7f, pitch);
            case BOSS_SHOOT -> play(SoundEvents.WITHER_SHOOT, vol, pitch);
            case BOSS_HURT -> play(SoundEvents.WITHER_HURT, vol, pitch);
            case BOSS_DEATH -> play(SoundEvents.WITHER_DEATH, vol, pitch);
        }
    }

    private void play(Object sound, float vol, float pitch) {
        SoundEvent sfx = sound instanceof Holder<?> h ? (SoundEvent) h.value() : (SoundEvent) sound;
        // Accepts either a Holder or a bare SoundEvent. Pitch is clamped to 0.5..2 and volume
        // capped at 1 before playback.
        playUi(sfx, Math.max(0.5f, Math.min(2f, pitch)), Math.min(1f, vol));
    }

    // -------- music: a note-block bass riff with guitar and drums, one entry per beat; M mutes it.
    // Values are semitones relative to the note block's base pitch.
    private static final int[] RIFF = {-2, -2, 1, -2, -2, 3, -2, 4, -2, -2, 1, -2, 8, 5, 3, 1,
            -2, -2, 1, -2, -2, 3, -2, 5, 10, 8, 5, 3, 1, 0, 1, -2};
    /**
     * At 200 ms per beat the 32-entry riff loops every 6.4 s.
     */
    private static final long BEAT_MS = 200;

    private void music(long now) {
        if (now < nextBeatMs) return;
        // After a long stall the next beat is due at most 200 ms in the past, so at most one
        // catch-up beat follows instead of a burst.
        nextBeatMs = Math.max(nextBeatMs + BEAT_MS, now - BEAT_MS); // carry, never burst
        // When muted or dead the beat counter still advances, so the riff resumes in step with
        // time.
        if (!music || game.deadT >= 0) {
            beat++;
            return;
        }
        int step = beat % RIFF.length;
        // Semitones become a pitch ratio 2^(n/12): -2 gives about 0.891, and 10 gives about 1.78.
        float pitch = (float) Math.pow(2.0, RIFF[step] / 12.0);
        playUi(SoundEvents.NOTE_BLOCK_BASS.value(), pitch, 0.45f);
        // Guitar doubles every other beat; kick, snare and hats keep the bar.
        if (step % 2 == 0) playUi(SoundEvents.NOTE_BLOCK_GUITAR.value(), pitch, 0.12f);
        int bar = step % 16;
        // Within each 16-beat bar, a kick falls on 0 and 8, a snare on 4 and 12, and hats on odd
        // beats.
        if (bar % 8 == 0) playUi(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.4f);
        else if (bar % 8 == 4) playUi(SoundEvents.NOTE_BLOCK_SNARE.value(), 1.0f, 0.32f);
        else if (bar % 2 == 1) playUi(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2f, 0.1f);
        beat++;
    }
}
