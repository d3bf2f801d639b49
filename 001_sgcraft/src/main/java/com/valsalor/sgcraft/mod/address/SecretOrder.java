package com.valsalor.sgcraft.mod.address;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/// A keyed shuffle of the numbers 0 to `codes - 1`, which numbers the cells of a world laid out in secret: without
/// the key, an address says nothing about where its cell is. Each number gets a code of its own in the same range,
/// and [#unscramble] leads back.
///
/// The shuffle is a Feistel network over the smallest even number of bits that holds `codes`, whose round function
/// is SHA-256 of the key, the round and the half; codes that fall outside the range are shuffled again until they
/// fall inside it.
public final class SecretOrder {

    private static final int ROUNDS = 6;
    /**
     * A MessageDigest holds state between `update` and `digest` and is not thread-safe, so each
     * thread gets its own.
     */
    private static final ThreadLocal<MessageDigest> SHA_256 = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Java always has SHA-256", e);
        }
    });

    private final byte[] key;

    public SecretOrder(final byte[] key) {
        // The copy keeps later changes to the caller's array from changing the order.
        this.key = key.clone();
    }

    /// The code of `value`.
    /// @throws IllegalArgumentException when `value` isn't in 0 to `codes - 1`
    public long scramble(final long value, final long codes) {
        check(value, codes);
        final int bits = bits(codes);
        long code = value;
        // The network permutes all 2^bits numbers, so following it from a number in range always
        // comes back into range. For 1444 codes, 12 bits give 4096 numbers, under three steps on
        // average.
        do {
            code = this.forward(code, bits);
        } while (code >= codes);
        return code;
    }

    /// The value whose code is `code`.
    /// @throws IllegalArgumentException when `code` isn't in 0 to `codes - 1`
    public long unscramble(final long code, final long codes) {
        check(code, codes);
        final int bits = bits(codes);
        long value = code;
        do {
            // Stepping backward retraces the same chain that `scramble` walked.
            value = this.backward(value, bits);
        } while (value >= codes);
        return value;
    }

    private long forward(final long value, final int bits) {
        final int half = bits / 2;
        final long mask = (1L << half) - 1L;
        long left = value >>> half;
        long right = value & mask;
        for (int round = 0; round < ROUNDS; round++) {
            // The mask keeps the round output to half width, so the result stays below 2^bits.
            final long next = left ^ (this.round(round, right) & mask);
            left = right;
            right = next;
        }
        return left << half | right;
    }

    private long backward(final long code, final int bits) {
        final int half = bits / 2;
        final long mask = (1L << half) - 1L;
        long left = code >>> half;
        long right = code & mask;
        for (int round = ROUNDS - 1; round >= 0; round--) {
            // This undoes one forward round: the previous left half is the right half XOR the
            // round of the left.
            final long previous = right ^ (this.round(round, left) & mask);
            right = left;
            left = previous;
        }
        return left << half | right;
    }

    private long round(final int round, final long half) {
        final MessageDigest digest = SHA_256.get();
        digest.update(this.key);
        // The round number goes in as one byte, and only 0 to 5 are used.
        digest.update((byte) round);
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(half).array());
        // Only the digest's first eight bytes are used; the mask trims them further.
        return ByteBuffer.wrap(digest.digest()).getLong();
    }

    /// The smallest even number of bits, at least 2, that holds every number below `codes`.
    private static int bits(final long codes) {
        // `codes` of 1 gives 0 bits, raised to 2. `codes` of 1444 needs 11 bits, made 12 below.
        final int bits = Math.max(2, 64 - Long.numberOfLeadingZeros(codes - 1L));
        return bits + (bits & 1);
    }

    private static void check(final long value, final long codes) {
        // The 2^62 cap keeps `bits` at most 62, so each half fits in 31 bits and no shift reaches
        // the sign bit.
        if (codes < 1L || codes > 1L << 62 || value < 0L || value >= codes) {
            throw new IllegalArgumentException(value + " isn't one of " + codes + " codes");
        }
    }
}
