// Stand-in for Minecraft's client class (not the real game): only the members the project calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.data.AtlasIds;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;

/**
 * The game client, one per process, made with {@link #create(File)} on the thread that becomes the client thread.
 * It has a 427x240 window at GUI scale 1, the language {@code en_us}, an empty GUI atlas, resources from the class
 * path, and a player named "Player". Nothing runs by itself: {@link #tick()} runs queued tasks and ticks the screen.
 */
public class Minecraft extends BlockableEventLoop<Runnable> {
    private static Minecraft instance;

    public final Font font;
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final File gameDirectory;
    public final Options options = new Options();
    /** The player and the world it plays in, while in a world; null otherwise. */
    public LocalPlayer player;
    public ClientLevel level;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();

    private final Window window;
    private final ReloadableResourceManager resourceManager;
    private final TextureManager textureManager;
    private final LanguageManager languageManager;
    private final AtlasManager atlasManager;
    private final PlayerSkinRenderCache playerSkinRenderCache;
    private final GameProfile gameProfile;
    private boolean windowActive = true;
    private GuiEventListener textInputFocus;

    private Minecraft(final File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.window = new Window(427, 240, 1);
        this.font = new Font();
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        this.resourceManager = new ReloadableResourceManager(loader != null ? loader : Minecraft.class.getClassLoader());
        this.textureManager = new TextureManager();
        this.languageManager = new LanguageManager("en_us");
        this.atlasManager = new AtlasManager();
        this.atlasManager.load(AtlasIds.GUI);
        this.playerSkinRenderCache = new PlayerSkinRenderCache();
        // The game takes the profile from the signed-in user, not a fixed "Player".
        this.gameProfile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
    }

    /**
     * Starts the game on the calling thread, or returns the one started before with the same directory.
     *
     * @throws IllegalStateException when a game was already started with another directory
     */
    public static synchronized Minecraft create(final File gameDirectory) {
        if (instance == null) {
            System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
            instance = new Minecraft(gameDirectory);
        } else if (!instance.gameDirectory.equals(gameDirectory)) {
            throw new IllegalStateException("The game already runs in " + instance.gameDirectory);
        }
        return instance;
    }

    /** The game, or null before {@link #create(File)}. */
    public static synchronized Minecraft getInstance() {
        return instance;
    }

    /** Runs the queued tasks, then ticks the screen on display. */
    public void tick() {
        // The game drains tasks outside tick and ticks far more than the screen.
        this.runAllTasks();
        final Screen screen = this.gui.screen();
        if (screen != null) {
            screen.tick();
        }
    }

    public Window getWindow() {
        return this.window;
    }

    public boolean isWindowActive() {
        return this.windowActive;
    }

    public void setWindowActive(final boolean windowActive) {
        this.windowActive = windowActive;
    }

    /** Whether a shift key (usage id 225 or 229) is held. */
    public boolean hasShiftDown() {
        // Reads only keys passed to keyPress, not the window's live key state the game queries.
        return this.keyboardHandler.isDown(225) || this.keyboardHandler.isDown(229);
    }

    /** Whether a control key (224 or 228) is held. */
    public boolean hasControlDown() {
        return this.keyboardHandler.isDown(224) || this.keyboardHandler.isDown(228);
    }

    /** Whether an alt key (226 or 230) is held. */
    public boolean hasAltDown() {
        return this.keyboardHandler.isDown(226) || this.keyboardHandler.isDown(230);
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    /** Text input (the IME) follows the listener that gains focus and stops when it loses it. */
    public void onTextInputFocusChange(final GuiEventListener listener, final boolean focused) {
        if (focused) {
            this.textInputFocus = listener;
        } else if (this.textInputFocus == listener) {
            this.textInputFocus = null;
        }
    }

    /** The listener text input is on, or null. */
    public GuiEventListener textInputFocus() {
        return this.textInputFocus;
    }

    /** A {@link ReloadableResourceManager}: add packs and reload through it. */
    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public LanguageManager getLanguageManager() {
        return this.languageManager;
    }

    public PlayerSkinRenderCache playerSkinRenderCache() {
        return this.playerSkinRenderCache;
    }

    public AtlasManager getAtlasManager() {
        return this.atlasManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }
}
