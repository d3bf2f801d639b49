package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.gate.FixtureBuffer;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisType;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.api.gate.Stargates;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.address.SGAddressing;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import org.jspecify.annotations.Nullable;

/// The running server's gates: those formed in its worlds, kept in its saved data whether their chunks are loaded
/// or not, found by any block of their rings. Each tick it runs their dials, wormholes and irises. It also holds the
/// gate settings the server can change while running.
public final class SGStargates implements Stargates {

    private final SGServer server;
    private final GateStore store;
    private final Map<GlobalPos, SGStargate> gates = new LinkedHashMap<>();
    /// Every block of every gate's ring, the bases among them.
    private final Map<GlobalPos, SGStargate> parts = new HashMap<>();
    /// The server's gate defaults as each property reads them, for the settings [#defaultsOf].
    private final Map<GateProperty<?>, Optional<?>> defaults = new HashMap<>();
    private @Nullable SGConfig defaultsOf;
    private boolean kawooshBreaksUnbreakable;

    /// The gates the store kept; those of types no longer registered are left out.
    public SGStargates(final SGServer server, final GateStore store) {
        this.server = server;
        this.store = store;
        for (final GateStore.Saved saved : store.gates()) {
            this.restore(saved);
        }
    }

    private void restore(final GateStore.Saved saved) {
        final Optional<Holder.Reference<GateType>> type = this.types()
                .get(ResourceKey.create(SGCraftRegistries.GATE_TYPE, saved.type()));
        final Optional<GateOrientation> orientation = GateOrientation.of(saved.orientation());
        // A gate whose type is no longer registered, or whose orientation doesn't read, is skipped
        // with a warning. Its saved entry stays in the store.
        if (type.isEmpty() || orientation.isEmpty()) {
            SGCraft.LOGGER.warn("The gate at {} {} can't be restored", saved.world().identifier(), saved.base());
            return;
        }
        // A saved radius equal to the standard one restores a standard gate; any other radius
        // restores a supergate of that radius.
        final GateFrame frame = new GateFrame(saved.base(), GateOrientation.facing(saved.orientation()), orientation.get(),
                                              saved.radius() == GateShape.STANDARD.radius() ? GateShape.STANDARD
                                                      : GateShape.supergate(saved.radius()));
        final SGStargate.Values values = SGStargate.Values.read(saved.values(), this::property);
        this.add(new SGStargate(this, saved.world(), type.get(), frame, saved.chevrons(), saved.owner(), values,
                                saved.energy(), saved.irisShut(), 0L));
    }

    // --- Finding gates ------------------------------------------------------------------------------------

    @Override
    public Optional<Stargate> at(final GlobalPos position) {
        return this.partAt(position).map(Stargate.class::cast);
    }

    /// The gate with a block of its ring, or its base, at the position.
    public Optional<SGStargate> partAt(final GlobalPos position) {
        return Optional.ofNullable(this.parts.get(position));
    }

    @Override
    public Collection<Stargate> in(final ResourceKey<Level> world) {
        // Returns a snapshot; gates formed or broken later don't change it.
        return this.gates.values().stream().filter(gate -> gate.position().dimension().equals(world))
                .map(Stargate.class::cast).toList();
    }

    @Override
    public int maxChevrons() {
        return SGStargate.MAX_CHEVRONS;
    }

    /// The gate an address dialed from `from` reaches: one in the cell the address names, `from` excepted.
    public Optional<SGStargate> find(final Address address, final SGStargate from) {
        return this.addressing().resolve(address, from.position().dimension()).flatMap(target -> {
            final int cell = this.addressing().partition(target.world()).cellChunks();
            // The gates map keeps insertion order, so when several gates share the cell, the first
            // one added wins.
            return this.gates.values().stream().filter(gate -> gate != from && gate.exists()
                    && gate.position().dimension().equals(target.world())
                    && inCell(ChunkPos.containing(gate.position().pos()), target.cell(), cell)).findFirst();
        });
    }

