/*
 * Wires the shared SGCraft code into NeoForge's loading and server lifecycle. The constructor runs
 * common init, then subscribes static handlers on the mod bus for registry creation, content
 * registration, network payloads and energy capabilities. It also adds lambdas on the game bus
 * that forward server start, tick, stop, chunk-load, login/logout, command and block-break events
 * to the mod's own classes. Each handler converts the NeoForge event into plain arguments, so the
 * shared classes never see loader types.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.mod.SGBuiltIns;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.command.SGCommands;
import com.valsalor.sgcraft.mod.entity.SGEntityTypes;
import com.valsalor.sgcraft.mod.gate.GateProtection;
import com.valsalor.sgcraft.mod.gate.SGGateTypes;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpLinks;
import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.registry.SGRegistries;
import com.valsalor.sgcraft.mod.sound.SGSounds;
import com.valsalor.sgcraft.mod.villager.SGVillagers;
import com.valsalor.sgcraft.mod.worldgen.GateAddressBookFunction;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOre;
import com.valsalor.sgcraft.mod.worldgen.StructureGates;
import com.valsalor.sgcraft.neoforge.test.RemoteViewGameTestsNeoForge;
import com.valsalor.sgcraft.neoforge.test.SGGameTestsNeoForge;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

@Mod("sgcraft")
public final class SGCraftNeoForge {

    /**
     * NeoForge injects the mod's event bus here; everything else is reached through the global
     * NeoForge.EVENT_BUS.
     */
    public SGCraftNeoForge(final IEventBus modBus) {
        // Shared initialisation runs before any listener is added, so it happens before any of the
        // events handled below.
        SGCraft.init();
        // Game tests register on the mod event bus before any registry event fires.
        SGGameTestsNeoForge.register(modBus);
        RemoteViewGameTestsNeoForge.register(modBus);
        // Custom registries must exist before RegisterEvent fills them, which NewRegistryEvent
        // guarantees by firing first.
        modBus.addListener(SGCraftNeoForge::createRegistries);
        modBus.addListener(SGCraftNeoForge::register);
        modBus.addListener(SGCraftNeoForge::registerPayloads);
        modBus.addListener(SGCraftNeoForge::registerCapabilities);
        // Two listeners hang off ServerAboutToStartEvent: this one prepares structure gates and a
        // later one prepares naquadah ore. Both run before SGServer.starting sees the server.
        NeoForge.EVENT_BUS.addListener((final ServerAboutToStartEvent event) -> StructureGates.prepare(event.getServer()));
        NeoForge.EVENT_BUS.addListener((final ServerStartingEvent event) -> SGServer.starting(event.getServer()));
        NeoForge.EVENT_BUS.addListener(PermissionsNeoForge::gather);
        NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post event) -> SGServer.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((final ServerAboutToStartEvent event) -> NaquadahOre.prepare(event.getServer()));
        // Chunk loads fire on client levels too; only server levels are passed on, and their chunk
        // is cast to LevelChunk for the ore pass. The new-chunk flag tells NaquadahOre whether the
        // chunk was just generated.
        NeoForge.EVENT_BUS.addListener((final ChunkEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level)
                NaquadahOre.onChunkLoad(level, (LevelChunk) event.getChunk(), event.isNewChunk());
        });
        // This second post-tick listener is added after the one for SGServer.tick, so the ore tick
        // is a separate pass on the same server tick.
        NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post event) -> NaquadahOre.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent event) -> SGServer.stopped(event.getServer()));
        // Only ServerPlayer instances are forwarded, so SGServer.joined and left always receive a
        // server-side player.
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) SGServer.joined(player);
        });
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) SGServer.left(player);
        });
        NeoForge.EVENT_BUS.addListener((final RegisterCommandsEvent event) -> SGCommands.register(event.getDispatcher()));
        // A break is cancelled only when a server player in a server level is refused by
        // GateProtection. Any other combination falls through and the break proceeds.
        NeoForge.EVENT_BUS.addListener((final BreakBlockEvent event) -> {
            if (event.getPlayer() instanceof ServerPlayer player
                && event.getLevel() instanceof ServerLevel level
                && !GateProtection.mayBreak(player, level, event.getPos())) event.setCanceled(true);
        });
    }

    /**
     * Creator declares a generic method, which a lambda cannot implement, hence the anonymous
     * class. Each key SGRegistries asks for becomes a registry with RegistryBuilder defaults.
     */
    private static void createRegistries(final NewRegistryEvent event) {
        SGRegistries.createAll(new SGRegistries.Creator() {
            @Override
            public <T> void create(final ResourceKey<Registry<T>> key) {
                event.create(new RegistryBuilder<>(key));
            }
        });
    }

    /**
     * Each spec is routed through a typed helper, so its payload type, codec and handler share one
     * type parameter T.
     */
    private static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // The version string "1" must match on both ends of a connection for these payloads to be
        // accepted.
        final PayloadRegistrar registrar = event.registrar("1");
        SGNetwork.serverbound().forEach(spec -> serverbound(registrar, spec));
        SGNetwork.clientbound().forEach(spec -> clientbound(registrar, spec));
    }

    private static <T extends CustomPacketPayload> void serverbound(
        final PayloadRegistrar registrar,
        final SGNetwork.Serverbound<T> spec
    ) {
        // Play-to-server payloads arrive with the sending player in the context, which is cast to
        // ServerPlayer and handed to the spec's handler along with the decoded payload.
        registrar.playToServer(spec.type(), spec.codec(), (payload, context) ->
            spec.handler().accept((ServerPlayer) context.player(), payload));
    }

    private static <T extends CustomPacketPayload> void clientbound(
        final PayloadRegistrar registrar,
        final SGNetwork.Clientbound<T> spec
    ) {
        // The spec's type and codec are used, but every clientbound payload is dispatched through
        // SGNetwork.handleOnClient rather than a per-spec handler.
        registrar.playToClient(spec.type(), spec.codec(),
            (payload, context) -> SGNetwork.handleOnClient(payload));
    }

    /**
     * The side argument is ignored in each lambda, so the block entities expose the same energy
     * handler on every face.
     */
    private static void registerCapabilities(final RegisterCapabilitiesEvent event) {
        // Power units and ring platforms share FeSinkEnergyNeoForge; the constructor reference is
        // passed to the block entity's handler method as a factory.
        event.registerBlockEntity(
            Capabilities.Energy.BLOCK,
            SGBlockEntityTypes.POWER_UNIT,
            (blockEntity, side) -> blockEntity.handler(FeSinkEnergyNeoForge::new)
        );
        event.registerBlockEntity(
            Capabilities.Energy.BLOCK,
            SGBlockEntityTypes.RING_PLATFORM,
            (blockEntity, side) -> blockEntity.handler(FeSinkEnergyNeoForge::new)
        );
        event.registerBlockEntity(
            Capabilities.Energy.BLOCK,
            SGBlockEntityTypes.BATTERY_CHARGER,
            (blockEntity, side) -> blockEntity.handler(BatteryChargerEnergyNeoForge::new)
        );
        // A fresh BatteryEnergyNeoForge is built from the item access on each lookup; the stack
        // argument is unused because the wrapper works through itemAccess.
        event.registerItem(Capabilities.Energy.ITEM,
            (itemStack, itemAccess) -> new BatteryEnergyNeoForge(itemAccess), SGItems.BATTERY);
    }

    /**
     * RegisterEvent fires once per registry and each register call runs its consumer only when the
     * keys match. The line order here therefore does not set the order in which registries are
     * filled.
     */
    private static void register(final RegisterEvent event) {
        // Each content class receives helper::register as a callback, so it names and registers
        // its own entries without depending on NeoForge types.
        event.register(Registries.BLOCK, helper -> SGBlocks.register(helper::register));
        event.register(Registries.DATA_COMPONENT_TYPE, helper -> SGDataComponents.register(helper::register));
        event.register(Registries.ITEM, helper -> SGItems.register(helper::register));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> SGBlockEntityTypes.register(helper::register));
        event.register(Registries.ENTITY_TYPE, helper -> SGEntityTypes.register(helper::register));
        event.register(Registries.POINT_OF_INTEREST_TYPE, helper -> SGVillagers.registerPoiTypes(helper::register));
        event.register(Registries.VILLAGER_PROFESSION, helper -> SGVillagers.registerProfessions(helper::register));
        event.register(SGCraftRegistries.GATE_TYPE, helper -> SGGateTypes.register(helper::register));
        event.register(Registries.SOUND_EVENT, helper -> SGSounds.register(helper::register));
        event.register(Registries.STRUCTURE_PIECE, helper -> StructureGates.register(helper::register));
        event.register(Registries.FEATURE_TYPE, helper -> NaquadahOre.register(helper::register));
        event.register(Registries.LOOT_FUNCTION_TYPE, helper -> GateAddressBookFunction.register(helper::register));
        event.register(SGCraftRegistries.ADDRESS_REACH, helper -> SGBuiltIns.registerReaches(helper::register));
        event.register(SGCraftRegistries.GATE_PROPERTY, helper -> SGBuiltIns.registerProperties(helper::register));
        event.register(SGCraftRegistries.IRIS_TYPE, helper -> SGBuiltIns.registerIrisTypes(helper::register));
        event.register(SGCraftRegistries.ENERGY_SOURCE_PROVIDER, helper -> SGBuiltIns.registerEnergySources(helper::register));
        event.register(SGCraftRegistries.ADDRESS_BOOK_PROVIDER, helper -> SGBuiltIns.registerAddressBooks(helper::register));
        event.register(SGCraftRegistries.ENERGY_BRIDGE, helper -> SGBuiltIns.registerEnergyBridges(helper::register));
        event.register(Registries.MENU, helper -> SGBuiltIns.registerMenus(helper::register));
        event.register(Registries.RECIPE_SERIALIZER, helper -> SGItems.registerRecipeSerializers(helper::register));
        event.register(Registries.TICKET_TYPE, helper -> MalpLinks.registerTickets(helper::register));
        // The creative tab is built when the tab registry fires. The icon supplier and
        // displayItems are lambdas, so the chevron item and tabItems are read only when the tab is
        // shown or rebuilt, after items exist.
        event.register(Registries.CREATIVE_MODE_TAB, helper -> helper.register(SGItems.tabKey(),
            CreativeModeTab.builder()
                .title(SGItems.tabTitle())
                .icon(() -> new ItemStack(SGItems.STARGATE_CHEVRON))
                .displayItems((parameters, output) -> SGItems.tabItems().forEach(output::accept))
                .build()));
    }
}
