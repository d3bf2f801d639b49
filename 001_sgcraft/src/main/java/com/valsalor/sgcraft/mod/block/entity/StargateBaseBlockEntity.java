package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.mod.block.RingBlock;
import com.valsalor.sgcraft.mod.block.StargateBaseBlock;
import com.valsalor.sgcraft.mod.entity.IrisPlateEntity;
import com.valsalor.sgcraft.mod.gate.DialPhase;
import com.valsalor.sgcraft.mod.gate.DialView;
import com.valsalor.sgcraft.mod.gate.FluidSpill;
import com.valsalor.sgcraft.mod.gate.GateHorizon;
import com.valsalor.sgcraft.mod.gate.GateOrientation;
import com.valsalor.sgcraft.mod.gate.GateShape;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// What a gate's base keeps: the camouflage hiding the bottom of its ring, the ZPMs powering a supergate, what the
/// gate is made of (its type, chevrons and how it lies, so a mended ring forms the same gate), the upgrades fitted
/// to it, which drop with the base, and, for players to see, whether its gate is formed, its radius, its dial and
/// where its iris is.
public class StargateBaseBlockEntity extends BlockEntity {

    public static final int CAMOUFLAGE_SLOTS = 5;
    public static final int ZPM_SLOTS = 3;

    /**
     * A list of optional stacks keeps empty slots, so each stack loads back into its own slot.
     */
    private static final Codec<List<ItemStack>> STACKS = ItemStack.OPTIONAL_CODEC.listOf();
    /**
     * The iris is stored by its constant's name, so renaming a constant changes what saved bases
     * read back.
     */
    private static final Codec<IrisState> IRIS = Codec.STRING.xmap(IrisState::valueOf, IrisState::name);

