/*
 * Tests gate spawners from start to finish in a GateTestWorld. The spawn helper places a spawner,
 * records who placed it, runs its first server tick, and looks up through SGServer's stargates the
 * gate now covering that spot. Each test gets a fresh world in its own temporary config folder,
 * closed afterwards. The cases are a structure's supergate, a player's gate with its DHD and
 * upgrades, and a spawner that has no room to build.
 */
package com.valsalor.sgcraft.mod.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.entity.GateSpawnerBlockEntity;
import com.valsalor.sgcraft.mod.gate.GateTestWorld;
import com.valsalor.sgcraft.mod.gate.GateUpgrade;
import com.valsalor.sgcraft.mod.gate.SGStargate;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/// Gate spawners: what they build, for whom, and the supergate's ring giving its spawner back.
class SupergateSpawnerTest {

    /**
     * JUnit fills this with a new temporary folder before start runs, so each world gets its own
     * config.
     */
    @TempDir
    Path config;
    private GateTestWorld world;

    @BeforeEach
    void start() {
        this.world = new GateTestWorld(this.config);
    }

    @AfterEach
    void stop() {
        this.world.close();
    }

    /// Puts the spawner down, placed by the player (null for a structure), and runs its first tick.
    private Optional<SGStargate> spawn(final GateSpawnerBlock spawner, final BlockState state, final BlockPos at,
                                       final ServerPlayer player) {
        // Loads the chunk first so the block set next lands in a loaded chunk.
        this.world.level.getChunk(at);
        this.world.level.setBlock(at, state, Block.UPDATE_ALL);
        // setPlacedBy runs before the tick so the spawner knows its placer, or that there is none,
        // when it builds.
        spawner.setPlacedBy(this.world.level, at, state, player, new ItemStack(spawner));
        GateSpawnerBlockEntity.serverTick(this.world.level, at, state, (GateSpawnerBlockEntity) this.world.level.getBlockEntity(at));
        // Empty when nothing was built at the spawner's position.
        return SGServer.require().stargates().partAt(GlobalPos.of(this.world.level.dimension(), at));
    }

    @Test
    void aStructuresSupergateSpawnerBuildsAGeneratedSupergateWhoseRingPicksAsTheSpawner() {
        // The second argument asks for a supergate spawner, and no plain spawner exists for the
        // Ori type.
        assertEquals(Optional.empty(), GateSpawnerBlock.forGate(GateTypes.ORI, false), "There is no standard Ori gate");
        final GateSpawnerBlock spawner = GateSpawnerBlock.forGate(GateTypes.PEGASUS, true).orElseThrow();
        final BlockPos at = new BlockPos(0, 64, 0);
        final SGStargate gate = this.spawn(spawner, spawner.defaultBlockState(), at, null).orElseThrow();
        assertEquals(GateSpawnerBlock.SUPERGATE_RADIUS, gate.size().radius());
        assertTrue(gate.type().unwrapKey().orElseThrow().equals(GateTypes.PEGASUS));
        // With no placer the gate has no owner and is marked as generated.
        assertTrue(gate.owner().isEmpty() && gate.get(GateProperties.GENERATED).orElseThrow(), "A structure's gate");
        // The top of the ring lies twice the radius above the spawner's spot, and picking that
        // ring block gives back the spawner's item.
        final BlockPos top = at.above(2 * GateSpawnerBlock.SUPERGATE_RADIUS);
        final BlockState ring = this.world.level.getBlockState(top);
        assertTrue(((RingBlock) ring.getBlock()).getCloneItemStack(this.world.level, top, ring, false).is(spawner.asItem()));
    }

    @Test
    void aPlayersSpawnerBuildsTheirGateFacingThemWithItsDhdAndUpgrades() {
        final GateSpawnerBlock spawner = GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        final BlockPos at = new BlockPos(64, 64, 0);
        // The player stands 3 blocks north, so the gate is expected to face north, toward them.
        final ServerPlayer player = this.world.player(Vec3.atCenterOf(at.north(3)));
        final SGStargate gate = this.spawn(spawner, spawner.defaultBlockState(), at, player).orElseThrow();
        assertEquals(Optional.of(player.getUUID()), gate.owner());
        assertEquals(FrontAndTop.NORTH_UP, gate.orientation());
        // The DHD is looked up at the frame's block(0, 0, 4).
        assertTrue(this.world.level.getBlockState(gate.frame().block(0, 0, 4)).is(SGBlocks.DHD), "No DHD came with it");
        final BlockPos next = new BlockPos(128, 64, 0);
        this.world.level.setBlock(next, spawner.defaultBlockState(), Block.UPDATE_ALL);
        // Building with 7 plus a CHEVRON upgrade ends with 8 chevrons, and METAL_IRIS fits an
        // iris.
        spawner.build(this.world.level, next, player, 7, List.of(GateUpgrade.CHEVRON, GateUpgrade.METAL_IRIS));
        final SGStargate upgraded = SGServer.require().stargates().partAt(GlobalPos.of(this.world.level.dimension(), next)).orElseThrow();
        assertEquals(8, upgraded.chevrons());
        assertTrue(upgraded.iris().isPresent(), "No iris came with it");
    }

    @Test
    void aSpawnerWhoseGateCantGoUpGoes() {
        final GateSpawnerBlock spawner = GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        final BlockPos at = new BlockPos(0, 64, 64);
        this.world.place(at, FrontAndTop.NORTH_UP);
        // In the opening of a gate standing there.
        final BlockPos inside = at.above(2);
        // Spawning inside the standing gate's opening builds nothing, and the spawner itself is
        // removed, leaving air.
        assertEquals(Optional.empty(), this.spawn(spawner, spawner.defaultBlockState(), inside, null));
        assertTrue(this.world.level.getBlockState(inside).isAir(), "The spawner stayed");
    }
}
