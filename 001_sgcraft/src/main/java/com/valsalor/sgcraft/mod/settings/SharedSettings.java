package com.valsalor.sgcraft.mod.settings;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.malp.MalpSettings;
import com.valsalor.sgcraft.mod.network.SGPacket;
import com.valsalor.sgcraft.mod.zat.ZatSettings;
import com.valsalor.sgcraft.mod.zpm.ZpmSettings;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The settings a client needs from its server (ZPMs, MALPs, the zat). The server sends them when a player joins
/// and when they change; the client keeps the last it received, and the defaults when it has none.
public final class SharedSettings {

    /**
     * Values are replaced whole, never changed in place, and the field is volatile, so a read from
     * any thread sees one complete set from a single packet.
     */
    private static volatile Values received = Values.DEFAULTS;

    private SharedSettings() {
    }

    public static void receive(final Values values) {
        received = values;
    }

    /// Back to the defaults, as when leaving a server.
    public static void forget() {
        received = Values.DEFAULTS;
    }

    public static ZpmSettings zpm() {
        return received.zpm();
    }

    public static MalpSettings malp() {
        return received.malp();
    }

    public static ZatSettings zat() {
        return received.zat();
    }

    public record Values(ZpmSettings zpm, MalpSettings malp, ZatSettings zat) {

        public static final Values DEFAULTS = new Values(ZpmSettings.DEFAULTS, MalpSettings.DEFAULTS, ZatSettings.DEFAULTS);

        /**
         * Every field uses fieldOf, not optionalFieldOf, so a payload missing any of the three
         * sections fails to decode.
         */
        public static final Codec<Values> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ZpmSettings.CODEC.fieldOf("zpm").forGetter(Values::zpm),
                MalpSettings.CODEC.fieldOf("malp").forGetter(Values::malp),
                ZatSettings.CODEC.fieldOf("zat").forGetter(Values::zat)
        ).apply(instance, Values::new));

        /// The values of these settings that clients need.
        public static Values of(final SGConfig config) {
            // Copies only the three sections the client uses out of the server's options.
            return new Values(config.options().zpm(), config.options().malp(), config.options().zat());
        }
    }

    /// The settings, sent from the server; written as their JSON, which their codecs check on reading.
    public record Packet(Values values) implements CustomPacketPayload {

        public static final Type<Packet> TYPE = SGPacket.type("shared_settings");
        /**
         * Reading and writing both go through Values.CODEC as one JSON value, so the wire format
         * follows that codec.
         */
        public static final StreamCodec<FriendlyByteBuf, Packet> CODEC = StreamCodec.ofMember(Packet::write, Packet::new);

        public Packet(final FriendlyByteBuf buf) {
            this(SGPacket.readJson(buf, Values.CODEC));
        }

        public void write(final FriendlyByteBuf buf) {
            SGPacket.writeJson(buf, Values.CODEC, this.values);
        }

        @Override
        public Type<Packet> type() {
            return TYPE;
        }
    }
}
