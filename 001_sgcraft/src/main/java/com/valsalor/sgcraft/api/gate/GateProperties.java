package com.valsalor.sgcraft.api.gate;

import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.access.AddressRule;
import com.valsalor.sgcraft.api.access.GateRight;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.GateProperty.Guard;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/// The properties SGCraft's gates have. Energy settings are for operators; rights, breakability and invulnerability
/// for the owner; the rest for anyone with the configure right.
public final class GateProperties {

    /// A gate lists at most this many players' rights and address rules.
    public static final int MAX_ENTRIES = 256;

    /**
     * Filled by add() as each field below is initialised, so it must be declared before them;
     * declared after, it would still be null at the first add() and class initialisation would
     * fail.
     */
    private static final List<GateProperty<?>> ALL = new ArrayList<>();

    /**
     * Rejects NaN, both infinities and negatives; 0.0 passes.
     */
    private static final Codec<Double> FINITE = Codec.DOUBLE.validate(value -> Double.isFinite(value) && value >= 0.0
            ? DataResult.success(value) : DataResult.error(() -> "Not a finite amount at or above 0: " + value));
    /**
     * Players as text, in the dashed form UUID.toString writes.
     */
    private static final Codec<UUID> UUID_STRING = Codec.STRING.comapFlatMap(GateProperties::uuid, UUID::toString);

    // Wormhole
    /// How long a wormhole stays open, in ticks; 0 keeps it open until it is closed.
    public static final GateProperty<Integer> OPEN_TICKS = add("open_ticks", Codec.intRange(0, Integer.MAX_VALUE), 6000, Guard.CONFIGURE);
    public static final GateProperty<Boolean> OPENING_DAMAGE = add("opening_damage", Codec.BOOL, true, Guard.CONFIGURE);
    public static final GateProperty<Boolean> ONE_WAY_TRAVEL = add("one_way_travel", Codec.BOOL, true, Guard.CONFIGURE);
    public static final GateProperty<Boolean> SPILLS_FLUID = add("spills_fluid", Codec.BOOL, true, Guard.CONFIGURE);
    public static final GateProperty<Boolean> CHEVRONS_LOCK_ON_DIAL = add("chevrons_lock_on_dial", Codec.BOOL, false, Guard.CONFIGURE);
    /// How fast the ring turns when dialing, as a factor of its usual speed.
    public static final GateProperty<Double> RING_SPEED = add("ring_speed", Codec.doubleRange(0.1, 360.0), 1.0, Guard.CONFIGURE);
    /// How far, in blocks, a DHD may stand from the gate and still dial it.
    public static final GateProperty<Double> DHD_RANGE = add("dhd_range", Codec.doubleRange(1.0, 64.0), 8.0, Guard.CONFIGURE);

    // Iris
    public static final GateProperty<ResourceKey<IrisType>> IRIS = add("iris", ResourceKey.codec(SGCraftRegistries.IRIS_TYPE), null, Guard.OPERATOR);
    public static final GateProperty<Boolean> PHASE_SHIFT_PASSES_IRIS = add("phase_shift_passes_iris", Codec.BOOL, false, Guard.CONFIGURE);

    // Addresses and rights
    public static final GateProperty<Boolean> ADDRESS_VISIBLE = add("address_visible", Codec.BOOL, true, Guard.CONFIGURE);
    /**
     * The general setting an AddressRule overrides for one address.
     */
    public static final GateProperty<Boolean> ALLOW_INCOMING = add("allow_incoming", Codec.BOOL, true, Guard.CONFIGURE);
    /**
     * Keys are addresses in their text form; a map of more than MAX_ENTRIES (256) rules fails to
     * decode.
     */
    public static final GateProperty<Map<Address, AddressRule>> ADDRESS_RULES = add("address_rules",
            Codec.sizeLimitedMap(Address.CODEC, AddressRule.CODEC, MAX_ENTRIES), Map.of(), Guard.CONFIGURE);
    /// The rights of players neither owning the gate nor listed in [#PLAYER_RIGHTS].
    public static final GateProperty<Set<GateRight>> DEFAULT_RIGHTS = add("default_rights", rights(),
            Set.of(GateRight.USE, GateRight.IRIS), Guard.OWNER);
    /**
     * A player listed here takes these rights in place of DEFAULT_RIGHTS; at most 256 players are
     * listed.
     */
    public static final GateProperty<Map<UUID, Set<GateRight>>> PLAYER_RIGHTS = add("player_rights",
            Codec.sizeLimitedMap(UUID_STRING, rights(), MAX_ENTRIES), Map.of(), Guard.OWNER);

