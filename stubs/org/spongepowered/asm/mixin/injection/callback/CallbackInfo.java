// Stand-in for Mixin's CallbackInfo: handed to an injected callback; records whether it cancelled the target.
package org.spongepowered.asm.mixin.injection.callback;

/** What an injected callback may do to its target method. */
public class CallbackInfo {
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
