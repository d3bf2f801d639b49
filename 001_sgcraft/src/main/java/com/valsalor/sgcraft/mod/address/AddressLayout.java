package com.valsalor.sgcraft.mod.address;

import com.valsalor.sgcraft.api.address.Symbol;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/// How a world's addresses are laid out: how many chunks across a cell is, the point of origin that ends addresses
/// dialed from the world ("" for none), and whether cells are numbered in the server's secret order instead of
/// along the grid.
public record AddressLayout(int cellChunks, String pointOfOrigin, boolean secret) {

    public static final int MAX_CELL_CHUNKS = 256;
    /**
     * 8 chunks across is 8 × 16 = 128 blocks per cell.
     */
    public static final AddressLayout DEFAULTS = new AddressLayout(8, "@", false);

    /// Cells of 1 to [#MAX_CELL_CHUNKS] chunks.
    public static final Codec<Integer> CELL_CHUNKS = Codec.intRange(1, MAX_CELL_CHUNKS);
    /// A single symbol, or nothing; letters are written in capitals.
    public static final Codec<String> ONE_SYMBOL = Codec.STRING.comapFlatMap(AddressLayout::oneSymbol, text -> text);

    public static final Codec<AddressLayout> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CELL_CHUNKS.fieldOf("cell_chunks").forGetter(AddressLayout::cellChunks),
            ONE_SYMBOL.fieldOf("point_of_origin").forGetter(AddressLayout::pointOfOrigin),
            Codec.BOOL.fieldOf("secret").forGetter(AddressLayout::secret)
    ).apply(instance, AddressLayout::new));

    public AddressLayout {
        // Holds the bounds the codecs hold, so a layout made in code never carries a value the
        // codec would refuse. It does not rewrite the text.
        if (cellChunks < 1 || cellChunks > MAX_CELL_CHUNKS || oneSymbol(pointOfOrigin).isError()) {
            throw new IllegalArgumentException("No layout has cells of " + cellChunks + " chunks and the point of origin \""
                                               + pointOfOrigin + "\"");
        }
    }

    /// A layout along the grid.
    public AddressLayout(final int cellChunks, final String pointOfOrigin) {
        this(cellChunks, pointOfOrigin, false);
    }

    /// The point of origin as a symbol.
    public Optional<Symbol> origin() {
        // charAt(0) cannot fail: the constructor allows only "" or a single symbol.
        return this.pointOfOrigin.isEmpty() ? Optional.empty() : Symbol.of(this.pointOfOrigin.charAt(0));
    }

    private static DataResult<String> oneSymbol(final String text) {
        if (text.isEmpty()) {
            return DataResult.success(text);
        }
        // length counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts
        // as two and is refused.
        return text.length() == 1 ? Symbol.of(text.charAt(0)).map(symbol -> DataResult.success(symbol.toString()))
                .orElseGet(() -> DataResult.error(() -> "\"" + text + "\" is no symbol"))
                : DataResult.error(() -> "\"" + text + "\" isn't a single symbol");
    }
}