    /// The gate an address dialed from the world `from` reaches, as a tool asks with no gate of its own.
    public Optional<SGStargate> find(final Address address, final ResourceKey<Level> from) {
        return this.addressing().resolve(address, from).flatMap(target -> {
            final int cell = this.addressing().partition(target.world()).cellChunks();
            return this.gates.values().stream().filter(gate -> gate.exists() && gate.position().dimension().equals(target.world())
                    && inCell(ChunkPos.containing(gate.position().pos()), target.cell(), cell)).findFirst();
        });
    }

    private static boolean inCell(final ChunkPos chunk, final ChunkPos corner, final int cell) {
        // The cell is a half-open square of chunks from its corner. For example, with corner (16,
        // -32) and cell 16, chunks x 16 to 31 and z -32 to -17 match.
        return chunk.x() >= corner.x() && chunk.x() < corner.x() + cell && chunk.z() >= corner.z() && chunk.z() < corner.z() + cell;
    }

    /// The forms of an address that lead to the same place from `here`: as given, its shortest and its lasting.
    List<Address> forms(final Address address, final ResourceKey<Level> here) {
        // The set drops repeats but keeps the order: given, shortest, lasting. When all three are
        // equal, the list holds one address.
        final Set<Address> forms = new LinkedHashSet<>();
        forms.add(address);
        forms.add(this.addressing().shortest(address, here));
        forms.add(this.addressing().lasting(address, here));
        return List.copyOf(forms);
    }

    // --- Placing, forming and breaking -----------------------------------------------------------------------

