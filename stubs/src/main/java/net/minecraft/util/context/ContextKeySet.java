// Stand-in for Minecraft's ContextKeySet (not the real game): only the members the project calls.
package net.minecraft.util.context;

import java.util.Set;

/** The values a kind of context must carry. */
public record ContextKeySet(Set<ContextKey<?>> required) {
}
