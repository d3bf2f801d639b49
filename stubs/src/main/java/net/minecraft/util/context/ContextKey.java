// Stand-in for Minecraft's ContextKey (not the real game): only the members the project calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** The name of a value a context carries, such as where a loot table is rolled. */
public record ContextKey<T>(Identifier name) {
}
