package com.valsalor.sgcraft.mod.address;

import com.valsalor.sgcraft.api.address.AddressPartition;
import com.valsalor.sgcraft.api.address.AddressReach;
import com.valsalor.sgcraft.api.address.Symbol;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.ChunkPos;

/// Names the cells of a world's grid with position symbols, `@` excepted, so 38 digits. An address of `2n` symbols
/// counts `38^n` cells along each axis, centred on the world's origin. The cell's x and z numbers are written digit
/// by digit from the most significant, in pairs: the x digit, then the sum of the x and z digits, so that every
/// position symbol turns up near the origin. A partition with a secret order numbers the cells in that order first.
public final class GridReach {

    /// The position symbols an address has before its world, group and point of origin.
    public static final int POSITION_SYMBOLS = 6;
    /// The most position symbols an address can have.
    public static final int MAX_SYMBOLS = 10;
    /// This reach, for the `address_reach` registry.
    public static final AddressReach REACH = new AddressReach() {
        @Override
        public Optional<List<Symbol>> encode(final ChunkPos chunk, final AddressPartition partition, final int count) {
            return GridReach.encode(chunk, partition, count);
        }

        @Override
        public Optional<ChunkPos> decode(final List<Symbol> symbols, final AddressPartition partition) {
            return GridReach.decode(symbols, partition);
        }
    };

    /**
     * With 39 symbols this is 38, so an address of 6 symbols has 38^3 = 54872 cells per axis.
     */
    private static final int DIGITS = Symbol.COUNT - 1;

    private GridReach() {
    }

    /// The `count` position symbols of the cell holding `chunk`; empty for an odd count, one out of range, or a cell
    /// beyond what that many symbols reach.
    public static Optional<List<Symbol>> encode(final ChunkPos chunk, final AddressPartition partition, final int count) {
        if (count < 2 || count > MAX_SYMBOLS || count % 2 != 0) {
            return Optional.empty();
        }
        final int digits = count / 2;
        final long side = side(digits);
        // floorDiv rounds negative chunks down: chunk -1 with 4-chunk cells is cell -1, not 0.
        // Adding side / 2 centres the grid, so with 54872 cells, cells -27436 to 27435 are
        // reachable.
        final long x = Math.floorDiv(chunk.x(), partition.cellChunks()) + side / 2;
        final long z = Math.floorDiv(chunk.z(), partition.cellChunks()) + side / 2;
        if (x < 0 || x >= side || z < 0 || z >= side) {
            return Optional.empty();
        }
        // Packing the cell as x * side + z keeps the code below side², the range the secret order
        // keeps to. At 10 symbols that is 79235168² ≈ 6.3e15, under SecretOrder's 2^62 limit.
        final long code = order(partition).map(order -> order.scramble(x * side + z, side * side)).orElse(x * side + z);
        final long cellX = code / side;
        final long cellZ = code % side;
        final List<Symbol> symbols = new ArrayList<>(count);
        for (int digit = digits - 1; digit >= 0; digit--) {
            final int xDigit = digit(cellX, digit);
            final int zDigit = digit(cellZ, digit);
            // Digits 0 to 37 become indices 1 to 38, so index 0 is never written. For x digit 5
            // and z digit 36, the pair is 6, then (41 % 38) + 1 = 4.
            symbols.add(new Symbol(xDigit + 1));
            symbols.add(new Symbol((xDigit + zDigit) % DIGITS + 1));
        }
        return Optional.of(List.copyOf(symbols));
    }

    /// The corner chunk of the cell the position symbols name; empty for an odd count, one out of range, `@` among
    /// them, or a cell beyond the chunks a world can have.
    public static Optional<ChunkPos> decode(final List<Symbol> symbols, final AddressPartition partition) {
        final int count = symbols.size();
        if (count < 2 || count > MAX_SYMBOLS || count % 2 != 0 || symbols.contains(Symbol.GIZA)) {
            return Optional.empty();
        }
        final int digits = count / 2;
        final long side = side(digits);
        long cellX = 0L;
        long cellZ = 0L;
        for (int pair = 0; pair < digits; pair++) {
            final int xDigit = symbols.get(2 * pair).index() - 1;
            // The z digit is undone with floorMod because the difference can go negative. Second
            // index 4 with x digit 5 gives (3 - 5) mod 38 = 36.
            final int zDigit = Math.floorMod(symbols.get(2 * pair + 1).index() - 1 - xDigit, DIGITS);
            cellX = cellX * DIGITS + xDigit;
            cellZ = cellZ * DIGITS + zDigit;
        }
        final long code = cellX * side + cellZ;
        final long cell = order(partition).map(order -> order.unscramble(code, side * side)).orElse(code);
        final long cellChunks = partition.cellChunks();
        // This yields the cell's corner chunk, the one with the least x and z. The long product
        // cannot overflow: at most about 4e7 times an int.
        final long x = (cell / side - side / 2) * cellChunks;
        final long z = (cell % side - side / 2) * cellChunks;
        // Large cells at the grid's edge can name chunks beyond int, and those give no position.
        return x == (int) x && z == (int) z ? Optional.of(new ChunkPos((int) x, (int) z)) : Optional.empty();
    }

    private static Optional<SecretOrder> order(final AddressPartition partition) {
        // Only a LaidOutPartition carries an order. Other partitions are numbered along the grid.
        return partition instanceof LaidOutPartition laidOut ? laidOut.order() : Optional.empty();
    }

    private static long side(final int digits) {
        long side = 1L;
        for (int i = 0; i < digits; i++) {
            side *= DIGITS;
        }
        return side;
    }

    /**
     * The `digit`-th base-38 digit, counting from the least significant as 0.
     */
    private static int digit(final long value, final int digit) {
        long rest = value;
        for (int i = 0; i < digit; i++) {
            rest /= DIGITS;
        }
        return (int) (rest % DIGITS);
    }
}
