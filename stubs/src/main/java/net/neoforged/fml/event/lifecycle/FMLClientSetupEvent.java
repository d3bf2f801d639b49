// Stand-in for NeoForge FML's FMLClientSetupEvent (not the real loader): only the members the project calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once, when the client sets up. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
