package org.renvebex.strata.api.text;

import java.util.Objects;

import org.renvebex.strata.api.visual.Visual;

/// A visual set into a text, between the characters around it.
///
/// @param visual the visual to inline
public record InlineVisual(Visual visual) implements InlineElement {

    public InlineVisual {
        // The element always carries a visual; there is no empty placeholder.
        Objects.requireNonNull(visual, "visual");
    }
}
