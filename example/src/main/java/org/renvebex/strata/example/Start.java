/*
 * Runs the Strata NeoForge integration and the SGCraftNeoForge mod with no launcher, printing each
 * step. main creates the client, marks both mod ids loaded, constructs each mod class and
 * registers its client subscribers, found by scanning its class files. It then builds a Strata
 * form, renders it to run/frame.png and drives it with clicks, typed characters and Escape. After
 * that, registration and client setup events go to the second mod's bus, the server lifecycle
 * events fire, and a joined player uses a ZPM console. The resulting menu screen is rendered to
 * run/zpm_console.png. The order matters: registries must be filled before the server starts and
 * the block is placed, and the RegisterMenuScreensEvent returned by loading is what later creates
 * the console screen.
 */
package org.renvebex.strata.example;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.InputConstants;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.zpm.ZpmDeviceBlockEntity;
import com.valsalor.sgcraft.mod.zpm.ZpmItem;
import com.valsalor.sgcraft.mod.zpm.ZpmMenu;
import com.valsalor.sgcraft.neoforge.SGCraftConfigScreenNeoForge;
import com.valsalor.sgcraft.neoforge.SGCraftNeoForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterFeatureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.attribute.text.TextInput;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.neoforge.StrataNeoForge;

/**
 * Plays the host's part and no more: starts the game client (the stand-in from stubs/), loads the strata mod as
 * the loader would, opens a Strata screen, draws a frame into a PNG, and passes a few mouse and key events to the
 * open screen, printing what happened. Then loads the sgcraft mod as the loader would, starts a server for it, has a
 * player open a ZPM console and draws the console's Strata view into a second PNG.
 */
public final class Start {

