// Stand-in for NeoForge FML's IModBusEvent (not the real loader): only the members the project calls.
package net.neoforged.fml.event;

/** Marks the events a mod's own bus carries; the loader puts an event subscriber's handlers of them on that bus. */
public interface IModBusEvent {
}
