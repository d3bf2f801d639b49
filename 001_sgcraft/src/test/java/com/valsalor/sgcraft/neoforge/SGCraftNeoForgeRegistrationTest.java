/*
 * Builds SGCraftNeoForge once against a private mod bus, then replays the loader's startup on that
 * bus by hand: NewRegistryEvent, a RegisterEvent for each game registry and each registry the mod
 * created, then payload, capability and game-test registration. The first test checks the filled
 * registries, the direction of each payload, the energy adapters of a power unit, a battery
 * charger and a battery item, and that every game test names a registered test function. The
 * second test posts server lifecycle and login events on the game's bus and follows SGServer from
 * start to stop.
 */
package com.valsalor.sgcraft.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.entity.SGEntityTypes;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.settings.SettingsCatalog;
import com.valsalor.sgcraft.mod.settings.SharedSettings;
import com.valsalor.sgcraft.mod.zpm.ZpmMenu;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The mod started as the loader starts it: [SGCraftNeoForge] built with a mod bus of NeoForge's own, then the
/// registration events posted on that bus and the server's on the game's bus.
class SGCraftNeoForgeRegistrationTest {

    /// The game's registries SGCraft fills, blocks and data components ahead of items as the loader has them.
    private static final List<ResourceKey<? extends Registry<?>>> GAME = List.of(Registries.BLOCK,
            Registries.DATA_COMPONENT_TYPE, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE,
            Registries.POINT_OF_INTEREST_TYPE, Registries.VILLAGER_PROFESSION, Registries.SOUND_EVENT,
            Registries.STRUCTURE_PIECE, Registries.FEATURE_TYPE, Registries.LOOT_FUNCTION_TYPE, Registries.MENU,
            Registries.RECIPE_SERIALIZER, Registries.TICKET_TYPE, Registries.CREATIVE_MODE_TAB, Registries.TEST_FUNCTION);

    @TempDir
    static Path config;
    /**
     * Kept so the tests post their events on the same bus the mod added its listeners to during
     * load.
     */
    private static IEventBus modBus;

    /// The mod is built once: it adds its listeners to the game's bus, which lives as long as the test run.
    @BeforeAll
    static void load() {
        TestPlatform.install(config);
        // A fresh bus rather than NeoForge.EVENT_BUS, so the test alone decides which registration
        // events are posted and in what order.
        modBus = BusBuilder.builder().build();
        new SGCraftNeoForge(modBus);
    }

    @Test
    void registersItsContentPayloadsCapabilitiesAndGameTests() {
        final RegistryAccess registries = new RegistryAccess();
        // post returns the event it was given, so whatever the listeners recorded on it (created
        // registries, payloads, tests) can be read back afterwards.
        final NewRegistryEvent made = modBus.post(new NewRegistryEvent(registries));
        // Stream.concat keeps GAME's order and then adds the mod's own registries, so those get
        // their RegisterEvent only after every game registry has been filled.
        Stream.concat(GAME.stream(), made.created().stream())
                .forEach(key -> modBus.post(new RegisterEvent(key, registries.lookupOrThrow(key))));
        final RegisterPayloadHandlersEvent payloads = modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        final RegisterGameTestsEvent tests = modBus.post(new RegisterGameTestsEvent());

        assertTrue(made.created().contains(SGCraftRegistries.GATE_TYPE));
        assertSame(SGBlocks.STARGATE_BASE, registries.lookupOrThrow(Registries.BLOCK).getValue(SGCraft.id("stargate_base")));
        assertSame(SGItems.STARGATE_CHEVRON, registries.lookupOrThrow(Registries.ITEM).getValue(SGCraft.id("stargate_chevron")));
        assertSame(SGBlockEntityTypes.POWER_UNIT,
                registries.lookupOrThrow(Registries.BLOCK_ENTITY_TYPE).getValue(SGCraft.id("power_unit")));
        assertSame(SGEntityTypes.MALP, registries.lookupOrThrow(Registries.ENTITY_TYPE).getValue(SGCraft.id("malp")));
        assertSame(ZpmMenu.HUB, registries.lookupOrThrow(Registries.MENU).getValue(SGCraft.id("zpm_hub")));
        assertNotNull(registries.lookupOrThrow(SGCraftRegistries.GATE_TYPE).getValue(GateTypes.MILKY_WAY));
        assertEquals(1, registries.lookupOrThrow(Registries.CREATIVE_MODE_TAB).size());

        // Payloads are looked up by id, so the count equals the sum of the two lists only if none
        // is missing and no two share an id.
        assertEquals(SGNetwork.serverbound().size() + SGNetwork.clientbound().size(), payloads.payloads().size());
        // SettingsCatalog.Change travels client to server; SharedSettings.Packet travels the other
        // way.
        assertTrue(payloads.payloads().get(SettingsCatalog.Change.TYPE.id()).toServer());
        assertFalse(payloads.payloads().get(SharedSettings.Packet.TYPE.id()).toServer());

        final ServerLevel level = new MinecraftServer().overworld();
        final BlockPos unit = new BlockPos(0, 64, 0);
        level.setBlock(unit, SGBlocks.POWER_UNIT.defaultBlockState(), 3);
        // Each placed block answers the block energy capability with its own adapter class; the
        // side asked for is UP.
        assertInstanceOf(FeSinkEnergyNeoForge.class, Capabilities.Energy.BLOCK.getCapability(level, unit, Direction.UP));
        // east() puts the charger on the position next to the unit, so each block has a position
        // of its own.
        final BlockPos charger = unit.east();
        level.setBlock(charger, SGBlocks.BATTERY_CHARGER.defaultBlockState(), 3);
        assertInstanceOf(BatteryChargerEnergyNeoForge.class, Capabilities.Energy.BLOCK.getCapability(level, charger, Direction.UP));
        // The item capability is asked with a null context.
        assertInstanceOf(BatteryEnergyNeoForge.class, Capabilities.Energy.ITEM.getCapability(new ItemStack(SGItems.BATTERY), null));

        final Registry<?> functions = registries.lookupOrThrow(Registries.TEST_FUNCTION);
        // The number of tests must equal the number of registered test functions, and each test's
        // function id must resolve in that registry.
        assertEquals(functions.size(), tests.tests().size());
        // The cast works only if every test is a FunctionGameTestInstance; toString names the
        // failing test in the message.
        tests.tests().values().forEach(test -> assertNotNull(
                functions.getValue(((FunctionGameTestInstance) test).function().identifier()), test.toString()));
    }

    @Test
    void runsWithTheServerFromAboutToStartUntilStopped() {
        final MinecraftServer server = new MinecraftServer();
        // AboutToStart is posted before Starting, the order a server posts them; after Starting,
        // require() gives back this same server.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        assertSame(server, SGServer.require().server());

        // The returned TestPlatform is the one whose sent list the login packet is read from
        // below.
        final TestPlatform platform = TestPlatform.install(config);
        final ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Sam"));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // getLast is the most recent send, so the last thing the login sends has to be the shared
        // settings packet.
        assertInstanceOf(SharedSettings.Packet.class, platform.sent.getLast());

        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        // After the stopped event, SGServer holds no current server.
        assertTrue(SGServer.current().isEmpty());
    }
}
