/*
 * Decides whether an actor may pass through an emitter's field. It asks the access resolver for a
 * PASS_FIELD check at the minimum level set in the field's access settings.
 */
package za.co.weldedor.nerosecurity.field;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;

public final class FieldVerdict {

    private FieldVerdict() {
    }

    public static boolean decide(AccessResolver resolver, @Nullable MinecraftServer server,
            @Nullable Installation installation, DevicePos emitter, UUID actor,
            FieldSettings settings, boolean fieldsEnabled) {
        // With fields turned off, everyone passes.
        if (!fieldsEnabled) {
            return true;
        }
        // Missing inputs deny rather than allow.
        if (resolver == null || installation == null || actor == null || settings == null) {
            return false;
        }
        try {
            // Owners pass without source filtering or position checks.
            boolean owner = installation.isOwner(actor);
            Set<Identifier> filter = owner ? null : settings.access().grantingSources();
            DevicePos at = owner ? null : emitter;
            // The resolver result's allowed() is the verdict.
            return resolver.resolve(
                            new AccessQuery(server, actor, installation, AccessAction.PASS_FIELD, at),
                            settings.access().minLevel(),
                            filter)
                    .allowed();
        } catch (RuntimeException ignored) {
            // A resolver failure counts as a denial, so an exception never lets an actor through.
            return false;
        }
    }
}
