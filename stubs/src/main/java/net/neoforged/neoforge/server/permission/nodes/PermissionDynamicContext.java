// Stand-in for NeoForge's PermissionDynamicContext (not the real loader): only the members the project calls.
package net.neoforged.neoforge.server.permission.nodes;

/** A value a permission check is made in the context of. */
public record PermissionDynamicContext<T>(String name, T value) {
}
