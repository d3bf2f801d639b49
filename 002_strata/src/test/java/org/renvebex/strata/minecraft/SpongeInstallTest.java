/*
 * Starts the NeoForge mod with the Sponge API listed as a loaded mod. It then checks that a
 * button's command runs with the command object on Sponge's current cause. It also checks that a
 * screen's every() task is driven by Sponge's client scheduler rather than by game ticks.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.neoforge.StrataNeoForge;
import org.spongepowered.api.Client;
import org.spongepowered.api.Sponge;

/** On Sponge, the toolkit's causes and scheduled tasks go through Sponge's cause stack and scheduler. */
class SpongeInstallTest {

    @Test
    void causesAndTasksGoThroughSponge() {
        // Sponge's client and the strata plugin are registered before the mod is constructed, so
        // both exist when it starts.
        Sponge.setClient(new Client());
        Sponge.pluginManager().register(() -> "strata");
        // Loaded as the loader does, before the test harness starts its plain install.
        Minecraft.create(new File("target/run"));
        // Listing spongeapi among the loaded mods is what leads the mod to route causes and tasks
        // through Sponge, as the assertions expect.
        ModList.get().setLoaded(List.of("strata", "spongeapi"));
        new StrataNeoForge();

        final List<Object> causes = new ArrayList<>();
        final Command.Action command = Command.of("Sponge",
                () -> causes.addAll(Sponge.client().causeStackManager().currentCause().all()));
        final Button[] button = new Button[1];
        final ScreenHandle handle = Game.open(ui -> button[0] = ui.button().setCommand(command));
        Game.click(button[0]);
        assertTrue(causes.contains(command), "the command runs on Sponge's cause stack: " + causes);

        final AtomicInteger runs = new AtomicInteger();
        handle.every(100, runs::incrementAndGet);
        // Four scheduler ticks and two runs of the 100 ms task mean each tick stands for 50 ms.
        for (int tick = 0; tick < 4; tick++) {
            Sponge.client().scheduler().tick();
        }
        assertEquals(2, runs.get(), "Sponge's scheduler runs the task every 100 ms");
    }
}