    @Override
    public PlacementResult place(final GatePlacement placement, final Cause cause) {
        final ServerLevel level = this.level(placement.position().dimension());
        final SGGateTypes.Kind kind = SGGateTypes.kind(placement.type().value());
        final Optional<GateOrientation> orientation = GateOrientation.of(placement.orientation());
        final int radius = placement.size().map(size -> size.radius()).orElse(kind.shape().radius());
        final int chevrons = kind.isOri() ? OriGate.CHEVRONS : placement.chevrons();
        // The checks run in order, so level and orientation are known present before later lines
        // use them. The radius must be the standard one or lie within the supergate bounds. An Ori
        // gate always has OriGate.CHEVRONS, whatever the placement asks.
        final String refusal = level == null ? "there is no such world"
                : orientation.isEmpty() ? "no gate stands " + placement.orientation()
                : radius != GateShape.STANDARD.radius() && (radius < GateShape.MIN_SUPERGATE || radius > GateShape.MAX_SUPERGATE)
                        ? "no gate has a radius of " + radius
                : radius != GateShape.STANDARD.radius() && orientation.get().isFlat() ? "a supergate can't lie flat"
                : kind.isOri() && radius == GateShape.STANDARD.radius() ? "an Ori gate is a supergate"
                : chevrons < SGStargate.MIN_CHEVRONS || chevrons > SGStargate.MAX_CHEVRONS ? "a gate can't have " + chevrons + " chevrons"
                : null;
        if (refusal != null) {
            return refused(refusal);
        }
        final GateFrame frame = new GateFrame(placement.position().pos(), GateOrientation.facing(placement.orientation()),
                                              orientation.get(), radius == GateShape.STANDARD.radius() ? GateShape.STANDARD
                                                      : GateShape.supergate(radius));
        final List<BlockPos> room = new ArrayList<>(frame.ring());
        room.addAll(frame.opening());
        // Both the ring and its opening must be clear. Another gate's block refuses placement in
        // every mode. Unreplaceable blocks refuse it only in ATTEMPT mode, and other modes build
        // over them. Either refusal returns before any block is placed.
        for (final BlockPos pos : room) {
            if (this.parts.containsKey(GlobalPos.of(level.dimension(), pos))) {
                return new PlacementResult(PlacementResult.Status.GATE_IN_THE_WAY, Optional.empty(),
                                           Optional.of(Component.literal("A gate stands at " + pos.toShortString())));
            }
            if (placement.mode() == PlacementMode.ATTEMPT && !level.getBlockState(pos).canBeReplaced()) {
                return refused("blocks stand where the gate would go, at " + pos.toShortString());
            }
        }
        GateFormation.build(level, frame, this.typeKey(placement.type()), chevrons);
        final SGStargate gate = this.form(level, frame, placement.type(), chevrons,
                                          cause.player().map(player -> player.getUUID()));
        // Fixtures go only with an upright gate of standard size. The DHD goes at offset (0, 0,
        // 4), facing the way the gate faces.
        if (placement.fixtures() && !frame.orientation().isFlat() && !frame.shape().isSupergate()) {
            gate.placeFixtures(new FixtureBuffer().set(new BlockPos(0, 0, 4), SGBlocks.DHD.defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, frame.facing())), PlacementMode.ATTEMPT, Cause.of(this.server()));
        }
        return new PlacementResult(PlacementResult.Status.PLACED, Optional.of(gate), Optional.empty());
    }

    /// Placement refused for something in the way that isn't a gate, with why.
    private static PlacementResult refused(final String why) {
        // Every refusal shares the GATE_IN_THE_WAY status; only the message tells them apart.
        return new PlacementResult(PlacementResult.Status.GATE_IN_THE_WAY, Optional.empty(), Optional.of(Component.literal(why)));
    }

    /// Makes a gate of a whole ring: its blocks merge, it is known by each of them, and its base remembers it.
    SGStargate form(final ServerLevel level, final GateFrame frame, final Holder<GateType> type, final int chevrons,
                    final Optional<UUID> owner) {
        // A newly formed gate starts with no property values, no energy and its iris open.
        final SGStargate gate = new SGStargate(this, level.dimension(), type, frame, chevrons, owner, new SGStargate.Values(),
                                               0L, false, level.getGameTime());
        this.add(gate);
        GateFormation.merge(level, frame, true);
        // The base records the type, chevron count and orientation, once the merge has put the
        // gate's blocks in place.
        gate.base().ifPresent(base -> base.remember(this.typeKey(type), chevrons, frame.orientation()));
        // Must follow add(): changed() saves only a gate already in the map.
        this.changed(gate);
        gate.log("A gate formed at {}", gate.position());
        return gate;
    }

    private void add(final SGStargate gate) {
        this.gates.put(gate.position(), gate);
        // Only ring positions are mapped here. Opening blocks don't lead to the gate through
        // partAt().
        for (final BlockPos pos : gate.frame().ring()) {
            this.parts.put(GlobalPos.of(gate.position().dimension(), pos), gate);
        }
    }

    /// A block of the gate's ring or its base is gone: an open wormhole breaches, or moves to another gate of the
    /// far end's cell when that end broke; then the gate is forgotten and the rest of its ring unmerges.
    void unform(final SGStargate gate, final ServerLevel level) {
        if (!gate.exists()) {
            return;
        }
        // The connection is read before the gate is forgotten. That lets the wormhole be rerouted
        // or closed after the gate's entries are removed.
        final Optional<SGConnection> connection = gate.liveConnection().map(SGConnection.class::cast);
        // The gate leaves the maps before the wormhole looks for a new far end, so find() below
        // can't pick the breaking gate itself, which still counts as existing until vanish().
        this.gates.remove(gate.position());
        gate.frame().ring().forEach(pos -> this.parts.remove(GlobalPos.of(gate.position().dimension(), pos)));
        this.store.remove(gate.position());
        if (connection.isPresent()) {
            GateWorld.breach(level, gate);
            final SGConnection wormhole = connection.get();
            // A jump is tried only when the broken gate was the far end and the settings allow
            // jumps. The gate's own address, seen from the dialer's world, names its cell, and
            // another gate in that cell other than the dialer takes its place.
            final Optional<SGStargate> mate = wormhole.target() == gate && this.config().wormholesJump()
                    ? this.addressing().addressOf(gate.position(), wormhole.dialer().position().dimension())
                            .flatMap(address -> this.find(address, wormhole.dialer()))
                    : Optional.empty();
            // With no gate to jump to, or a refused reroute, the wormhole closes.
            if (mate.isEmpty() || !wormhole.reroute(mate.get(), Cause.of(this.server()))) {
                wormhole.close();
            }
        }
        gate.vanish();
        GateWorld.clear(level, gate);
        GateFormation.merge(level, gate.frame(), false);
        gate.log("The gate at {} broke", gate.position());
    }

    // --- Ticking ---------------------------------------------------------------------------------------------------

    /// Runs every gate's dial, wormhole and iris, once a server tick.
    public void tick() {
        // Loops over a copy because a gate's tick may break gates and take them out of the map.
        // The exists() check skips a gate that is already gone before its turn comes.
        for (final SGStargate gate : List.copyOf(this.gates.values())) {
            if (gate.exists()) {
                gate.tick();
            }
        }
    }

    // --- What gates need of the server ----------------------------------------------------------------------------

    public MinecraftServer server() {
        return this.server.server();
    }

    public SGAddressing addressing() {
        return this.server.addressing();
    }

    public EventBus events() {
        return SGCraft.events();
    }

    /// The world, or null when the server has none by that key.
    @Nullable ServerLevel level(final ResourceKey<Level> world) {
        return this.server().getLevel(world);
    }

    /// The gate's world, when its base's chunk is loaded.
    Optional<ServerLevel> loaded(final SGStargate gate) {
        final ServerLevel level = this.level(gate.position().dimension());
        return level != null && level.isLoaded(gate.position().pos()) ? Optional.of(level) : Optional.empty();
    }

    /// Saves the gate as it is now.
    void changed(final SGStargate gate) {
        // Only the gate registered at its position is saved. A gate that has been unformed, or
        // replaced by another at the same base, is never written back after its removal from the
        // store.
        if (gate.exists() && this.gates.get(gate.position()) == gate) {
            this.store.put(gate.saved());
        }
    }

    net.minecraft.core.Registry<GateType> types() {
        return this.server().registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE);
    }

    /// The registered type under the key.
    /// @throws IllegalStateException when none is
    Holder<GateType> type(final ResourceKey<GateType> key) {
        return this.types().getOrThrow(key);
    }

    /// The type a gate formed without one takes.
    Holder<GateType> defaultType() {
        return this.type(GateTypes.MILKY_WAY);
    }

    Identifier typeId(final Holder<GateType> type) {
        return this.types().getKey(type.value());
    }

    ResourceKey<GateType> typeKey(final Holder<GateType> type) {
        return ResourceKey.create(SGCraftRegistries.GATE_TYPE, this.typeId(type));
    }

    Optional<IrisType> irisType(final ResourceKey<IrisType> key) {
        return Optional.ofNullable(this.server().registryAccess().lookupOrThrow(SGCraftRegistries.IRIS_TYPE).getValue(key));
    }

    private Optional<GateProperty<?>> property(final Identifier id) {
        return Optional.ofNullable(this.server().registryAccess().lookupOrThrow(SGCraftRegistries.GATE_PROPERTY)
                                           .getValue(ResourceKey.create(SGCraftRegistries.GATE_PROPERTY, id)));
    }

    /// The server's default for the property, read from its settings; empty when it sets none or one that doesn't
    /// read.
    @SuppressWarnings("unchecked")
    <T> Optional<T> defaultValue(final GateProperty<T> property) {
        final SGConfig config = this.config();
        // The cache belongs to one settings object, checked by identity. Any useConfig() that
        // installs a new object clears it.
        if (config != this.defaultsOf) {
            this.defaults.clear();
            this.defaultsOf = config;
        }
        // Empty results are cached too. A missing or unreadable default stays empty until the
        // settings object changes.
        return (Optional<T>) this.defaults.computeIfAbsent(property, key -> Optional.ofNullable(
                config.gateDefaults().get(property.id())).flatMap(json -> property.codec().parse(JsonOps.INSTANCE, json).result()));
    }

    /// The chevrons a gate built by hand takes: the server's default, else seven.
    int defaultChevrons() {
        // A default that isn't a JSON primitive, or lies outside MIN_CHEVRONS to MAX_CHEVRONS,
        // falls back to MIN_CHEVRONS.
        return Optional.ofNullable(this.config().gateDefaults().get(SGConfig.CHEVRONS)).filter(JsonElement::isJsonPrimitive)
                .map(JsonElement::getAsInt).filter(chevrons -> chevrons >= SGStargate.MIN_CHEVRONS && chevrons <= SGStargate.MAX_CHEVRONS)
                .orElse(SGStargate.MIN_CHEVRONS);
    }

    // --- The settings the server can change while running ------------------------------------------------------

    public SGConfig config() {
        return this.server.config();
    }

    /// Puts settings in force.
    public void useConfig(final SGConfig config) {
        this.server.useConfig(config);
    }

    /// Puts the server's values for gate properties and chevrons in place of those it had.
    public void setGateDefaults(final Map<Identifier, JsonElement> defaults) {
        this.edit(json -> {
            final JsonObject values = new JsonObject();
            // Each value is deep-copied, so later changes to the caller's elements don't reach the
            // settings.
            defaults.forEach((id, value) -> values.add(id.toString(), value.deepCopy()));
            json.getAsJsonObject("gates").add("defaults", values);
        });
    }

    /// Whether owners may break their gates, and whether structures' gates can be broken.
    public void setBreaking(final boolean ownersBreak, final boolean generatedBreakable) {
        this.edit(json -> {
            json.getAsJsonObject("gates").addProperty("owners_break", ownersBreak);
            json.getAsJsonObject("gates").addProperty("generated_breakable", generatedBreakable);
        });
    }

    /// The FE a unit of gate energy buys coming in and gives going out, and what a unit into the converter gives.
    public void setFeRates(final double feInPerGe, final double feOutPerGe, final double converter) {
        this.edit(json -> {
            final JsonObject rates = json.getAsJsonObject("energy").getAsJsonObject("bridge_rates");
            rates.addProperty("fe_in_per_ge", feInPerGe);
            rates.addProperty("fe_out_per_ge", feOutPerGe);
            rates.addProperty("converter", converter);
        });
    }

    /// Whether damage takes a player off a MALP console.
    public void setConsoleDamageInterrupts(final boolean interrupts) {
        this.edit(json -> json.getAsJsonObject("malp").addProperty("console_damage_interrupts", interrupts));
    }

    /// Whether the kawoosh breaks blocks that can't be broken, like bedrock.
    public void setKawooshBreaksUnbreakable(final boolean breaks) {
        // Kept only on this object, not in the settings. edit() and useConfig() leave it alone,
        // and it starts false whenever this object is made.
        this.kawooshBreaksUnbreakable = breaks;
    }

    public boolean kawooshBreaksUnbreakable() {
        return this.kawooshBreaksUnbreakable;
    }

    /// Changes the settings in force as their file would be changed, so every other value stays as it is.
    private void edit(final Consumer<JsonObject> change) {
        // The change is made as an edit to the settings encoded as JSON, then parsed back. If the
        // edited JSON doesn't parse, getOrThrow throws IllegalArgumentException and the old
        // settings stay in force.
        final JsonObject json = SGConfig.CODEC.encodeStart(JsonOps.INSTANCE, this.config()).getOrThrow().getAsJsonObject();
        change.accept(json);
        this.useConfig(SGConfig.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(IllegalArgumentException::new));
    }
}
