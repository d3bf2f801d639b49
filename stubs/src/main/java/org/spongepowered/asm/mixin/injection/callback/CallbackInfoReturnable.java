// Stand-in for the Mixin library's CallbackInfoReturnable (not the real library): only the members the project calls.
package org.spongepowered.asm.mixin.injection.callback;

/** What a handler gets from a target method that returns a value: at its return, the value. */
public class CallbackInfoReturnable<R> {

    private R returnValue;

    public CallbackInfoReturnable(final R returnValue) {
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return this.returnValue;
    }

    /** Makes the target return {@code returnValue}; for a cancellable handler. */
    public void setReturnValue(final R returnValue) {
        // Only stores; Mixin's also cancels the target.
        this.returnValue = returnValue;
    }
}
