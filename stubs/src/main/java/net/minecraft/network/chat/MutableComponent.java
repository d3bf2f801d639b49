// Stand-in for Minecraft's MutableComponent (not the real game): only the members the project calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A literal text component whose style and children can be changed; compared by value. */
public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(final String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    /** Adds a child after this component's text and earlier children; returns this. */
    public MutableComponent append(final Component sibling) {
        this.siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    /** Lays {@code style} over the current one (its set fields win); returns this. */
    public MutableComponent withStyle(final Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    @Override
    public String text() {
        return this.text;
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        // Read-only here; Minecraft hands out the live list, which callers can add to.
        return Collections.unmodifiableList(this.siblings);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof MutableComponent component && this.text.equals(component.text)
                && this.style.equals(component.style) && this.siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.text, this.style, this.siblings);
    }

    @Override
    public String toString() {
        return "literal{" + this.text + "}" + (this.style.equals(Style.EMPTY) ? "" : this.style)
                + (this.siblings.isEmpty() ? "" : this.siblings);
    }
}
