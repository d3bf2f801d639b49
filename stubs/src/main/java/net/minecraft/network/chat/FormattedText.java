// Stand-in for Minecraft's FormattedText (not the real game): only the members the project calls.
package net.minecraft.network.chat;

/** Text made of styled parts. */
public interface FormattedText {

    /**
     * Hands each part to {@code visitor} with its style resolved over {@code parent}, in order; returns false when the
     * visitor stopped the walk.
     */
    boolean visit(PartVisitor visitor, Style parent);

    /** The plain text of every part. */
    default String getString() {
        final StringBuilder text = new StringBuilder();
        this.visit((style, part) -> {
            text.append(part);
            return true;
        }, Style.EMPTY);
        return text.toString();
    }

    /** Receives one styled part; returning false stops the walk. */
    @FunctionalInterface
    interface PartVisitor {
        boolean accept(Style style, String part);
    }
}