    /**
     * Camouflage changes go to players as well as being saved; see [Camouflage].
     */
    private final SimpleContainer camouflage = new Camouflage(this);
    /**
     * ZPM changes only mark the base for saving. Unlike camouflage, they send nothing to players.
     */
    private final SimpleContainer zpms = new SimpleContainer(ZPM_SLOTS) {
        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            StargateBaseBlockEntity.this.setChanged();
        }
    };
    /**
     * One stack to each slot. A slot with nothing fitted has no entry, rather than an empty stack.
     */
    private final Map<Upgrade, ItemStack> upgrades = new EnumMap<>(Upgrade.class);
    /**
     * These plate ids are not saved, so after a load the base claims no plate it put up before.
     */
    private final Set<UUID> plates = new HashSet<>();
    private Optional<ResourceKey<GateType>> type = Optional.empty();
    /**
     * Stays 0 until `remember` or `setChevrons` runs. Those never set it below 1.
     */
    private int chevrons;
    private GateOrientation orientation = GateOrientation.STANDING;
    private boolean formed;
    private int radius = GateShape.STANDARD.radius();
    private DialView view = DialView.IDLE;
    private IrisState iris = IrisState.OPEN;
    /// The ripples players see on the horizon, while it stands; kept on the client.
    private @Nullable GateHorizon horizon;
    /// What the gate pours out of its front now, and the sources it put down for it; kept on the server.
    private Optional<FluidSpill> spill = Optional.empty();
    /**
     * Neither the spill nor these sources are saved, and changing them does not mark the base
     * changed.
     */
    private final Set<BlockPos> poured = new HashSet<>();

    public StargateBaseBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.STARGATE_BASE, pos, state);
    }

    // --- Camouflage and ZPMs ------------------------------------------------------------------------------

    public Container camouflage() {
        return this.camouflage;
    }

    /// The block a camouflage slot shows; empty when the slot holds none.
    public Optional<BlockState> camouflageState(final int slot) {
        return this.camouflage.getItem(slot).getItem() instanceof BlockItem item
                ? Optional.of(item.getBlock().defaultBlockState()) : Optional.empty();
    }

    public Container zpms() {
        return this.zpms;
    }

    // --- What the gate is made of --------------------------------------------------------------------------

    /// The type the gate had, if it formed before.
    public Optional<ResourceKey<GateType>> type() {
        return this.type;
    }

    /// The chevrons the gate has; 0 for a base that never had a gate.
    public int chevrons() {
        return this.chevrons;
    }

    public GateOrientation orientation() {
        return this.orientation;
    }

    /// Keeps what the gate is made of.
    public void remember(final ResourceKey<GateType> type, final int chevrons, final GateOrientation orientation) {
        this.type = Optional.of(type);
        // Goes through the clamp, so a count of 0 or below is kept as 1.
        this.setChevrons(chevrons);
        this.orientation = orientation;
        this.setChanged();
    }

    /// Sets the chevrons, from 1 to [SGStargate#MAX_CHEVRONS].
    public void setChevrons(final int chevrons) {
        // A count of 0 or below becomes 1; a count above the maximum becomes the maximum.
        this.chevrons = Math.clamp(chevrons, 1, SGStargate.MAX_CHEVRONS);
        this.setChanged();
    }

    /// Sets the chevrons as given to the gate outright, not fitted: chevron upgrades past what they make up come back
    /// out.
    public void giveChevrons(final int chevrons) {
        this.setChevrons(chevrons);
        // Uses the count after clamping. At two chevrons past the minimum, two chevron upgrades
        // stay and the rest drop at the base.
        this.returnUpgrade(Upgrade.CHEVRON, Math.max(0, this.chevrons - SGStargate.MIN_CHEVRONS));
    }

    // --- Upgrades ----------------------------------------------------------------------------------------------------

    /// Keeps a fitted upgrade item: chevron upgrades add up, others take the place of the one before.
    public void fit(final Upgrade slot, final ItemStack item) {
        final ItemStack held = this.upgrades.get(slot);
        // Chevron upgrades pile up only when item and components match. Any other stack takes the
        // slot, and the one it replaces is neither dropped nor returned here.
        if (slot == Upgrade.CHEVRON && held != null && ItemStack.isSameItemSameComponents(held, item)) {
            // Grows the kept stack in place, so no new map entry is needed.
            held.grow(item.getCount());
        } else {
            // A copy is kept, so later changes to the caller's stack leave the fitted one alone.
            this.upgrades.put(slot, item.copy());
        }
        this.setChanged();
    }

    /// Drops the upgrade items kept in the slot past the first `keep`.
    public void returnUpgrade(final Upgrade slot, final int keep) {
        this.returnUpgrade(slot, keep, Optional.empty());
    }

    /// Gives back the upgrade items kept in the slot past the first `keep`: into the player's inventory, if one takes
    /// them, and what doesn't fit there dropped at the base.
    public void returnUpgrade(final Upgrade slot, final int keep, final Optional<Player> to) {
        final ItemStack held = this.upgrades.get(slot);
        // With no more than `keep` items, or no level to drop into, nothing moves and nothing is
        // marked changed.
        if (held == null || held.getCount() <= keep || this.level == null) {
            return;
        }
        // Gives back the surplus: with 5 held and `keep` 2, 3 go back.
        final ItemStack back = held.copyWithCount(held.getCount() - keep);
        if (!to.map(player -> player.getInventory().add(back)).orElse(false)) {
            Block.popResource(this.level, this.worldPosition, back);
        }
        // A slot trimmed to nothing loses its entry, so an empty stack is never kept or saved.
        if (keep > 0) {
            held.setCount(keep);
        } else {
            this.upgrades.remove(slot);
        }
        this.setChanged();
    }

    /// What the base drops when broken besides itself: its camouflage, ZPMs and fitted upgrades.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        if (this.level != null) {
            // Each slot is emptied after its drop, so a second call drops nothing twice.
            for (final Container container : new Container[] {this.camouflage, this.zpms}) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    Block.popResource(this.level, pos, container.getItem(slot));
                    container.setItem(slot, ItemStack.EMPTY);
                }
            }
            // Cleared after dropping for the same reason.
            this.upgrades.values().forEach(item -> Block.popResource(this.level, pos, item));
            this.upgrades.clear();
        }
        // The base's own drops come before the default removal steps.
        super.preRemoveSideEffects(pos, state);
    }

    // --- What players see -------------------------------------------------------------------------------------------

    public boolean isFormed() {
        return this.formed;
    }

    /// The dial its gate shows.
    public DialView dialView() {
        return this.view;
    }

    /// The radius of its gate's ring, in blocks.
    public int radius() {
        return this.radius;
    }

    /// Where its gate's iris is; open when it has none.
    public IrisState iris() {
        return this.iris;
    }

    /// Its gate is formed, of this radius, and shows this dial and iris.
    public void show(final DialView view, final int radius, final IrisState iris) {
        // Players are updated only when something they see changed, not on every call.
        if (!this.formed || !this.view.equals(view) || this.radius != radius || this.iris != iris) {
            this.formed = true;
            this.view = view;
            this.radius = radius;
            this.iris = iris;
            this.changedForPlayers();
        }
    }

    /// Its gate is gone.
    public void unformed() {
        // The radius is left as it was, and nothing is sent if the gate was not formed.
        if (this.formed) {
            this.formed = false;
            this.view = DialView.IDLE;
            this.iris = IrisState.OPEN;
            this.changedForPlayers();
        }
    }

    private void changedForPlayers() {
        this.setChanged();
        if (this.level != null) {
            // This is a client update only. The data sent comes from `getUpdatePacket` and
            // `getUpdateTag`.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /// The horizon as players see it; null while the gate has none.
    public @Nullable GateHorizon horizon() {
        return this.horizon;
    }

    /// Moves the horizon's ripples on, on the client, for as long as the gate shows a wormhole.
    public static void tickHorizon(final StargateBaseBlockEntity base, final RandomSource random) {
        // Runs on the client. The horizon lives only while opening or connected, so each new
        // wormhole starts with fresh ripples.
        final DialPhase phase = base.view.phase();
        if (phase == DialPhase.OPENING || phase == DialPhase.CONNECTED) {
            if (base.horizon == null) {
                base.horizon = new GateHorizon();
            }
            // The flag is true only while the wormhole is opening.
            base.horizon.tick(random, phase == DialPhase.OPENING);
        } else {
            base.horizon = null;
        }
    }

    /// Players are sent all the base keeps: its camouflage and gate draw on it.
    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // Everything saved goes to clients, ZPMs and upgrades included, not just what is drawn.
        return this.saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // --- Fluid ---------------------------------------------------------------------------------------------------

    /// What the gate pours out of its front now.
    public Optional<FluidSpill> spill() {
        return this.spill;
    }

    public void setSpill(final Optional<FluidSpill> spill) {
        this.spill = spill;
    }

    /// The sources the gate put down pouring, which it takes back once it pours no longer.
    public Set<BlockPos> poured() {
        // The live set is handed out, so callers change it directly.
        return this.poured;
    }

    // --- Iris plates -----------------------------------------------------------------------------------------------

    /// Whether the base put up this plate.
    public boolean holdsPlate(final IrisPlateEntity plate) {
        // Plates are matched by entity id.
        return this.plates.contains(plate.getUUID());
    }

    public void holdPlate(final IrisPlateEntity plate) {
        this.plates.add(plate.getUUID());
    }

    public void releasePlates() {
        this.plates.clear();
    }

    // --- Saving ------------------------------------------------------------------------------------------------------

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Every slot is set, and slots past the saved list are emptied, so no stale item stays.
        read(input, "camouflage", this.camouflage);
        read(input, "zpms", this.zpms);
        this.type = input.read("type", ResourceKey.codec(SGCraftRegistries.GATE_TYPE));
        // The range starts at 0 here, for a base that never had a gate. Out-of-range counts load
        // as 0.
        this.chevrons = input.read("chevrons", Codec.intRange(0, SGStargate.MAX_CHEVRONS)).orElse(0);
        this.orientation = input.read("orientation", GateOrientation.CODEC).orElse(GateOrientation.STANDING);
        // Cleared first, so upgrades missing from the save do not survive a load.
        this.upgrades.clear();
        for (final Upgrade slot : Upgrade.values()) {
            // Keys are `upgrade_chevron`, `upgrade_iris` and `upgrade_type`. Empty stacks are
            // skipped, as when fitting.
            input.read("upgrade_" + slot.name().toLowerCase(Locale.ROOT), ItemStack.OPTIONAL_CODEC)
                    .filter(item -> !item.isEmpty()).ifPresent(item -> this.upgrades.put(slot, item));
        }
        this.formed = input.read("formed", Codec.BOOL).orElse(false);
        // A radius outside standard to the supergate maximum loads as standard.
        this.radius = input.read("radius", Codec.intRange(GateShape.STANDARD.radius(), GateShape.MAX_SUPERGATE))
                .orElse(GateShape.STANDARD.radius());
        this.view = input.read("view", DialView.CODEC).orElse(DialView.IDLE);
        this.iris = input.read("iris", IRIS).orElse(IrisState.OPEN);
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        write(output, "camouflage", this.camouflage);
        write(output, "zpms", this.zpms);
        // The type is written only once the gate has formed.
        this.type.ifPresent(type -> output.store("type", ResourceKey.codec(SGCraftRegistries.GATE_TYPE), type));
        output.store("chevrons", Codec.INT, this.chevrons);
        output.store("orientation", GateOrientation.CODEC, this.orientation);
        this.upgrades.forEach((slot, item) -> output.store("upgrade_" + slot.name().toLowerCase(Locale.ROOT),
                                                           ItemStack.OPTIONAL_CODEC, item));
        output.store("formed", Codec.BOOL, this.formed);
        output.store("radius", Codec.INT, this.radius);
        output.store("view", DialView.CODEC, this.view);
        output.store("iris", IRIS, this.iris);
    }

    private static void read(final ValueInput input, final String key, final Container container) {
        final List<ItemStack> stacks = input.read(key, STACKS).orElse(List.of());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            // Saved stacks past the container's size are ignored.
            container.setItem(slot, slot < stacks.size() ? stacks.get(slot) : ItemStack.EMPTY);
        }
    }

    private static void write(final ValueOutput output, final String key, final Container container) {
        final List<ItemStack> stacks = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            stacks.add(container.getItem(slot));
        }
        output.store(key, STACKS, stacks);
    }

    /// Where the base keeps fitted upgrades: the chevron upgrades together, one iris, one type.
    public enum Upgrade {
        /**
         * These names form the save keys, so renaming one loses that slot's upgrade in saved
         * bases.
         */
        CHEVRON,
        IRIS,
        TYPE
    }

    /// A base's camouflage: one block to each slot, the bottom row of the ring from one side to the other. It takes
    /// blocks alone, and none of a gate's own or that keeps a block entity.
    public static final class Camouflage extends SimpleContainer {

        /**
         * Null only for a screen's copy, which saves and sends nothing.
         */
        private final @Nullable StargateBaseBlockEntity base;

        /// The camouflage of `base`; null for a screen's copy.
        public Camouflage(final @Nullable StargateBaseBlockEntity base) {
            super(CAMOUFLAGE_SLOTS);
            this.base = base;
        }

        @Override
        public boolean canPlaceItem(final int slot, final ItemStack stack) {
            // Ring and base blocks are refused, and so is any block that keeps a block entity.
            return stack.getItem() instanceof BlockItem item && !(item.getBlock() instanceof RingBlock)
                   && !(item.getBlock() instanceof StargateBaseBlock) && !(item.getBlock() instanceof EntityBlock);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean stillValid(final Player player) {
            // A screen's copy is always valid; the base's copy is valid while the player is near
            // it.
            return this.base == null || Container.stillValidBlockEntity(this.base, player);
        }

        @Override
        public void setChanged() {
            // A change to the base's camouflage is both saved and sent to players.
            if (this.base != null) {
                this.base.changedForPlayers();
            }
        }
    }
}
