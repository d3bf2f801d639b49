package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.MalpConsoleBlockEntity;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.entity.SGEntityTypes;
import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// A running server for the MALP tests, and the consoles, MALPs, players and tablets they put in its Overworld.
final class MalpTestWorld implements AutoCloseable {

    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = this.server.overworld();

    /**
     * The platform is installed on the per-test config directory before the mod is initialized and
     * the server started.
     */
    MalpTestWorld(final Path config) {
        TestPlatform.install(config);
        SGCraft.init();
        SGServer.starting(this.server);
    }

    /// A console at `at` facing `facing`, switched on and needing no power.
    GlobalPos console(final BlockPos at, final Direction facing) {
        // Flag 3 updates neighbours and clients alike.
        this.level.setBlock(at, SGBlocks.MALP_CONSOLE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing), 3);
        final MalpConsoleBlockEntity console = this.consoleAt(at);
        console.power().setRequiresPower(false);
        console.setOn(true);
        return GlobalPos.of(this.level.dimension(), at);
    }

    MalpConsoleBlockEntity consoleAt(final BlockPos at) {
        return (MalpConsoleBlockEntity) this.level.getBlockEntity(at);
    }

    static ItemStack battery(final double energy) {
        final ItemStack battery = new ItemStack(SGItems.BATTERY);
        BatteryItem.setEnergy(battery, energy);
        return battery;
    }

    /// A MALP at `at`, paired with `console`, its battery holding `energy`. Nothing is under anything in the stand-in
    /// world, so it keeps its height.
    MalpEntity malp(final Vec3 at, final double energy, final @Nullable GlobalPos console) {
        // Created and then added by hand, so position, battery and console are set before the
        // level holds it.
        final MalpEntity malp = SGEntityTypes.MALP.create(this.level, EntitySpawnReason.COMMAND);
        malp.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        malp.setNoGravity(true);
        malp.setBattery(battery(energy));
        malp.setConsole(console);
        this.level.addFreshEntity(malp);
        return malp;
    }

    ServerPlayer player(final Vec3 at) {
        // Each player gets a random UUID; they are told apart by it, never by name.
        final ServerPlayer player = new ServerPlayer(this.server, this.level, new GameProfile(UUID.randomUUID(), "Daniel"));
        this.server.getPlayerList().placeNewPlayer(player);
        player.teleportTo(at.x, at.y, at.z);
        return player;
    }

    /// A player at `at` holding a tablet paired with `malp`, its battery holding `energy`.
    ServerPlayer holder(final Vec3 at, final double energy, final MalpEntity malp) {
        final ServerPlayer player = this.player(at);
        final ItemStack tablet = new ItemStack(SGItems.MALP_TABLET);
        MalpTabletItem.setBattery(tablet, battery(energy));
        // Paired through the server, so paired() finds the record and not only the stack's list.
        MalpTabletItem.pair(this.server, tablet, malp.getUUID());
        player.setItemInHand(InteractionHand.MAIN_HAND, tablet);
        return player;
    }

    /// Runs the server's ticks: the MALPs', then the links'.
    void tick(final int ticks, final MalpEntity... malps) {
        for (int i = 0; i < ticks; i++) {
            for (final MalpEntity malp : malps) {
                // Only the MALPs passed in are ticked; any others stand still.
                malp.tick();
            }
            MalpLinks.tick(this.server);
        }
    }

    @Override
    public void close() {
        // The links are stopped before the server they belong to.
        MalpLinks.stopped();
        SGServer.stopped(this.server);
    }
}
