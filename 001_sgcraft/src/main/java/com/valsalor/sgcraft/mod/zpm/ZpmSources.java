package com.valsalor.sgcraft.mod.zpm;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.energy.EnergySourceProvider;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.power.GateDevices;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;

import org.jspecify.annotations.Nullable;

/// Offers a gate the ZPMs that power it: those in its base (a supergate's), and the ZPM devices within
/// [GateDevices#REACH] of it or linked to it (see [ZpmLinks]), each at its tier's efficiency.
public final class ZpmSources implements EnergySourceProvider {

    @Override
    public List<EnergySource> sourcesFor(final Stargate gate) {
        final List<EnergySource> sources = new ArrayList<>();
        // The base is read only when its chunk is loaded; with no running server there is no base
        // source.
        SGServer.current().map(server -> loaded(server.server(), gate.position())).ifPresent(level -> {
            if (level.getBlockEntity(gate.position().pos()) instanceof final StargateBaseBlockEntity base) {
                // The base's ZPMs come first in the list, before any device.
                sources.add(new Base(base.zpms(), gate.position()));
            }
        });
        devices(gate).forEach(device -> sources.add(new Device(device)));
        return sources;
    }

    /// The loaded ZPM devices that power the gate: those within reach, then those linked to it.
    public static List<ZpmDeviceBlockEntity> devices(final Stargate gate) {
        // Devices in reach come first, then linked ones in the order they were linked.
        final List<ZpmDeviceBlockEntity> devices = new ArrayList<>(GateDevices.near(gate, ZpmDeviceBlockEntity.class));
        SGServer.current().ifPresent(server -> {
            for (final GlobalPos linked : ZpmLinks.devicesOf(server.server(), gate.position())) {
                final ServerLevel level = loaded(server.server(), linked);
                // Unloaded linked devices are left out, and one already in reach is skipped so it
                // is not offered twice.
                if (level != null && level.getBlockEntity(linked.pos()) instanceof final ZpmDeviceBlockEntity device
                        && !devices.contains(device)) {
                    devices.add(device);
                }
            }
        });
        return devices;
    }

    /// The world of `at` when the chunk there is loaded, else null.
    private static @Nullable ServerLevel loaded(final MinecraftServer server, final GlobalPos at) {
        final ServerLevel level = server.getLevel(at.dimension());
        final BlockPos pos = at.pos();
        // getChunkNow gives null for an unloaded chunk rather than loading it, so looking for
        // sources never loads chunks.
        return level != null && level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())) != null ? level : null;
    }

    /// A ZPM device, giving at its tier's efficiency.
    private record Device(ZpmDeviceBlockEntity device) implements EnergySource {

        @Override
        public long available() {
            return this.device.available();
        }

        @Override
        public int draw(final int amount, final boolean simulate) {
            // The device's amount is narrowed to int.
            return (int) this.device.draw(amount, simulate);
        }

        @Override
        public Optional<GlobalPos> position() {
            return this.device.getLevel() == null ? Optional.empty()
                    : Optional.of(GlobalPos.of(this.device.getLevel().dimension(), this.device.getBlockPos()));
        }
    }

    /// The ZPMs in a gate's base, giving what they hold.
    private record Base(Container zpms, GlobalPos at) implements EnergySource {

        @Override
        public long available() {
            // Only charged ZPMs count, and the total is floored to whole units: 2.7 offers 2.
            return (long) Math.floor(Zpms.energy(Zpms.charged(this.zpms)));
        }

        @Override
        public int draw(final int amount, final boolean simulate) {
            // Clamped to between 0 and what is available; a negative amount gives 0.
            final int given = (int) Math.max(0L, Math.min(amount, this.available()));
            if (!simulate && given > 0) {
                // Drained in slot order; the container is marked changed only when energy was
                // actually taken.
                Zpms.drain(Zpms.charged(this.zpms), given);
                this.zpms.setChanged();
            }
            return given;
        }

        @Override
        public Optional<GlobalPos> position() {
            return Optional.of(this.at);
        }
    }
}
