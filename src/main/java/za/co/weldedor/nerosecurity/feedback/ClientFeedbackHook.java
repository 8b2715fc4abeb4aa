/*
 * Forwards decoded device feedback to one replaceable client-side listener. The listener sits in a
 * volatile static field, so a listener set on one thread is seen by the thread delivering packets.
 * With no listener set, feedback is simply dropped.
 */
package za.co.weldedor.nerosecurity.feedback;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public final class ClientFeedbackHook {
    @FunctionalInterface
    public interface Listener {
        void onFeedback(BlockPos pos, boolean denied);
    }

    private static volatile @Nullable Listener listener;

    private ClientFeedbackHook() {
    }

    public static void setListener(@Nullable Listener next) {
        listener = next;
    }

    public static void accept(DeviceFeedback feedback) {
        // Reading the field once means a concurrent setListener(null) between the check and the
        // call cannot cause a null dereference.
        Listener current = listener;
        if (current == null || feedback == null) {
            return;
        }
        try {
            current.onFeedback(feedback.pos(), feedback.denied());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