    /** The game's registries sgcraft fills, in the loader's order: blocks and data components before items. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(Registries.BLOCK,
            Registries.DATA_COMPONENT_TYPE, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE,
            Registries.POINT_OF_INTEREST_TYPE, Registries.VILLAGER_PROFESSION, Registries.SOUND_EVENT,
            Registries.STRUCTURE_PIECE, Registries.FEATURE_TYPE, Registries.LOOT_FUNCTION_TYPE, Registries.MENU,
            Registries.RECIPE_SERIALIZER, Registries.TICKET_TYPE, Registries.CREATIVE_MODE_TAB, Registries.TEST_FUNCTION);

    private Start() {
    }

    public static void main(final String[] args) throws IOException, ClassNotFoundException {
        // The client is rooted at "run", the same folder that both PNG frames are written into.
        final Minecraft game = Minecraft.create(new File("run"));
        // Both ids are marked loaded before either mod class is constructed.
        ModList.get().setLoaded(List.of("strata", "sgcraft"));
        new StrataNeoForge();
        // The mod bus built here is not stored, so only subscribers that land on
        // NeoForge.EVENT_BUS can receive anything this class posts later.
        subscribe(StrataNeoForge.class, BusBuilder.builder().build());
        System.out.println("Loaded mod strata");

        // The arrays are one element long because the builder lambda can only capture effectively
        // final locals. They let the lambda hand its controls back to main and let the handlers
        // read the text box when they fire.
        final Button[] button = new Button[1];
        final TextBox[] name = new TextBox[1];
        Strata.screens().open(ui -> {
            button[0] = ui.button("Greet").onEvent(Button.PRESSED,
                    e -> System.out.println("Clicked Greet: hello, " + name[0].text()));
            name[0] = ui.textBox().onEvent(TextInput.EDITED, e -> System.out.println("Typed: " + name[0].text()));
            // The controls stack top to bottom as label, box and button, 4 apart, with a margin of
            // 20 around the panel.
            return ui.stackPanel().setSpacing(4).add(ui.label("What is your name?")).add(name[0]).add(button[0])
                    .setMargin(20);
        });
        // The client ticks before the open screen is queried; every later input step also ends
        // with a tick.
        game.tick();
        System.out.println("Opened a Strata screen: " + game.gui.screen().getClass().getSimpleName());

        final Path frame = Path.of("run", "frame.png");
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(game);
        // The screen's draw state is collected with the mouse at (0, 0) and a partial tick of 0.
        // save() then writes the PNG, and texts() lists the strings that were drawn.
        game.gui.screen().extractRenderState(graphics, 0, 0, 0.0f);
        graphics.save(frame);
        System.out.println("Drew " + frame.toAbsolutePath() + ": " + graphics.texts());

        // The box is clicked before typing, and the characters go through the keyboard handler
        // rather than to the box directly. Each code point becomes one CharacterEvent, so a
        // character outside the BMP is one event, not two.
        click(game, name[0].bounds());
        "Steve".codePoints().forEach(c -> game.keyboardHandler.charTyped(new CharacterEvent(c)));
        click(game, button[0].bounds());
        // Escape is pressed with no modifiers, and the screen printed after the tick shows what it
        // did.
        game.keyboardHandler.keyPress(new KeyEvent(KeyEvent.ESCAPE, 0));
        game.tick();
        System.out.println("Escape pressed; screen now " + game.gui.screen());

        final MinecraftServer server = new MinecraftServer();
        // Loading needs the server for its registry access and happens before startServer, so the
        // server starts with registries already filled.
        final RegisterMenuScreensEvent screens = loadSgcraft(server);
        startServer(server);
        openZpmConsole(game, server, screens);
        // Only the stop event is posted; the player and server are left as they are.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /**
     * Builds sgcraft's @Mod classes with their mod bus and container, subscribes its event subscribers, and posts the
     * registration events. Blocks and menus go into the game's built-in registries, the rest into the server's.
     */
    private static RegisterMenuScreensEvent loadSgcraft(final MinecraftServer server)
            throws IOException, ClassNotFoundException {
        // This bus receives every registration and client setup event below, so handlers the mod
        // put on it in its constructor are run by these posts.
        final IEventBus modBus = BusBuilder.builder().build();
        new SGCraftNeoForge(modBus);
        new SGCraftConfigScreenNeoForge(new ModContainer("sgcraft"));
        // The scan uses SGCraftNeoForge's code location, so only subscribers in that mod's jar or
        // folder are registered.
        subscribe(SGCraftNeoForge.class, modBus);
        System.out.println("Loaded mod sgcraft");

        // NewRegistryEvent is posted first because its created() keys, the registries the mod
        // adds, get their RegisterEvent after the fixed list.
        final NewRegistryEvent made = modBus.post(new NewRegistryEvent(server.registryAccess()));
        Stream.concat(REGISTRIES.stream(), made.created().stream()).forEach(key -> {
            // Only BLOCK and MENU go to the built-in registries. Every other key is looked up on
            // the server, and lookupOrThrow throws for a key the server lacks, which ends the
            // load.
            final Registry<?> registry = key.equals(Registries.BLOCK) ? BuiltInRegistries.BLOCK
                    : key.equals(Registries.MENU) ? BuiltInRegistries.MENU : server.registryAccess().lookupOrThrow(key);
            modBus.post(new RegisterEvent(key, registry));
            // The size is read after the post, so it includes what this registration added.
            System.out.println("Registered " + registry.size() + " in " + key.identifier());
        });
        // post returns the event it was given, which is how the payload and test counts are read
        // back.
        System.out.println("Registered " + modBus.post(new RegisterPayloadHandlersEvent()).payloads().size() + " payloads");
        modBus.post(new RegisterCapabilitiesEvent());
        System.out.println("Registered " + modBus.post(new RegisterGameTestsEvent()).tests().size() + " game tests");

        // Client events follow the common registration. The last post is returned because its
        // screen factories open the console later.
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new RegisterSpecialModelRendererEvent());
        modBus.post(new RegisterFeatureRenderersEvent());
        modBus.post(new RegisterPictureInPictureRenderersEvent());
        return modBus.post(new RegisterMenuScreensEvent());
    }

    /**
     * Registers each class of the mod's file (the jar or folder its @Mod class came from) marked @EventBusSubscriber
     * for the client, as the loader does: on the mod bus when its handlers take mod bus events, else on the game bus.
     */
    private static void subscribe(final Class<?> mod, final IEventBus modBus) throws IOException, ClassNotFoundException {
        // The code source location is either the classes folder or the mod's jar file.
        final Path file = Path.of(URI.create(mod.getProtectionDomain().getCodeSource().getLocation().toString()));
        // A jar is opened as a zip file system. Try-with-resources accepts a null resource, so a
        // folder opens and closes nothing.
        try (FileSystem jar = Files.isDirectory(file) ? null : FileSystems.newFileSystem(file)) {
            final Path root = jar == null ? file : jar.getPath("/");
            // Sorting fixes the order of registration and printed lines across runs.
            for (final Path path : Files.walk(root).filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                // The bytes are checked for the annotation's type descriptor before loading the
                // class, so unrelated classes are never loaded. ISO_8859_1 maps each byte to one
                // char, so the byte search works as a string search.
                if (!new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1)
                        .contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
                    continue;
                }
                // A path like "a/b/C.class" becomes "a.b.C.class" using the separator of its own
                // file system, which is "/" inside a jar.
                final String name = root.relativize(path).toString().replace(root.getFileSystem().getSeparator(), ".");
                // Passing false means the scan runs no static initialisers.
                final Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false,
                        mod.getClassLoader());
                final EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                // The byte match alone doesn't prove the class carries the annotation, so it is
                // read back. Only subscribers whose value includes CLIENT are kept.
                if (subscriber == null || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    continue;
                }
                // A class goes to the mod bus if any @SubscribeEvent method's first parameter is
                // an IModBusEvent type, even when its other handlers take game events. An
                // annotated method with no parameters makes this throw.
                final boolean modEvents = Arrays.stream(type.getDeclaredMethods())
                        .filter(method -> method.isAnnotationPresent(SubscribeEvent.class))
                        .anyMatch(method -> IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]));
                (modEvents ? modBus : NeoForge.EVENT_BUS).register(type);
                System.out.println("Subscribed " + type.getName() + " to the " + (modEvents ? "mod" : "game") + " bus");
            }
        }
    }

    private static void startServer(final MinecraftServer server) {
        // The three events go in lifecycle order on the game bus, where the scanned game-bus
        // subscribers listen.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        System.out.println("Server started");
    }

    /**
     * A player joins and uses a ZPM console holding a full ZPM; the server opens the console's menu, and the client
     * shows the screen sgcraft registered for it, drawn into a PNG.
     */
    private static void openZpmConsole(final Minecraft game, final MinecraftServer server, final RegisterMenuScreensEvent screens)
            throws IOException {
        final ServerLevel level = server.overworld();
        // The player takes the client's game profile and is placed in the overworld before the
        // logged-in event.
        final ServerPlayer player = new ServerPlayer(server, level, game.getGameProfile());
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        final BlockPos at = new BlockPos(0, 64, 0);
        // A full ZPM is put in slot 0 of the new console's block entity. The cast assumes the
        // block created a ZpmDeviceBlockEntity.
        level.setBlock(at, SGBlocks.ZPM_CONSOLE.defaultBlockState(), Block.UPDATE_ALL);
        ((ZpmDeviceBlockEntity) level.getBlockEntity(at)).zpms().setItem(0, ZpmItem.full(false));
        // This is a right-click with an empty main hand on the top face at the block's centre. The
        // cast below fails if the click opened no ZpmMenu.
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        final ZpmMenu menu = (ZpmMenu) player.containerMenu;
        // The screen comes from the factory registered for ZpmMenu.SINGLE and is titled with the
        // block's name.
        game.gui.setScreen(screens.screen(ZpmMenu.SINGLE).create(menu, player.getInventory(), SGBlocks.ZPM_CONSOLE.getName()));
        game.tick();
        System.out.println("Opened the ZPM console: " + game.gui.screen().getClass().getName());

        final Path frame = Path.of("run", "zpm_console.png");
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(game);
        game.gui.screen().extractRenderState(graphics, 0, 0, 0.0f);
        graphics.save(frame);
        System.out.println("Drew " + frame.toAbsolutePath() + ": " + graphics.texts());
    }

    private static void click(final Minecraft game, final Rect bounds) {
        // The click aims at the centre of the bounds; for x 20 and width 100, x = 20 + 50 = 70.
        final double x = bounds.x() + bounds.width() / 2;
        final double y = bounds.y() + bounds.height() / 2;
        // The pointer moves first, then the button is pressed and released at the same point, in
        // the event order of a real click.
        game.gui.screen().mouseMoved(x, y);
        game.gui.screen().mouseClicked(new MouseButtonEvent(x, y, InputConstants.MOUSE_BUTTON_LEFT, 0), false);
        game.gui.screen().mouseReleased(new MouseButtonEvent(x, y, InputConstants.MOUSE_BUTTON_LEFT, 0));
        game.tick();
    }
}
