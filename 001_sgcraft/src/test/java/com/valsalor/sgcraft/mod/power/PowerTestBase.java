package com.valsalor.sgcraft.mod.power;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/// The set-up the energy devices' tests share: a [PowerTestServer] started before each test on a config folder of
/// its own, and stopped after it.
public abstract class PowerTestBase {

    @TempDir
    protected Path config;
    protected PowerTestServer world;

    /**
     * A new server on a new folder for each test, so no placed device, setting or installed
     * platform outlasts it.
     */
    @BeforeEach
    protected final void startServer() {
        this.world = new PowerTestServer(this.config);
    }

    @AfterEach
    protected final void stopServer() {
        this.world.stop();
    }
}
