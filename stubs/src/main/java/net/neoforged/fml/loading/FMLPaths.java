// Stand-in for NeoForge's FMLPaths (not the real loader): only the members the project calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders; the game folder is the working directory. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(final String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(System.getProperty("user.dir")).resolve(this.relative).toAbsolutePath().normalize();
    }
}
