package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisType;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.mod.SGBuiltIns;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/// A running server of the stand-in with SGCraft's gate types, properties and irises registered and its API installed,
/// for the tests of gates and the tools that work them: it places gates, players, and runs server ticks.
public final class GateTestWorld implements AutoCloseable {

    /**
     * Each world has its own server and overworld, made as the object is.
     */
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = this.server.overworld();
    public final TestPlatform platform;

    @SuppressWarnings("unchecked")
    public GateTestWorld(final Path config) {
        // The platform is installed before SGCraft.init and the API after it; the registries are
        // filled before SGServer.starting, which comes last.
        this.platform = TestPlatform.install(config);
        SGCraft.init();
        TestPlatform.installApi();
        // The items, the blocks' among them, are made as their class loads, as at registration.
        SGItems.tabItems();
        // Cast to MappedRegistry so that entries can be registered straight into the server's
        // registries.
        SGGateTypes.register(((MappedRegistry<GateType>) this.server.registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE))::register);
        SGBuiltIns.registerProperties(((MappedRegistry<GateProperty<?>>) this.server.registryAccess()
                .lookupOrThrow(SGCraftRegistries.GATE_PROPERTY))::register);
        SGBuiltIns.registerIrisTypes(((MappedRegistry<IrisType>) this.server.registryAccess()
                .lookupOrThrow(SGCraftRegistries.IRIS_TYPE))::register);
        SGServer.starting(this.server);
    }

    /// A nine chevron Milky Way gate, placed whole by the server without fixtures.
    public SGStargate place(final BlockPos at, final FrontAndTop orientation) {
        // Loads the chunk before placing, so that the gate's blocks can be set.
        this.level.getChunk(at);
        // FORCE mode without fixtures; orElseThrow fails the test if the placement gives no gate.
        return (SGStargate) SGServer.require().stargates().place(GatePlacement.builder()
                .position(GlobalPos.of(this.level.dimension(), at)).orientation(orientation)
                .type(this.server.registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE).getOrThrow(GateTypes.MILKY_WAY))
                .chevrons(9).mode(PlacementMode.FORCE).noFixtures().build(), Cause.of(this.server)).gate().orElseThrow();
    }

    public ServerPlayer player(final Vec3 at) {
        // A random id per call, so every player is distinct, as owner or as traveler.
        final ServerPlayer player = new ServerPlayer(this.server, this.level, new GameProfile(UUID.randomUUID(), "Jonas"));
        // The player is added to the list before it is moved.
        this.server.getPlayerList().placeNewPlayer(player);
        player.teleportTo(at.x, at.y, at.z);
        return player;
    }

    /// Dials `to` from `from` quickly and runs the ticks until they are connected.
    public void connect(final SGStargate from, final SGStargate to) {
        // Asks for the target's address as seen from the dialing gate's dimension.
        final CompletableFuture<DialResult> dial = from.dial(SGServer.require().addressing()
                .addressOf(to.position(), from.position().dimension()).orElseThrow(), DialMode.QUICK, Cause.of(this.server));
        // Capped at 600 ticks so that a dial that never ends fails at the assertion instead of
        // hanging.
        for (int tick = 0; tick < 600 && !dial.isDone(); tick++) {
            this.tick(1);
        }
        // getNow(null) yields null for an unfinished dial, which fails the check.
        assertEquals(DialResult.CONNECTED, dial.getNow(null));
    }

    /// Runs the server's ticks.
    public void tick(final int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            SGServer.tick(this.server);
        }
    }

    @Override
    public void close() {
        // Stops SGServer; the tests close every world, through try-with-resources or an AfterEach
        // method.
        SGServer.stopped(this.server);
    }
}
