package com.valsalor.sgcraft.mod.power;

import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGServer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/// Finds the devices that feed a gate from beside it: the block entities of a kind in the loaded chunks within
/// [#REACH] blocks of its base. Nothing is loaded for looking.
public final class GateDevices {

    /// How far from a gate's base, in blocks, a power unit, a generator or a ZPM device feeds it.
    public static final double REACH = 16.0;

    private GateDevices() {
    }

    /// The devices of `type` within reach of the gate, in its world while the server runs.
    public static <T> List<T> near(final Stargate gate, final Class<T> type) {
        // Empty when no server runs or the gate's dimension isn't loaded; getLevel's null makes
        // the Optional empty.
        return SGServer.current().map(server -> server.server().getLevel(gate.position().dimension()))
                .map(level -> near(level, gate.position().pos(), REACH, type))
                .orElse(List.of());
    }

    /// The block entities of `type` in the loaded chunks of the level within `range` blocks of `center`.
    public static <T> List<T> near(final ServerLevel level, final BlockPos center, final double range, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        // Rounded up only to pick the chunks to search; the exact range is checked per block
        // entity.
        final int reach = (int) Math.ceil(range);
        // blockToSectionCoord floors, so negative coordinates land in the right chunk. For
        // example, x = 10 with reach 16 spans blocks -6 to 26, chunks -1 to 1.
        for (int x = SectionPos.blockToSectionCoord(center.getX() - reach); x <= SectionPos.blockToSectionCoord(center.getX() + reach); x++) {
            for (int z = SectionPos.blockToSectionCoord(center.getZ() - reach); z <= SectionPos.blockToSectionCoord(center.getZ() + reach); z++) {
                // getChunkNow gives null for chunks not loaded, so searching never loads one.
                final LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) {
                    continue;
                }
                for (final BlockEntity entity : chunk.getBlockEntities().values()) {
                    // Block entities being removed are skipped even while they still sit in the
                    // chunk's map.
                    if (type.isInstance(entity) && !entity.isRemoved() && distance(center, entity.getBlockPos()) <= range) {
                        found.add(type.cast(entity));
                    }
                }
            }
        }
        return found;
    }

    /// Blocks between two places.
    private static double distance(final BlockPos a, final BlockPos b) {
        // Measured between block corners. A device 16 blocks straight up is in reach; one at (12,
        // 12, 0) from the base is 16.97 away and isn't.
        final double x = a.getX() - b.getX();
        final double y = a.getY() - b.getY();
        final double z = a.getZ() - b.getZ();
        return Math.sqrt(x * x + y * y + z * z);
    }
}
