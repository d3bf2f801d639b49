// Stand-in for NeoForge's PermissionType (not the real loader): only the members the project calls.
package net.neoforged.neoforge.server.permission.nodes;

/** The kind of value a permission node answers with. */
public record PermissionType<T>(Class<T> typeToken, String typeName) {
}
