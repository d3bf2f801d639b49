package com.valsalor.sgcraft.mod.network;

import com.valsalor.sgcraft.mod.SGCraft;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// Helpers for the mod's packets, which never trust a length read from the wire.
public final class SGPacket {

    /// The most elements a list in a packet may have.
    public static final int MAX_LIST = 8192;
    /// The most characters a JSON document in a packet may have.
    public static final int MAX_JSON = 65536;

    private SGPacket() {
    }

    /**
     * The id is namespaced to the mod through `SGCraft.id`.
     */
    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String name) {
        return new CustomPacketPayload.Type<>(SGCraft.id(name));
    }

    /// Reads a count, then that many elements.
    /// @throws DecoderException when the count is negative, above [#MAX_LIST], or more than the bytes left
    public static <T> List<T> readList(final FriendlyByteBuf buf, final Function<FriendlyByteBuf, T> reader) {
        final int size = buf.readVarInt();
        // Every element is taken to use at least one byte, so a count above the bytes left can't
        // be honest: 8000 elements with 10 bytes left fails here, before any list is allocated.
        if (size < 0 || size > MAX_LIST || size > buf.readableBytes()) {
            throw new DecoderException("A list of " + size + " elements, with " + buf.readableBytes() + " bytes left");
        }
        // The capacity is bounded by `MAX_LIST` from the check above.
        final List<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(reader.apply(buf));
        }
        return list;
    }

    /// Writes the value as the JSON its codec makes.
    /// @throws EncoderException when the codec refuses it
    public static <T> void writeJson(final FriendlyByteBuf buf, final Codec<T> codec, final T value) {
        // `writeUtf` with `MAX_JSON` refuses a longer document; the reading side applies the same
        // bound.
        buf.writeUtf(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow(EncoderException::new).toString(), MAX_JSON);
    }

    /// @throws DecoderException when the text isn't JSON or the codec refuses it
    public static <T> T readJson(final FriendlyByteBuf buf, final Codec<T> codec) {
        // An overlong string fails while reading, before any parsing.
        final String text = buf.readUtf(MAX_JSON);
        try {
            return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(text)).getOrThrow(DecoderException::new);
        } catch (final JsonParseException e) {
            throw new DecoderException("Not JSON: " + e.getMessage(), e);
        }
    }
}
