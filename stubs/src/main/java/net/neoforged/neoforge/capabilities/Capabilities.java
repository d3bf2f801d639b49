// Stand-in for NeoForge's Capabilities (not the real loader): only the members the project calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/** The capabilities NeoForge defines. */
public final class Capabilities {

    private Capabilities() {
    }

    /** FE energy. */
    public static final class Energy {
        public static final BlockCapability<EnergyHandler, Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "energy_handler"), EnergyHandler.class);

        public static final ItemCapability<EnergyHandler, ItemAccess> ITEM =
                ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "energy_handler"), EnergyHandler.class, ItemAccess.class);

        private Energy() {
        }
    }
}
