package org.renvebex.strata.api.input;

import java.util.StringJoiner;

/**
 * A set of held keyboard modifiers, packed as bits.
 *
 * @param bits the packed modifier bits, one per declared {@link Modifier}
 */
public record Modifiers(int bits) {

    /**
     * No modifier held.
     */
    public static final Modifiers NONE = new Modifiers(0);

    /**
     * The modifiers with the given members.
     *
     * @param modifiers the members
     * @return the set
     */
    public static Modifiers of(final Modifier... modifiers) {
        // Duplicates in the arguments collapse under the OR; no arguments give an empty set equal
        // to NONE.
        int bits = 0;
        for (final Modifier modifier : modifiers) {
            bits |= modifier.bit();
        }
        return new Modifiers(bits);
    }

    /**
     * Whether the given modifier is held.
     *
     * @param modifier the modifier
     * @return {@code true} when held
     */
    public boolean has(final Modifier modifier) {
        return (this.bits & modifier.bit()) != 0;
    }

    /**
     * Whether Shift is held.
     *
     * @return {@code true} when held
     */
    public boolean shift() {
        return this.has(Modifier.SHIFT);
    }

    /**
     * Whether Control is held.
     *
     * @return {@code true} when held
     */
    public boolean control() {
        return this.has(Modifier.CONTROL);
    }

    /**
     * Whether Alt (Option on macOS) is held.
     *
     * @return {@code true} when held
     */
    public boolean alt() {
        return this.has(Modifier.ALT);
    }

    /**
     * Whether Super (Command on macOS) is held.
     *
     * @return {@code true} when held
     */
    public boolean superKey() {
        return this.has(Modifier.SUPER);
    }

    /**
     * Whether no modifier is held.
     *
     * @return {@code true} when empty
     */
    public boolean isEmpty() {
        return this.bits == 0;
    }

    /**
     * The set with one more modifier.
     *
     * @param modifier the modifier to add
     * @return the resulting set
     */
    public Modifiers with(final Modifier modifier) {
        return new Modifiers(this.bits | modifier.bit());
    }

    /**
     * The set with one modifier removed.
     *
     * @param modifier the modifier to remove
     * @return the resulting set
     */
    public Modifiers without(final Modifier modifier) {
        // Removing an absent modifier leaves the set unchanged.
        return new Modifiers(this.bits & ~modifier.bit());
    }

    /**
     * Whether every modifier in the given set is held here too.
     *
     * @param other the set to contain
     * @return {@code true} when every member of {@code other} is held here
     */
    public boolean containsAll(final Modifiers other) {
        // For example, 0b0011 contains 0b0001; the empty set is contained by every set.
        return (this.bits & other.bits) == other.bits;
    }

    @Override
    public String toString() {
        final StringJoiner joiner = new StringJoiner("+", "Modifiers[", "]");
        // Names follow declaration order, so CONTROL and SHIFT print as Modifiers[SHIFT+CONTROL];
        // an empty set prints Modifiers[].
        for (final Modifier modifier : Modifier.values()) {
            if (this.has(modifier)) {
                joiner.add(modifier.name());
            }
        }
        return joiner.toString();
    }

}
