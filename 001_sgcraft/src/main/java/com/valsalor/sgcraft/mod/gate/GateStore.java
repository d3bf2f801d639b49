package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.address.AddressPlan;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.security.SecureRandom;
import java.util.Base64;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// What the server keeps about its gates from run to run: the key of its secret address order, made once when the
/// world is new, and the address symbols it dealt.
public final class GateStore extends SavedData {

    private static final int KEY_BYTES = 32;
    private static final Codec<byte[]> KEY = Codec.STRING.comapFlatMap(GateStore::decodeKey,
                                                                       key -> Base64.getEncoder().encodeToString(key));

    private static final Codec<GateStore> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            KEY.fieldOf("address_key").forGetter(store -> store.addressKey),
            AddressPlan.Recorded.CODEC.optionalFieldOf("address_plan", AddressPlan.Recorded.NONE).forGetter(GateStore::recorded)
    ).apply(instance, GateStore::new));

    public static final SavedDataType<GateStore> TYPE = new SavedDataType<>(SGCraft.id("gates"), GateStore::new, CODEC);

    private final byte[] addressKey;
    private AddressPlan.Recorded recorded;

    /// A new world's store: dirty at once, so its key is saved.
    private GateStore() {
        this(newKey(), AddressPlan.Recorded.NONE);
        this.setDirty();
    }

    private GateStore(final byte[] addressKey, final AddressPlan.Recorded recorded) {
        this.addressKey = addressKey.clone();
        this.recorded = recorded;
    }

    /// The key that orders the cells of worlds laid out in secret; the same for the life of the world.
    public byte[] addressKey() {
        return this.addressKey.clone();
    }

    /// The symbols dealt when the server last started.
    public AddressPlan.Recorded recorded() {
        return this.recorded;
    }

    public void record(final AddressPlan.Recorded recorded) {
        if (!recorded.equals(this.recorded)) {
            this.recorded = recorded;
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
            return key.length == KEY_BYTES ? DataResult.success(key) : DataResult.error(() -> "An address key is " + KEY_BYTES + " bytes");
        } catch (final IllegalArgumentException e) {
            return DataResult.error(() -> "Not an address key: " + text);
        }
    }
}
