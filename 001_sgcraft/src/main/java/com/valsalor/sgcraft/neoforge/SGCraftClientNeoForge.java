/*
 * Binds the mod's client-side pieces into NeoForge when the game runs on the physical client:
 * block entity and entity renderers, the flight HUD layers, key mappings, model layer meshes, menu
 * screens, item special renderers, a feature renderer and a picture-in-picture renderer. NeoForge
 * finds each static handler through the subscriber annotation and calls it once with its
 * registration event, so each handler only adds entries to that event's registry and keeps no
 * state here. Client state lives in SGClient, which setup initialises and clears on logout, and in
 * JumperHud, whose flags the wrapped GUI layers read on every frame.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.client.SGClient;
import com.valsalor.sgcraft.mod.client.computer.DialingComputerRenderer;
import com.valsalor.sgcraft.mod.client.dhd.DhdFuelScreen;
import com.valsalor.sgcraft.mod.client.dhd.DhdItemRenderer;
import com.valsalor.sgcraft.mod.client.dhd.DhdRenderer;
import com.valsalor.sgcraft.mod.client.gate.GateBaseScreen;
import com.valsalor.sgcraft.mod.client.gate.GateFeatureRenderer;
import com.valsalor.sgcraft.mod.client.gate.StargateBaseRenderer;
import com.valsalor.sgcraft.mod.client.generator.GeneratorItemRenderer;
import com.valsalor.sgcraft.mod.client.generator.GeneratorRenderer;
import com.valsalor.sgcraft.mod.client.generator.GeneratorScreen;
import com.valsalor.sgcraft.mod.client.jumper.DroneRenderer;
import com.valsalor.sgcraft.mod.client.jumper.JumperHud;
import com.valsalor.sgcraft.mod.client.jumper.JumperKeys;
import com.valsalor.sgcraft.mod.client.jumper.JumperModel;
import com.valsalor.sgcraft.mod.client.jumper.JumperRenderer;
import com.valsalor.sgcraft.mod.client.malp.MalpConsoleRenderer;
import com.valsalor.sgcraft.mod.client.malp.MalpModel;
import com.valsalor.sgcraft.mod.client.malp.MalpRenderer;
import com.valsalor.sgcraft.mod.client.malp.MalpScreen;
import com.valsalor.sgcraft.mod.client.obelisk.ObeliskItemRenderer;
import com.valsalor.sgcraft.mod.client.obelisk.ObeliskRenderer;
import com.valsalor.sgcraft.mod.client.power.BatteryChargerScreen;
import com.valsalor.sgcraft.mod.client.power.PowerUnitScreen;
import com.valsalor.sgcraft.mod.client.rings.RingPlatformRenderer;
import com.valsalor.sgcraft.mod.client.rings.RingPlatformScreen;
import com.valsalor.sgcraft.mod.client.shield.CityShieldRenderer;
import com.valsalor.sgcraft.mod.client.shield.CityShieldScreen;
import com.valsalor.sgcraft.mod.client.view.RemoteViewPicture;
import com.valsalor.sgcraft.mod.client.zpm.ZpmScreen;
import com.valsalor.sgcraft.mod.dhd.DhdFuelMenu;
import com.valsalor.sgcraft.mod.entity.SGEntityTypes;
import com.valsalor.sgcraft.mod.gate.GateBaseMenu;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorMenu;
import com.valsalor.sgcraft.mod.malp.MalpMenu;
import com.valsalor.sgcraft.mod.power.BatteryChargerMenu;
import com.valsalor.sgcraft.mod.power.PowerUnitMenu;
import com.valsalor.sgcraft.mod.rings.RingPlatformMenu;
import com.valsalor.sgcraft.mod.shield.CityShieldMenu;
import com.valsalor.sgcraft.mod.zpm.ZpmMenu;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterFeatureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;

/**
 * NeoForge client wiring.
 */
@EventBusSubscriber(modid = "sgcraft", value = Dist.CLIENT)
public final class SGCraftClientNeoForge {

