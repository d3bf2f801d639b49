package com.valsalor.sgcraft.api.address;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/// A gate address: one to nine symbols, written in groups of four and three, as in `ABCD-EFG-HI`. Seven symbols
/// reach a gate in the dialing world, eight one in another world of its group, nine one in any world.
public final class Address {

    public static final int MAX_SIZE = 9;

    /// Written as its text.
    public static final Codec<Address> CODEC = Codec.STRING.comapFlatMap(
            text -> parse(text).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not an address: " + text)),
            Address::toString);

    private final List<Symbol> symbols;

    private Address(final List<Symbol> symbols) {
        // Copied, so later changes to the caller's list leave the address as it was.
        this.symbols = List.copyOf(symbols);
    }

    /// The address of these symbols; empty for none or more than [#MAX_SIZE].
    public static Optional<Address> of(final List<Symbol> symbols) {
        // Only the length is checked here; repeated symbols and @ are accepted anywhere.
        return symbols.isEmpty() || symbols.size() > MAX_SIZE ? Optional.empty() : Optional.of(new Address(symbols));
    }

    /// Reads symbols, skipping the dashes and spaces that group them; empty when a character is no symbol or the
    /// length is out of range.
    public static Optional<Address> parse(final String text) {
        // Room for every character; separators leave some unused. Grouping isn't checked, so
        // "AB-CDEFG" and "ABCDEFG" read alike.
        final List<Symbol> symbols = new ArrayList<>(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char character = text.charAt(i);
            if (character == '-' || character == ' ') {
                continue;
            }
            final Optional<Symbol> symbol = Symbol.of(character);
            if (symbol.isEmpty()) {
                return Optional.empty();
            }
            symbols.add(symbol.get());
        }
        // Length is checked only once separators are dropped: "--" gives empty, and so do ten
        // symbols however they are grouped.
        return of(symbols);
    }

    public List<Symbol> symbols() {
        return this.symbols;
    }

    public int size() {
        return this.symbols.size();
    }

    @Override
    public boolean equals(final Object other) {
        // Only the symbols compare, so "abcdefg" and "ABCD-EFG" parse to equal addresses.
        return other instanceof Address address && this.symbols.equals(address.symbols);
    }

    @Override
    public int hashCode() {
        return this.symbols.hashCode();
    }

    @Override
    public String toString() {
        // Room for the symbols and at most two dashes.
        final StringBuilder text = new StringBuilder(this.symbols.size() + 2);
        for (int i = 0; i < this.symbols.size(); i++) {
            // Dashes go before the fifth and eighth symbols: nine print as ABCD-EFG-HI, seven as
            // ABCD-EFG, four as ABCD with none.
            if (i == 4 || i == 7) {
                text.append('-');
            }
            text.append(this.symbols.get(i).character());
        }
        return text.toString();
    }
}
