// Stand-in for Minecraft's Minecraft: one client per joined player; keeps its player, level, screen (in gui), queued tasks, window, sounds and textures.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Deque;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static @Nullable Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer;
    /** The client end of the connection: set by the host at join, null after disconnect. */
    public @Nullable ClientPacketListener connection;

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private boolean paused;

    public Minecraft() {
        this.gameRenderer = new GameRenderer(this);
        if (instance == null) instance = this;
    }

    /** The current client: the one whose code is running now. */
    public static Minecraft getInstance() {
        if (instance == null) throw new IllegalStateException("no Minecraft client is current");
        return instance;
    }

    /** The host switches the current client with this before running that player's client code. */
    public static void setInstance(@Nullable Minecraft client) {
        instance = client;
    }

    /** Queues a task for the client thread; it runs at the next tick (or runTasks()). */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs every queued task, including tasks that these queue. */
    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** One client tick: queued tasks, the open screen's tick(), then the playing sounds. */
    public void tick() {
        runTasks();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        soundManager.tick();
    }

    /** A key press given to the open screen, as the keyboard handler would; false when no screen is open. */
    public boolean pressKey(int key) {
        window.setKeyDown(key, true);
        Screen screen = gui.screen();
        return screen != null && screen.keyPressed(new KeyEvent(key, 0, 0));
    }

    public boolean releaseKey(int key) {
        window.setKeyDown(key, false);
        Screen screen = gui.screen();
        return screen != null && screen.keyReleased(new KeyEvent(key, 0, 0));
    }

    public boolean typeChar(char ch) {
        Screen screen = gui.screen();
        return screen != null && screen.charTyped(new CharacterEvent(ch, 0));
    }

    /** A left click (press then release) at gui-scaled x, y in the open screen. */
    public boolean click(double x, double y) {
        return click(x, y, 0);
    }

    public boolean click(double x, double y, int button) {
        Screen screen = gui.screen();
        if (screen == null) return false;
        mouseHandler.moveTo(x * window.getGuiScale(), y * window.getGuiScale());
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        boolean handled = screen.mouseClicked(event, false);
        Screen after = gui.screen();
        if (after != null) after.mouseReleased(event);
        return handled;
    }

    /**
     * Runs one frame's extract code (nothing is drawn): the HUD elements unless hidden, then the open screen
     * and its ScreenEvents.afterExtract listeners, with the mouse where the last click was.
     */
    public void extractFrame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (!gui.hud.isHidden()) HudElementRegistry.extractAll(g, deltaTracker);
        Screen screen = gui.screen();
        if (screen != null) {
            int mx = (int) (mouseHandler.xpos() / window.getGuiScale());
            int my = (int) (mouseHandler.ypos() / window.getGuiScale());
            screen.extractRenderState(g, mx, my, deltaTracker.getGameTimeDeltaPartialTick(false));
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, mx, my,
                    deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public @Nullable Entity getCameraEntity() {
        return player;
    }

    /** True while an open pause screen stops a single-player game. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        return paused || (screen != null && screen.isPauseScreen());
    }
}
