// Stand-in for Minecraft's EntityDataAccessor (not the real game): only the members the project calls.
package net.minecraft.network.syncher;

/** One value an entity keeps in step with its clients: its number among its class's values and its kind. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