    /**
     * Never instantiated; the class is only a holder for static event handlers.
     */
    private SGCraftClientNeoForge() {}

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(SGBlockEntityTypes.STARGATE_BASE, StargateBaseRenderer::new);
        event.registerBlockEntityRenderer(SGBlockEntityTypes.DHD, DhdRenderer::new);
        event.registerBlockEntityRenderer(SGBlockEntityTypes.NAQUADAH_GENERATOR, GeneratorRenderer::new);
        event.registerBlockEntityRenderer(SGBlockEntityTypes.ASGARD_OBELISK, ObeliskRenderer::new);
        event.registerBlockEntityRenderer(SGBlockEntityTypes.RING_PLATFORM, RingPlatformRenderer::new);
        event.registerBlockEntityRenderer(SGBlockEntityTypes.MALP_CONSOLE, MalpConsoleRenderer::new);
        event.registerBlockEntityRenderer(SGBlockEntityTypes.DIALING_COMPUTER, DialingComputerRenderer::new);
        event.registerBlockEntityRenderer(SGBlockEntityTypes.CITY_SHIELD, CityShieldRenderer::new);
        // IrisPlate and Seat get no entity renderer of their own.
        event.registerEntityRenderer(SGEntityTypes.IRIS_PLATE, net.minecraft.client.renderer.entity.NoopRenderer::new);
        event.registerEntityRenderer(SGEntityTypes.SEAT, net.minecraft.client.renderer.entity.NoopRenderer::new);
        // The MALP, jumper and drone entities each get their own renderer.
        event.registerEntityRenderer(SGEntityTypes.MALP, MalpRenderer::new);
        event.registerEntityRenderer(SGEntityTypes.PUDDLE_JUMPER, JumperRenderer::new);
        event.registerEntityRenderer(SGEntityTypes.DRONE, DroneRenderer::new);
    }

    @SubscribeEvent
    public static void registerHud(final RegisterGuiLayersEvent event) {
        // The flight HUD is its own layer above the boss bars; the hotbar and vitals layers are
        // wrapped so the HUD can suppress them.
        event.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.BOSS_OVERLAY, JumperHud.ID, JumperHud::extract);
        // extractHotbar returning true means the jumper HUD took the hotbar slot and the vanilla
        // hotbar is skipped; returning false, for example when no flight HUD is active, lets the
        // original hotbar render unchanged.
        event.wrapLayer(net.neoforged.neoforge.client.gui.VanillaGuiLayers.HOTBAR, hotbar -> (graphics, deltaTracker) -> {
            if (!JumperHud.extractHotbar(graphics, deltaTracker)) hotbar.render(graphics, deltaTracker);
        });
        // Each vanilla status bar is wrapped on its own with the same guard, so hiding another bar
        // only takes adding its id to this array.
        for (final net.minecraft.resources.Identifier bar : new net.minecraft.resources.Identifier[]{
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.PLAYER_HEALTH,
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.ARMOR_LEVEL,
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.FOOD_LEVEL,
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.AIR_LEVEL,
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND,
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.EXPERIENCE_LEVEL
        }) {
            // The wrapper keeps the original layer and calls it only while vitalsShown() is false,
            // which hides health, armour, food, air, the contextual bar and experience together.
            event.wrapLayer(bar, layer -> (graphics, deltaTracker) -> {
                if (!JumperHud.vitalsShown()) layer.render(graphics, deltaTracker);
            });
        }
    }

    @SubscribeEvent
    public static void registerKeys(final RegisterKeyMappingsEvent event) {
        event.registerCategory(JumperKeys.CATEGORY);
        event.register(JumperKeys.DESCEND);
        event.register(JumperKeys.HEADLIGHTS);
        event.register(JumperKeys.POWER);
        event.register(JumperKeys.PODS);
        event.register(JumperKeys.DOOR);
        event.register(JumperKeys.COMPUTER);
        event.register(JumperKeys.SHIELD);
        event.register(JumperKeys.CLOAK);
        event.register(JumperKeys.ARM);
        event.register(JumperKeys.TARGET);
        event.register(JumperKeys.FIRE);
        event.register(JumperKeys.FRIENDLY_FIRE);
    }

    @SubscribeEvent
    public static void registerLayers(final EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(MalpModel.LAYER, MalpModel::createLayer);
        event.registerLayerDefinition(MalpModel.GLOW_LAYER, MalpModel::createGlowLayer);
        event.registerLayerDefinition(JumperModel.LAYER, JumperModel::createLayer);
        event.registerLayerDefinition(JumperModel.GLASS_LAYER, JumperModel::createGlassLayer);
        event.registerLayerDefinition(JumperModel.GLOW_LAYER, JumperModel::createGlowLayer);
    }

    @SubscribeEvent
    public static void setUp(final FMLClientSetupEvent event) {
        // Client-only state must not survive a disconnect.
        SGClient.init();
        // The listener goes on the game event bus rather than the mod bus, because logout events
        // fire there. The explicitly typed lambda parameter is what lets addListener resolve which
        // event class to listen for.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut ev) -> SGClient.disconnected());
    }

    @SubscribeEvent
    public static void registerScreens(final RegisterMenuScreensEvent event) {
        event.register(DhdFuelMenu.TYPE, DhdFuelScreen::new);
        event.register(GateBaseMenu.TYPE, GateBaseScreen::new);
        event.register(PowerUnitMenu.TYPE, PowerUnitScreen::new);
        // StrataScreens.enabled() is read each time the screen opens, not once at registration. If
        // the setting is switched, the next generator screen opened uses the other view, and a
        // screen already open stays as it is.
        event.register(NaquadahGeneratorMenu.TYPE, (menu, inventory, title) ->
                com.valsalor.sgcraft.mod.client.StrataScreens.enabled()
                        ? com.valsalor.sgcraft.mod.client.strata.StrataViews.generator(menu, inventory, title)
                        : new GeneratorScreen(menu, inventory, title));
        event.register(RingPlatformMenu.TYPE, (menu, inventory, title) ->
                com.valsalor.sgcraft.mod.client.StrataScreens.enabled()
                        ? com.valsalor.sgcraft.mod.client.strata.StrataViews.ringPlatform(menu, inventory, title)
                        : new RingPlatformScreen(menu, inventory, title));
        // The battery charger and MALP screens have no Strata variant and always use their classic
        // screen.
        event.register(BatteryChargerMenu.TYPE, BatteryChargerScreen::new);
        event.register(MalpMenu.TYPE, MalpScreen::new);
        // The single ZPM menu and the ZPM hub menu are two menu types that share one pair of
        // screen builders.
        event.register(ZpmMenu.SINGLE, (menu, inventory, title) ->
                com.valsalor.sgcraft.mod.client.StrataScreens.enabled()
                        ? com.valsalor.sgcraft.mod.client.strata.StrataViews.zpm(menu, inventory, title)
                        : new ZpmScreen(menu, inventory, title));
        event.register(ZpmMenu.HUB, (menu, inventory, title) ->
                com.valsalor.sgcraft.mod.client.StrataScreens.enabled()
                        ? com.valsalor.sgcraft.mod.client.strata.StrataViews.zpm(menu, inventory, title)
                        : new ZpmScreen(menu, inventory, title));
        // The city shield follows the same per-open choice between its Strata view and its classic
        // screen.
        event.register(CityShieldMenu.TYPE, (menu, inventory, title) ->
                com.valsalor.sgcraft.mod.client.StrataScreens.enabled()
                        ? com.valsalor.sgcraft.mod.client.strata.StrataViews.cityShield(menu, inventory, title)
                        : new CityShieldScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerItemRenderers(final RegisterSpecialModelRendererEvent event) {
        event.register(DhdItemRenderer.TYPE, DhdItemRenderer.Unbaked.CODEC);
        event.register(GeneratorItemRenderer.TYPE, GeneratorItemRenderer.Unbaked.CODEC);
        event.register(ObeliskItemRenderer.TYPE, ObeliskItemRenderer.Unbaked.CODEC);
    }

    @SubscribeEvent
    public static void registerFeatureRenderers(final RegisterFeatureRenderersEvent event) {
        event.register(GateFeatureRenderer.TYPE, new GateFeatureRenderer());
    }

    @SubscribeEvent
    public static void registerPictureInPicture(final RegisterPictureInPictureRenderersEvent event) {
        event.register(RemoteViewPicture.State.class, RemoteViewPicture::new);
    }
}
