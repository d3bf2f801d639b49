/*
 * Builds obelisks in a server's Overworld and checks three things. Only obelisks of one kind link.
 * A traveller moves only on the last beam tick and keeps their offset from the obelisk. Removing
 * either half removes the other. Each obelisk is two block states placed by hand, lower then
 * upper, and its block entity is read from the lower half.
 */
package com.valsalor.sgcraft.mod.obelisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.TestPlatform;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/// Obelisks in a level of the stand-in: linking by kind, beaming, and the halves going together.
class ObeliskTest {

    /**
     * The two blocks share their properties and differ only in the string passed to them. The test
     * uses them as two kinds.
     */
    private static final AsgardObeliskBlock PLAIN = new AsgardObeliskBlock(BlockBehaviour.Properties.of(), "plain");
    private static final AsgardObeliskBlock KNOTWORK = new AsgardObeliskBlock(BlockBehaviour.Properties.of(), "knotwork");

    @TempDir
    Path config;

    /**
     * The lower half is placed first, facing south. The upper half copies that state with HALF set
     * to upper, so both halves agree on facing. The block entity returned is the lower half's.
     */
    private static AsgardObeliskBlockEntity obelisk(final ServerLevel level, final AsgardObeliskBlock block, final BlockPos at) {
        final BlockState lower = block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
        level.setBlock(at, lower, Block.UPDATE_ALL);
        level.setBlock(at.above(), lower.setValue(AsgardObeliskBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        return (AsgardObeliskBlockEntity) level.getBlockEntity(at);
    }

    @Test
    void obelisksOfOneKindLinkAndBeamTravellersBetweenThem() {
        // The platform is installed from the test's temporary directory before the server is
        // created.
        TestPlatform.install(this.config);
        final MinecraftServer server = new MinecraftServer();
        final ServerLevel level = server.overworld();
        final ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "player"));
        server.getPlayerList().placeNewPlayer(player);
        final AsgardObeliskBlockEntity a = obelisk(level, PLAIN, new BlockPos(0, 64, 0));
        final AsgardObeliskBlockEntity b = obelisk(level, PLAIN, new BlockPos(12, 64, 0));
        final AsgardObeliskBlockEntity other = obelisk(level, KNOTWORK, new BlockPos(6, 64, 6));

        // The attempt with `other` does not link, because its kind differs, and `a` stays
        // unlinked. The call with b then pairs it with `a`, and each stores the other's position
        // in this dimension.
        Obelisks.link(player, a);
        Obelisks.link(player, other);
        assertTrue(a.link().isEmpty() && other.link().isEmpty(), "Obelisks of two kinds linked");
        Obelisks.link(player, b);
        assertEquals(Optional.of(GlobalPos.of(level.dimension(), b.getBlockPos())), a.link());
        assertEquals(Optional.of(GlobalPos.of(level.dimension(), a.getBlockPos())), b.link());

        // This puts the player two blocks south of a's lower half, in block (0, 64, 2).
        player.teleportTo(0.5, 64.0, 2.5);
        Obelisks.transport(player, a);
        // The loop runs BEAM_TICKS − 1 ticks, and the player must still stand at the start. The
        // beam lands on tick BEAM_TICKS, at (12, 64, 2), keeping the same two-block offset south
        // of b.
        for (int tick = 1; tick < AsgardObeliskBlockEntity.BEAM_TICKS; tick++) {
            a.serverTick(level);
        }
        assertEquals(new BlockPos(0, 64, 2), BlockPos.containing(player.getX(), player.getY(), player.getZ()), "Beamed early");
        a.serverTick(level);
        assertEquals(new BlockPos(12, 64, 2), BlockPos.containing(player.getX(), player.getY(), player.getZ()));
    }

    @Test
    void eitherHalfGoneTakesTheOther() {
        final ServerLevel level = new MinecraftServer().overworld();
        final BlockPos at = new BlockPos(0, 64, 0);
        obelisk(level, PLAIN, at);
        // Removing only the upper half with isMoving false must clear the lower half as well.
        level.removeBlock(at.above(), false);
        assertTrue(level.getBlockState(at).isAir(), "The lower half stayed");

        // The obelisk is rebuilt on the same spot to check the opposite direction.
        obelisk(level, PLAIN, at);
        level.removeBlock(at, false);
        assertTrue(level.getBlockState(at.above()).isAir(), "The upper half stayed");
    }
}
