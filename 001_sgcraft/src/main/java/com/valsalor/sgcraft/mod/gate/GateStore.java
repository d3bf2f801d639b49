package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.address.AddressLayout;
import com.valsalor.sgcraft.mod.address.AddressPlan;
import com.valsalor.sgcraft.mod.address.AddressSettings;
import com.valsalor.sgcraft.mod.address.WorldAddress;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// What the server keeps about its gates from run to run: the key of its secret address order, made once when the
/// world is new, the address symbols it dealt and the worlds' layouts, and its gates.
public final class GateStore extends SavedData {

    private static final int KEY_BYTES = 32;
    /**
     * The key is saved as Base64 text.
     */
    private static final Codec<byte[]> KEY = Codec.STRING.comapFlatMap(GateStore::decodeKey,
                                                                       key -> Base64.getEncoder().encodeToString(key));

    /**
     * Only the key is required. The other fields fall back to empty defaults, so stores saved
     * without them still load.
     */
    private static final Codec<GateStore> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            KEY.fieldOf("address_key").forGetter(store -> store.addressKey),
            AddressPlan.Recorded.CODEC.optionalFieldOf("address_plan", AddressPlan.Recorded.NONE).forGetter(GateStore::recorded),
            Codec.unboundedMap(ResourceKey.codec(Registries.DIMENSION), AddressLayout.CODEC).optionalFieldOf("address_layouts", Map.of())
                    .forGetter(store -> store.layouts),
            Saved.LIST.optionalFieldOf("gates", List.of()).forGetter(GateStore::gates)
    ).apply(instance, GateStore::new));

    /**
     * A new world gets the no-argument constructor; a saved one is read through CODEC.
     */
    public static final SavedDataType<GateStore> TYPE = new SavedDataType<>(SGCraft.id("gates"), GateStore::new, CODEC);

    private final byte[] addressKey;
    private AddressPlan.Recorded recorded;
    private final Map<ResourceKey<Level>, AddressLayout> layouts = new LinkedHashMap<>();
    private final Map<GlobalPos, Saved> gates = new LinkedHashMap<>();

    /// A new world's store: dirty at once, so its key is saved.
    private GateStore() {
        this(newKey(), AddressPlan.Recorded.NONE, Map.of(), List.of());
        // Without this a new key would be made on every start until something else dirtied the
        // store, and the secret order would change each time.
        this.setDirty();
    }

    private GateStore(final byte[] addressKey, final AddressPlan.Recorded recorded,
                      final Map<ResourceKey<Level>, AddressLayout> layouts, final List<Saved> gates) {
        // The key is copied in, and out again by addressKey(), so no caller's array can alter it.
        this.addressKey = addressKey.clone();
        this.recorded = recorded;
        this.layouts.putAll(layouts);
        // Gates are keyed by world and base, so of two saved at the same place the later one is
        // kept.
        gates.forEach(gate -> this.gates.put(gate.position(), gate));
    }

    /// The key that orders the cells of worlds laid out in secret; the same for the life of the world.
    public byte[] addressKey() {
        return this.addressKey.clone();
    }

    /// The symbols dealt when the server last started.
    public AddressPlan.Recorded recorded() {
        return this.recorded;
    }

    /// What the world's addresses were made of when the server last started; empty for a world not recorded.
    public Optional<WorldAddress> recordedAddress(final ResourceKey<Level> world) {
        // A world with no recorded group falls into the default group.
        final String group = this.recorded.worldGroups().getOrDefault(world, AddressSettings.DEFAULT_GROUP);
        // The result is empty only when the world has no layout; its group and world entries may
        // each be absent.
        return Optional.ofNullable(this.layouts.get(world)).map(layout -> new WorldAddress(layout, group,
                Optional.ofNullable(this.recorded.groups().get(group)), Optional.ofNullable(this.recorded.worlds().get(world))));
    }

    /// Keeps the symbols dealt and the layouts of the worlds given, and the layouts of worlds not given.
    public void record(final AddressPlan.Recorded recorded, final Map<ResourceKey<Level>, AddressLayout> layouts) {
        // The store is marked dirty only on a change. A given world's layout replaces its old one,
        // and layouts of worlds not given stay.
        if (!recorded.equals(this.recorded) || !this.layouts.entrySet().containsAll(layouts.entrySet())) {
            this.recorded = recorded;
            this.layouts.putAll(layouts);
            this.setDirty();
        }
    }

    /// The gates formed when last saved.
    public List<Saved> gates() {
        // This is a copy, in the order gates were first put. Replacing a gate at the same base
        // keeps its place.
        return List.copyOf(this.gates.values());
    }

    /// Keeps the gate as it is now.
    void put(final Saved gate) {
        this.gates.put(gate.position(), gate);
        this.setDirty();
    }

    void remove(final GlobalPos position) {
        // The store is marked dirty only when a gate was there to remove.
        if (this.gates.remove(position) != null) {
            this.setDirty();
        }
    }

    private static byte[] newKey() {
        final byte[] key = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(key);
        return key;
    }

    private static DataResult<byte[]> decodeKey(final String text) {
        try {
            final byte[] key = Base64.getDecoder().decode(text);
            // A key of the wrong length is refused. Since the key field is required, the store
            // then doesn't read.
            return key.length == KEY_BYTES ? DataResult.success(key) : DataResult.error(() -> "An address key is " + KEY_BYTES + " bytes");
        } catch (final IllegalArgumentException e) {
            return DataResult.error(() -> "Not an address key: " + text);
        }
    }

    /// A gate as saved: where its base stands, its type, how it lies, its size and chevrons, its owner, its own
    /// property values (each as the JSON its property's codec writes), its stored energy and whether its iris is shut.
    public record Saved(ResourceKey<Level> world, Identifier type, BlockPos base, FrontAndTop orientation, int radius,
                        int chevrons, Optional<UUID> owner, Map<Identifier, String> values, long energy, boolean irisShut) {

        /**
         * Orientations are saved by enum constant name, so renaming a constant stops old saves
         * from reading.
         */
        private static final Codec<FrontAndTop> ORIENTATION = Codec.STRING.comapFlatMap(name -> {
            try {
                return DataResult.success(FrontAndTop.valueOf(name));
            } catch (final IllegalArgumentException e) {
                return DataResult.error(() -> "No orientation " + name);
            }
        }, FrontAndTop::name);

        static final Codec<Saved> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ResourceKey.codec(Registries.DIMENSION).fieldOf("world").forGetter(Saved::world),
                Identifier.CODEC.fieldOf("type").forGetter(Saved::type),
                BlockPos.CODEC.fieldOf("base").forGetter(Saved::base),
                ORIENTATION.fieldOf("orientation").forGetter(Saved::orientation),
                Codec.intRange(GateShape.STANDARD.radius(), GateShape.MAX_SUPERGATE).fieldOf("radius").forGetter(Saved::radius),
                Codec.intRange(1, SGStargate.MAX_CHEVRONS).fieldOf("chevrons").forGetter(Saved::chevrons),
                UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(Saved::owner),
                Codec.unboundedMap(Identifier.CODEC, Codec.STRING).optionalFieldOf("values", Map.of()).forGetter(Saved::values),
                Codec.LONG.optionalFieldOf("energy", 0L).forGetter(Saved::energy),
                Codec.BOOL.optionalFieldOf("iris_shut", false).forGetter(Saved::irisShut)
        ).apply(instance, Saved::new));

        /// Gates that don't read are left out, so one bad gate costs no other.
        static final Codec<List<Saved>> LIST = CODEC.<Optional<Saved>>xmap(Optional::of, Optional::orElseThrow)
                .orElse(Optional.empty()).listOf()
                .xmap(saved -> saved.stream().flatMap(Optional::stream).toList(), saved -> saved.stream().map(Optional::of).toList());

        public GlobalPos position() {
            return GlobalPos.of(this.world, this.base);
        }
    }
}
