package org.renvebex.strata.spi;

import java.util.Optional;

import org.renvebex.strata.api.transfer.DataFormat;
import org.renvebex.strata.api.transfer.Transfer;

/**
 * The platform clipboard's plain text face. A backend implements only `get` and `set` over strings and inherits the
 * transfer methods, which map to and from the text.
 */
public interface Clipboard {

    /**
     * The clipboard nobody listens to: it offers nothing, and ignores what is set.
     */
    public static final Clipboard NONE = new Clipboard() {

        // A `get` that is always empty makes `getTransfer` always empty as well.
        @Override
        public Optional<String> get() {
            return Optional.empty();
        }

        @Override
        public void set(final String text) {
        }

    };

    /**
     * The clipboard's current text, empty when there is none.
     *
     * @return The text.
     */
    Optional<String> get();

    /**
     * Replaces the clipboard's contents with the text.
     *
     * @param text The text.
     */
    void set(String text);

    /**
     * The clipboard as a transfer, its text offered as plain text, or nothing at all.
     *
     * @return The transfer.
     */
    public default Optional<Transfer> getTransfer() {
        // An empty clipboard gives an empty transfer rather than one holding empty text.
        return this.get().map(Transfer::text);
    }

    /**
     * Replaces the clipboard's contents with the transfer's text, leaving it alone when there is none.
     *
     * @param transfer The transfer.
     */
    public default void setTransfer(final Transfer transfer) {
        // A transfer with no text format leaves the clipboard unchanged rather than clearing it.
        transfer.get(DataFormat.TEXT).ifPresent(this::set);
    }

}
