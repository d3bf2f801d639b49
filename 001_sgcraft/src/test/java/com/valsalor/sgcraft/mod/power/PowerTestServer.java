package com.valsalor.sgcraft.mod.power;

import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.energy.EnergySourceProvider;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGBuiltIns;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.energy.SGGateEnergy;
import com.valsalor.sgcraft.mod.energy.TestGate;
import com.valsalor.sgcraft.mod.energy.TestGatesApi;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/// A running server of the stand-in for the energy devices' tests: SGCraft's energy sources registered, the test's
/// gates reachable through the API, and devices placed in loaded chunks.
public final class PowerTestServer extends TestGatesApi {

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = this.server.overworld();
    private final Path config;

    public PowerTestServer(final Path config) {
        this.config = config;
        // The platform goes in before the server starts, pointing it at this test's folder.
        TestPlatform.install(config);
        SGServer.starting(this.server);
        // Registers SGCraft's own energy sources; the cast assumes the registry is a
        // MappedRegistry.
        SGBuiltIns.registerEnergySources(((MappedRegistry<EnergySourceProvider>) this.server.registryAccess()
                .lookupOrThrow(SGCraftRegistries.ENERGY_SOURCE_PROVIDER))::register);
        // From here on, the gates API reaches the gates this object adds.
        install(this);
    }

    /// Stops the server, and puts back the test platform in case the test installed another.
    public void stop() {
        SGServer.stopped(this.server);
        TestPlatform.install(this.config);
    }

    /// Places the block in a loaded chunk and returns its block entity.
    @SuppressWarnings("unchecked")
    public <T> T place(final Block block, final BlockPos pos) {
        // Loads the chunk first, so the block entity exists to be read back.
        this.level.getChunk(pos);
        this.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        // Unchecked: T must be the block's entity type, or the caller's assignment throws
        // ClassCastException.
        return (T) this.level.getBlockEntity(pos);
    }

    /// A gate storing nothing itself, its base at `pos`.
    public TestGate gate(final BlockPos pos) {
        // A capacity of 0 makes the gate pay for everything from the sources around it.
        return this.add(new TestGate(GlobalPos.of(Level.OVERWORLD, pos), new GateSize(2))
                .with(GateProperties.ENERGY_CAPACITY, 0L));
    }

    /// The gate's energy, drawing on every registered source.
    public static SGGateEnergy energy(final Stargate gate) {
        return new SGGateEnergy(gate, 0L, () -> { });
    }

    public ServerPlayer player(final String name) {
        final ServerPlayer player = new ServerPlayer(this.server, this.level, new GameProfile(UUID.randomUUID(), name));
        this.server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
