package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.mod.block.GateSpawnerBlock;
import com.valsalor.sgcraft.mod.gate.GateUpgrade;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/// What a gate spawner keeps until it builds, on its first tick: the player who placed it, the chevrons of the gate
/// and the upgrades it comes with, and whether a Tok'ra comes with it. A structure's template sets these in the
/// spawner it holds, which builds once its chunk runs.
public class GateSpawnerBlockEntity extends BlockEntity {

    /// An upgrade by its name, as `metal_iris`.
    private static final Codec<GateUpgrade> UPGRADE = Codec.STRING.comapFlatMap(
            name -> Arrays.stream(GateUpgrade.values()).filter(upgrade -> upgrade.name().equalsIgnoreCase(name)).findFirst()
                    .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No upgrade " + name)),
            upgrade -> upgrade.name().toLowerCase(Locale.ROOT));

    /**
     * An unset spawner builds a full-chevron gate, with no owner, no upgrades and no Tok'ra.
     */
    private Optional<UUID> placer = Optional.empty();
    private int chevrons = SGStargate.MAX_CHEVRONS;
    private List<GateUpgrade> upgrades = List.of();
    private boolean tokra;

    public GateSpawnerBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.GATE_SPAWNER, pos, state);
    }

    /// Whether a Tok'ra comes with the gate, in worlds that have them.
    public boolean tokra() {
        return this.tokra;
    }

    public void tokra(final boolean tokra) {
        this.tokra = tokra;
        this.setChanged();
    }

    /// The player placed it: the gate will be theirs.
    public void placedBy(final UUID player) {
        this.placer = Optional.of(player);
        this.setChanged();
    }

    /// Builds the gate, for the player who placed the spawner if they are still here.
    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
                                  final GateSpawnerBlockEntity spawner) {
        if (level instanceof ServerLevel serverLevel && state.getBlock() instanceof GateSpawnerBlock block) {
            // A placer who is not online, or no placer at all, is passed to the block as a null
            // player.
            block.build(serverLevel, pos, spawner.placer.map(id -> serverLevel.getServer().getPlayerList().getPlayer(id)).orElse(null),
                        spawner.chevrons, spawner.upgrades);
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Reading replaces the field, so a save without a placer leaves the spawner with none.
        this.placer = input.read("placer", UUIDUtil.CODEC);
        // A chevron count outside the allowed range falls back to the full count; it is not
        // clamped.
        this.chevrons = input.read("chevrons", Codec.intRange(SGStargate.MIN_CHEVRONS, SGStargate.MAX_CHEVRONS))
                .orElse(SGStargate.MAX_CHEVRONS);
        // Upgrade names match in any case. A name that matches no upgrade is an error for the
        // codec.
        this.upgrades = input.read("upgrades", UPGRADE.listOf()).orElse(List.of());
        this.tokra = input.read("tokra", Codec.BOOL).orElse(false);
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        // The placer is written only when known. Every other field is always written.
        this.placer.ifPresent(player -> output.store("placer", UUIDUtil.CODEC, player));
        output.store("chevrons", Codec.INT, this.chevrons);
        output.store("upgrades", UPGRADE.listOf(), this.upgrades);
        output.store("tokra", Codec.BOOL, this.tokra);
    }
}
