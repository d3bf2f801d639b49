package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.energy.DialCosts;
import com.valsalor.sgcraft.mod.settings.SettingsCatalog;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOre;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOreSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;

/** Changing settings in the server screen, and what may and may not be changed while running. */
final class SettingsCatalogGameTestsNeoForge {

    private SettingsCatalogGameTestsNeoForge() {}

    /**
     * The names here are the test names the framework runs.
     */
    static void register(final Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("settings_catalog_defaults", SettingsCatalogGameTestsNeoForge::defaults);
        tests.put("settings_catalog_changes", SettingsCatalogGameTestsNeoForge::changes);
        tests.put("settings_catalog_refusals", SettingsCatalogGameTestsNeoForge::refusals);
    }

    /** Every setting has its own key, and its default can be set and read back. */
    static void defaults(final GameTestHelper helper, final BlockPos origin) {
        final Set<String> keys = new HashSet<>();
        for (final SettingsCatalog.Setting setting : SettingsCatalog.all()) {
            helper.assertTrue(keys.add(setting.key()), "Two settings have the key " + setting.key());
        }

        // Everything after this runs inside restoring, so the defaults written here don't outlast
        // the test.
        restoring(helper, server -> {
            // Storing any setting's default must pass every limit and read back as the default.
            for (final SettingsCatalog.Setting setting : SettingsCatalog.all()) {
                final SettingsCatalog.Result result = SettingsCatalog.set(server, setting.key(), setting.defaultValue());
                helper.assertTrue(result.refusal().isEmpty(), setting.key() + " can't be set to its default "
                        + setting.defaultValue() + ": " + result.refusal().map(Component::getString).orElse(""));
                // Read back from the file, not the live settings, so this checks what a restart
                // would see.
                helper.assertTrue(setting.valueIn(SGConfig.load()).equals(setting.defaultValue()),
                        "The file doesn't read back " + setting.key() + " as its default");
            }
        });
        helper.succeed();
    }

    /** Settings that take effect at once, and one that waits for a restart. */
    static void changes(final GameTestHelper helper, final BlockPos origin) {
        restoring(helper, server -> {
            final boolean jump = server.config().wormholesJump();
            set(helper, server, "gates.wormholes_jump", String.valueOf(!jump));
            helper.assertTrue(server.config().wormholesJump() == !jump, "Wormholes jumping didn't change at once");
            helper.assertTrue(SGConfig.load().wormholesJump() == !jump, "Wormholes jumping wasn't written");

            // Dial costs change at once.
            set(helper, server, "energy.dial_costs.per_chevron.energy", "150");
            helper.assertTrue(server.config().dialCosts().get(DialCosts.Kind.CHEVRON).energy() == 150.0,
                    "The cost per chevron didn't change at once");
            helper.assertTrue(SGConfig.load().dialCosts().equals(server.config().dialCosts()),
                    "The file's dial costs aren't the server's");

            // A cost set back to its default reads back as the defaults.
            set(helper, server, "energy.dial_costs.per_chevron.energy", "100");
            // A cost put back to 100 must compare equal to the defaults as a whole, so setting it
            // back leaves no difference behind.
            helper.assertTrue(SGConfig.load().dialCosts().equals(DialCosts.DEFAULTS),
                    "Dial costs set back to their defaults don't read back as the defaults");

            // A setting that waits for a restart is written but not used yet.
            final int radius = server.config().remoteView().horizontalRadius();
            set(helper, server, "remote_view.horizontal_radius", "40");
            // The live value must stay at what it was before, because remote view's radius is only
            // used after a restart.
            helper.assertTrue(server.config().remoteView().horizontalRadius() == radius,
                    "A setting that waits for a restart changed at once");
            helper.assertTrue(SGConfig.load().remoteView().horizontalRadius() == 40,
                    "A setting that waits for a restart wasn't written");

            // Naquadah ore's settings change at once.
            set(helper, server, "worldgen.naquadah_ore.max_isolated_nodes", "5");
            helper.assertTrue(NaquadahOreSettings.Count.MAX_ISOLATED_NODES.get(NaquadahOre.settings()) == 5,
                    "Naquadah ore doesn't generate with its change at once");

            // And the tainted ZPM's explosion.
            set(helper, server, "zpm.tainted_explosion", "12.5");
            helper.assertTrue(server.config().options().zpm().taintedExplosion() == 12.5f,
                    "A tainted ZPM's explosion didn't change");
        });
        helper.succeed();
    }