    // Protection; without its own breakable value, a gate follows the server's settings
    public static final GateProperty<Boolean> BREAKABLE = add("breakable", Codec.BOOL, null, Guard.OWNER);
    public static final GateProperty<Boolean> INVULNERABLE = add("invulnerable", Codec.BOOL, false, Guard.OWNER);
    /// Whether a structure built the gate.
    public static final GateProperty<Boolean> GENERATED = add("generated", Codec.BOOL, false, Guard.OPERATOR);
    /// The power of the explosion when an open gate is broken; 0 for none.
    public static final GateProperty<Double> BREACH_EXPLOSION = add("breach_explosion", Codec.doubleRange(0.0, 32.0), 4.0, Guard.OPERATOR);
    public static final GateProperty<Boolean> BREACH_FIRE = add("breach_fire", Codec.BOOL, false, Guard.OPERATOR);
    public static final GateProperty<Boolean> BREACH_BREAKS_BLOCKS = add("breach_breaks_blocks", Codec.BOOL, true, Guard.OPERATOR);

    // Energy; the amounts without a default follow the server's settings
    public static final GateProperty<Boolean> REQUIRES_POWER = add("requires_power", Codec.BOOL, true, Guard.OPERATOR);
    public static final GateProperty<Boolean> OPEN_COST_ENABLED = add("open_cost_enabled", Codec.BOOL, true, Guard.OPERATOR);
    public static final GateProperty<Boolean> TICK_COST_ENABLED = add("tick_cost_enabled", Codec.BOOL, true, Guard.OPERATOR);
    public static final GateProperty<Boolean> CHEVRON_COST_ENABLED = add("chevron_cost_enabled", Codec.BOOL, true, Guard.OPERATOR);
    public static final GateProperty<Boolean> DHD_FUEL = add("dhd_fuel", Codec.BOOL, true, Guard.OPERATOR);
    /**
     * A capacity of 0 passes, and then insert lets nothing in.
     */
    public static final GateProperty<Long> ENERGY_CAPACITY = add("energy_capacity",
            Codec.LONG.validate(value -> value >= 0L ? DataResult.success(value) : DataResult.error(() -> "A capacity below 0")),
            100_000L, Guard.OPERATOR);
    public static final GateProperty<Double> ENERGY_PER_NAQUADAH = add("energy_per_naquadah", FINITE, null, Guard.OPERATOR);
    public static final GateProperty<Double> DISTANCE_FACTOR_MULTIPLIER = add("distance_factor_multiplier", FINITE, null, Guard.OPERATOR);

    private GateProperties() {
    }

    /// Every property above, in the order declared.
    public static List<GateProperty<?>> all() {
        // A read-only view of the list add() filled; it is complete by the time any caller runs,
        // as class initialisation sets every field first.
        return Collections.unmodifiableList(ALL);
    }

    /**
     * Defaults aren't checked against the codec: 4.0 for breach_explosion stays within 0 to 32
     * only because it was chosen so. A null default becomes an empty Optional, meaning the
     * property has none.
     */
    private static <T> GateProperty<T> add(final String path, final Codec<T> codec, final T defaultValue, final Guard guard) {
        final GateProperty<T> property = new GateProperty<>(Identifier.fromNamespaceAndPath("sgcraft", path), codec,
                                                            Optional.ofNullable(defaultValue), guard);
        // The order of ALL is the order the fields are declared in, which all() promises.
        ALL.add(property);
        return property;
    }

    private static Codec<Set<GateRight>> rights() {
        // Written as a list of right ids such as ["sgcraft:use", "sgcraft:iris"]. Read into an
        // EnumSet, so duplicates collapse. The empty list is handled apart because EnumSet.copyOf
        // throws on an empty list, having no element to learn the enum from.
        return GateRight.CODEC.listOf().xmap(
                list -> list.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(list)), List::copyOf);
    }

    private static DataResult<UUID> uuid(final String text) {
        try {
            // A malformed id gives a decode error naming the text instead of throwing.
            return DataResult.success(UUID.fromString(text));
        } catch (final IllegalArgumentException e) {
            return DataResult.error(() -> "Not a player id: " + text);
        }
    }
}
