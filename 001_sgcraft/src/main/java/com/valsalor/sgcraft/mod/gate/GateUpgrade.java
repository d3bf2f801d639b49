package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisType;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/// What an upgrade item fits to a gate, used on its ring or base: one more chevron, an iris or a shield, or
/// another type. Ori gates take none.
public enum GateUpgrade {
    /**
     * At most one of iris and type is set. Both iris upgrades share the IRIS slot, so fitting one
     * gives back the other.
     */
    CHEVRON(StargateBaseBlockEntity.Upgrade.CHEVRON, null, null),
    METAL_IRIS(StargateBaseBlockEntity.Upgrade.IRIS, IrisTypes.METAL, null),
    SHIELD(StargateBaseBlockEntity.Upgrade.IRIS, IrisTypes.SHIELD, null),
    PEGASUS(StargateBaseBlockEntity.Upgrade.TYPE, null, GateTypes.PEGASUS),
    UNIVERSE(StargateBaseBlockEntity.Upgrade.TYPE, null, GateTypes.UNIVERSE);

    private final StargateBaseBlockEntity.Upgrade slot;
    private final Optional<ResourceKey<IrisType>> iris;
    private final Optional<ResourceKey<GateType>> type;

    GateUpgrade(final StargateBaseBlockEntity.Upgrade slot, final ResourceKey<IrisType> iris, final ResourceKey<GateType> type) {
        this.slot = slot;
        this.iris = Optional.ofNullable(iris);
        this.type = Optional.ofNullable(type);
    }

    /// The upgrade the stack fits, if it is an upgrade.
    public static Optional<GateUpgrade> of(final ItemStack stack) {
        // The first constant whose item the stack is wins. A stack that is none of them gives
        // empty.
        for (final GateUpgrade upgrade : values()) {
            if (stack.is(upgrade.item())) {
                return Optional.of(upgrade);
            }
        }
        return Optional.empty();
    }

    /// The item that fits it.
    public Item item() {
        // There is no default branch, so a new constant doesn't compile until it names its item.
        return switch (this) {
            case CHEVRON -> SGItems.CHEVRON_UPGRADE;
            case METAL_IRIS -> SGItems.IRIS_UPGRADE;
            case SHIELD -> SGItems.SHIELD_UPGRADE;
            case PEGASUS -> SGItems.PEGASUS_UPGRADE;
            case UNIVERSE -> SGItems.UNIVERSE_UPGRADE;
        };
    }

    /// Where the base keeps it.
    public StargateBaseBlockEntity.Upgrade slot() {
        return this.slot;
    }

    /// The iris it fits, for an iris upgrade.
    public Optional<ResourceKey<IrisType>> iris() {
        return this.iris;
    }

    /// The type it gives, for a type upgrade.
    public Optional<ResourceKey<GateType>> type() {
        return this.type;
    }
}
