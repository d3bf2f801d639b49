// Stand-in for Minecraft's Resource (not the real game): only the members the project calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.server.packs.repository.KnownPack;

/** One file found in one pack. */
public final class Resource {
    private final String sourcePackId;
    private final Optional<KnownPack> knownPackInfo;
    private final Opener opener;

    /**
     * Here both are given directly; the real Resource reads them from its PackResources.
     */
    public Resource(final String sourcePackId, final Optional<KnownPack> knownPackInfo, final Opener opener) {
        this.sourcePackId = sourcePackId;
        this.knownPackInfo = knownPackInfo;
        this.opener = opener;
    }

    public String sourcePackId() {
        return this.sourcePackId;
    }

    /** Present for a pack the game knows (a mod's or the game's own), empty for the player's packs. */
    public Optional<KnownPack> knownPackInfo() {
        return this.knownPackInfo;
    }

    public InputStream open() throws IOException {
        return this.opener.open();
    }

    public String readAllAsString() throws IOException {
        try (InputStream in = this.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public String toString() {
        return "Resource[" + this.sourcePackId + "]";
    }

    /** Opens the file's bytes. */
    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }
}
