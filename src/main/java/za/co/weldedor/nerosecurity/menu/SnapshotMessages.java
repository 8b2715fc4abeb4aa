/*
 * Writes an ok flag, a presence flag and, if a message is given, the component. Callers must call
 * readOk before readMessage so the bytes are consumed in order. The layout matches the end of
 * ProgrammerSnapshot's encoding.
 */
package za.co.weldedor.nerosecurity.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

import org.jetbrains.annotations.Nullable;

/** Shared snapshot wire helpers for an ok flag and an optional message. */
public final class SnapshotMessages {
    private SnapshotMessages() {
    }

    public static void write(RegistryFriendlyByteBuf buf, boolean ok, @Nullable Component message) {
        buf.writeBoolean(ok);
        buf.writeBoolean(message != null);
        if (message != null) {
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, message);
        }
    }

    public static boolean readOk(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean();
    }

    @Nullable public static Component readMessage(RegistryFriendlyByteBuf buf) {
        // Reads the presence flag first; when it is false, null is returned and no further bytes
        // are read.
        return buf.readBoolean() ? ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf) : null;
    }
}
