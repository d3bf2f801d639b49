// Stand-in for Minecraft's ResourceKey (not the real game): only the members the project calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Objects;

import net.minecraft.core.Registry;

/** The name of a value in a registry: the registry's own name and the value's; compared by both. */
public final class ResourceKey<T> {

    private static final Identifier ROOT = Identifier.fromNamespaceAndPath("minecraft", "root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(final Identifier registryName, final Identifier identifier) {
        this.registryName = Objects.requireNonNull(registryName, "registryName");
        this.identifier = Objects.requireNonNull(identifier, "identifier");
    }

    /**
     * Each call builds a new key, unlike the game, which interns keys so that equal ones are one
     * shared object; here only equals, not ==, matches two keys for the same value.
     */
    public static <T> ResourceKey<T> create(final ResourceKey<? extends Registry<T>> registry, final Identifier identifier) {
        return new ResourceKey<>(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(final Identifier identifier) {
        return new ResourceKey<>(ROOT, identifier);
    }

    /** Keys of the registry written as their identifier. */
    public static <T> Codec<ResourceKey<T>> codec(final ResourceKey<? extends Registry<T>> registry) {
        return Codec.STRING.comapFlatMap(text -> {
            final Identifier id = Identifier.tryParse(text);
            return id == null ? DataResult.error(() -> "Not an identifier: " + text) : DataResult.success(create(registry, id));
        }, key -> key.identifier.toString());
    }

    public Identifier identifier() {
        return this.identifier;
    }

    public Identifier registry() {
        return this.registryName;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ResourceKey<?> key && this.registryName.equals(key.registryName)
                && this.identifier.equals(key.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.registryName, this.identifier);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.registryName + " / " + this.identifier + "]";
    }
}
