// Stand-in for Minecraft's chat Component (not the real game): only the members the project calls.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.locale.Language;

/** A piece of styled text with styled children. */
public interface Component extends FormattedText {

    static MutableComponent literal(final String text) {
        return new MutableComponent(text);
    }

    /** The text under {@code key} in the language in use; the key itself where it has none. */
    static MutableComponent translatable(final String key) {
        // Resolved at once into a literal; Minecraft keeps the key until read.
        return new MutableComponent(Language.getInstance().getOrDefault(key));
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** This component's own text, without its children. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    @Override
    default boolean visit(final PartVisitor visitor, final Style parent) {
        final Style style = this.getStyle().applyTo(parent);
        if (!this.text().isEmpty() && !visitor.accept(style, this.text())) {
            return false;
        }
        for (final Component sibling : this.getSiblings()) {
            if (!sibling.visit(visitor, style)) {
                return false;
            }
        }
        return true;
    }
}
