// Stand-in for NeoForge's Dist (not the real loader): only the members the project calls.
package net.neoforged.api.distmarker;

/** The side a mod class is loaded on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
