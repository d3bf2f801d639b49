// Stand-in for Minecraft's Permission (not the real game): only the members the project calls.
package net.minecraft.server.permissions;

/** Something a permission set may allow; here, a command level. */
public record Permission(int level) {
}
