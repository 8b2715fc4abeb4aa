/*
 * Builds a field snapshot from a live emitter's readings, the server config's limits and flags,
 * and the viewer's access decision. The short overload answers a plain view with ok set and no
 * message, while the long one lets a handler attach an outcome. An admin viewer is reported at
 * OWNER level, and the separate admin flag stays true.
 */
package za.co.weldedor.nerosecurity.menu.field;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;

/**
 * Builds the field snapshot from a live emitter and the viewer's access decision; admins are shown as
 * owners.
 */
public final class FieldSnapshots {
    private FieldSnapshots() {}

    public static FieldPayloads.FieldSnapshot build(
            ServerLevel level,
            ForceFieldEmitterBlockEntity emitter,
            AccessDecision decision) {
        // Delegates with ok true and a null message, the default for a successful view.
        return build(level, emitter, decision, true, null);
    }

    public static FieldPayloads.FieldSnapshot build(
            ServerLevel level,
            ForceFieldEmitterBlockEntity emitter,
            AccessDecision decision,
            boolean ok,
            @Nullable Component message) {
        // pos is copied with immutable() so the snapshot keeps a fixed position. The cooldown is
        // computed from the level's current game time, so it changes from tick to tick.
        // maxStrength, maxArea and both flags come from config rather than from the emitter.
        return new FieldPayloads.FieldSnapshot(
                emitter.getBlockPos().immutable(),
                emitter.settings(),
                emitter.strength(),
                NeroSecurityConfig.maxFieldStrength(),
                emitter.range(),
                emitter.area(),
                emitter.projectedCount(),
                NeroSecurityConfig.maxFieldArea(),
                emitter.drawPerTick(),
                emitter.energyAmount(),
                emitter.energyCapacity(),
                emitter.fieldState(),
                emitter.loadFraction(),
                emitter.cooldownSeconds(level.getGameTime()),
                decision.admin() ? AccessLevel.OWNER : decision.effective(),
                decision.admin(),
                NeroSecurityConfig.isForceFieldBreachable(),
                NeroSecurityConfig.isForceFieldsEnabled(),
                ok,
                message);
    }
}