    /** A bad value is refused and leaves the settings unchanged. */
    static void refusals(final GameTestHelper helper, final BlockPos origin) {
        restoring(helper, server -> {
            // Taken before any refusal, so a refused change that leaked into the settings shows up
            // as a difference below.
            final SGConfig before = server.config();

            refused(helper, server, "gates.no_such_setting", "true");
            refused(helper, server, "gates.wormholes_jump", "maybe");

            // The range is a whole number, and 9 is too far.
            refused(helper, server, "gates.chunk_loading_range", "1.5");
            refused(helper, server, "gates.chunk_loading_range", "9");

            // A chance is a percentage.
            refused(helper, server, "zpm.chest_chance", "101");

            // A rate must be above zero.
            refused(helper, server, "energy.bridge_rates.fe_in_per_ge", "0");

            // A negative amount is refused.
            refused(helper, server, "energy.per_naquadah", "-1");

            // A number JSON can't hold.
            refused(helper, server, "malp.tablet_drain", "NaN");

            helper.assertTrue(server.config().equals(before), "A refused change changed the settings");
        });
        helper.succeed();
    }

    /** Sets a value given as text and checks that it was taken and written. */
    private static void set(final GameTestHelper helper, final SGServer server, final String key, final String value) {
        final SettingsCatalog.Result result = SettingsCatalog.set(server, key, value);
        helper.assertTrue(result.refusal().isEmpty(), "Setting " + key + " to " + value + " was refused: "
                + result.refusal().map(Component::getString).orElse(""));
        helper.assertTrue(result.saved(), "Setting " + key + " wasn't written");
        // The file is parsed again after each change, so a write the codec can no longer read
        // fails at the setting that caused it.
        helper.assertTrue(readable(), "The settings file can't be read after setting " + key);
    }

    private static void refused(final GameTestHelper helper, final SGServer server, final String key, final String value) {
        helper.assertTrue(SettingsCatalog.set(server, key, value).refusal().isPresent(),
                "Setting " + key + " to " + value + " wasn't refused");
    }

    /** Whether the settings file still parses as settings. */
    private static boolean readable() {
        try {
            final Path file = Platform.get().configDir().resolve("sgcraft-server.json");
            // A missing file, or one whose top level isn't an object, is read as an empty object,
            // which must still parse as settings.
            final JsonObject json = Files.exists(file)
                    && JsonParser.parseString(Files.readString(file)) instanceof JsonObject read
                    ? read : new JsonObject();
            return SGConfig.CODEC.parse(JsonOps.INSTANCE, json).error().isEmpty();
        } catch (final IOException e) {
            return false;
        }
    }

    /** Puts the live settings and the file back, whatever the test changed. */
    private static void restoring(final GameTestHelper helper, final Consumer<SGServer> test) {
        // The live settings, the ore settings and the file text are all taken before the test
        // runs, so each can be put back.
        final SGServer server = SGServer.require();
        final SGConfig config = server.config();
        final NaquadahOreSettings ore = NaquadahOre.settings();
        final Path file = Platform.get().configDir().resolve("sgcraft-server.json");
        final Optional<String> text;
        try {
            // With no file to begin with, text stays empty and the file the test wrote is deleted
            // afterwards.
            text = Files.exists(file) ? Optional.of(Files.readString(file)) : Optional.empty();
        } catch (final IOException e) {
            throw new IllegalStateException("Couldn't read " + file, e);
        }
        try {
            test.accept(server);
        } finally {
            server.stargates().useConfig(config);
            NaquadahOre.use(ore);
            try {
                if (text.isPresent()) {
                    Files.writeString(file, text.get());
                } else {
                    Files.deleteIfExists(file);
                }
            } catch (final IOException e) {
                // Fails the test rather than throwing, so the failure from the test itself is not
                // lost.
                helper.assertTrue(false, "Couldn't put " + file + " back: " + e.getMessage());
            }
        }
    }
}
