package org.renvebex.strata.spi;

import java.util.Objects;

import org.renvebex.strata.api.event.cause.Device;

/**
 * What device and pointer an event came from, passed beside the event through the dispatch methods of `InputSink`.
 *
 * @param device        The device that produced the event.
 * @param pointerId     The pointer id within its device, never negative.
 * @param pressure      The reported pressure from 0 to 1.
 */
public record InputContext(Device device, int pointerId, float pressure) {

    /**
     * The mouse's context: pointer zero at full pressure.
     */
    public static final InputContext MOUSE = new InputContext(Device.MOUSE, 0, 1f);

    /**
     * The keyboard's context: pointer zero at full pressure.
     */
    public static final InputContext KEYBOARD = new InputContext(Device.KEYBOARD, 0, 1f);

    /**
     * The device must not be null and the pointer id must not be negative; pressure is checked
     * below.
     */
    public InputContext {
        Objects.requireNonNull(device, "device");
        if (pointerId < 0) {
            throw new IllegalArgumentException("A pointer id must not be negative: " + pointerId);
        }
        // Written as a negated range check so that NaN is rejected too.
        if (!(pressure >= 0f && pressure <= 1f)) {
            throw new IllegalArgumentException("Pressure must be from 0 to 1: " + pressure);
        }
    }

    /**
     * A finger's context, at full pressure.
     *
     * @param id The finger's pointer id.
     * @return The context.
     */
    public static InputContext touch(final int id) {
        // A negative id is rejected by the compact constructor.
        return new InputContext(Device.TOUCH, id, 1f);
    }

    /**
     * A pen's context.
     *
     * @param pressure The pen's pressure.
     * @return The context.
     */
    public static InputContext pen(final float pressure) {
        // A pen always uses pointer zero, so only one pen is told apart per device.
        return new InputContext(Device.PEN, 0, pressure);
    }

}
