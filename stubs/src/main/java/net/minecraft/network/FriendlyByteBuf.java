// Stand-in for Minecraft's FriendlyByteBuf (not the real game): only the members the project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;

/** A packet buffer: a netty buffer with the game's variable-length numbers and strings. */
public class FriendlyByteBuf {

    /**
     * This wraps a netty ByteBuf rather than extending it, unlike Minecraft's, so it can't be
     * passed where a ByteBuf is wanted.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(final ByteBuf source) {
        this.source = source;
    }

    /** Writes 7 bits a byte, lowest first, the top bit marking that more follow. */
    public FriendlyByteBuf writeVarInt(final int value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            this.source.writeByte(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        this.source.writeByte(rest);
        return this;
    }

    /** @throws DecoderException for a number longer than 5 bytes */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            final byte next = this.source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarInt too big");
    }

    public FriendlyByteBuf writeByte(final int value) {
        this.source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return this.source.readByte();
    }

    /** Writes the UTF-8 bytes after their count. @throws EncoderException for more than {@code maxLength} characters */
    public FriendlyByteBuf writeUtf(final String text, final int maxLength) {
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        this.writeVarInt(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }

    /** @throws DecoderException when the string is longer than {@code maxLength} characters or than the buffer holds */
    public String readUtf(final int maxLength) {
        final int bytes = this.readVarInt();
        if (bytes < 0 || bytes > maxLength * 3 || bytes > this.source.readableBytes()) {
            throw new DecoderException("The received string is " + bytes + " bytes long, more than allowed");
        }
        final String text = this.source.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) {
            throw new DecoderException("The received string is longer than " + maxLength + " characters");
        }
        return text;
    }

    public int readableBytes() {
        return this.source.readableBytes();
    }

    public boolean release() {
        return this.source.release();
    }

    public FriendlyByteBuf writeLong(final long value) {
        this.source.writeLong(value);
        return this;
    }

    public long readLong() {
        return this.source.readLong();
    }

    public FriendlyByteBuf writeBoolean(final boolean value) {
        this.source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return this.source.readBoolean();
    }

    public FriendlyByteBuf writeFloat(final float value) {
        this.source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return this.source.readFloat();
    }

    public FriendlyByteBuf writeDouble(final double value) {
        this.source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return this.source.readDouble();
    }

    /** Writes the length, then the bytes. */
    public FriendlyByteBuf writeByteArray(final byte[] bytes) {
        this.writeVarInt(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }

    /** @throws DecoderException for a length below 0, above {@code maxLength} or past the bytes left */
    public byte[] readByteArray(final int maxLength) {
        final int length = this.readVarInt();
        if (length < 0 || length > maxLength || length > this.source.readableBytes()) {
            throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        final byte[] bytes = new byte[length];
        this.source.readBytes(bytes);
        return bytes;
    }

    /** The stand-in has no binary form of tags. @throws UnsupportedOperationException always */
    public FriendlyByteBuf writeNbt(final net.minecraft.nbt.CompoundTag tag) {
        throw new UnsupportedOperationException("Tags aren't written to buffers here");
    }

    /** The stand-in has no binary form of tags. @throws UnsupportedOperationException always */
    public net.minecraft.nbt.CompoundTag readNbt() {
        throw new UnsupportedOperationException("Tags aren't read from buffers here");
    }
}
