package org.spongepowered.asm.mixin;

/** Test-only: an error in the mixin package, as a failed mixin raises it. */
public class TestMixinError extends Error {
    public TestMixinError(String message) {
        super(message);
    }
}
