/*
 * Answers device-status queries by finding the block entity at a registered position in the
 * server's levels and turning its live state into a Status with a short state word. The
 * constructor records every level by dimension id once, and status then branches on the block
 * entity's type, with doors, lasers, cameras, alarms and force fields each choosing their word by
 * their own precedence. A position in an unknown dimension or an unloaded chunk returns UNLOADED
 * before any block entity is read. A missing, removed or unrecognised block entity yields a loaded
 * status with no power and no state.
 */
package za.co.weldedor.nerosecurity.link;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.nerosecurity.block.alarm.AlarmBlock;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlockEntity;
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlockEntity;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlockEntity;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * Reads live device state from the owning level's block entities. A device
 * whose chunk is not loaded reports NO live fields — reading a status never
 * loads chunks as a side effect.
 */
final class DeviceStatusReader implements DeviceStatusSource {
    /** How long (in game ticks) after a laser trip the device still reports tripped. */
    static final long TRIPPED_TICKS = 200L;

    /**
     * This map is filled only in the constructor, so a dimension that is not in it always reads as
     * UNLOADED.
     */
    private final Map<Identifier, ServerLevel> levels = new HashMap<>();

    DeviceStatusReader(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            levels.put(level.dimension().identifier(), level);
        }
    }

    @Override
    public Status status(Installation installation, DevicePos pos, Identifier blockId, long now) {
        ServerLevel level = levels.get(pos.dimension());
        // isLoaded is checked first, so getBlockEntity is only asked about positions in loaded
        // chunks.
        if (level == null || !level.isLoaded(pos.pos())) {
            return Status.UNLOADED;
        }
        BlockEntity be = level.getBlockEntity(pos.pos());
        if (be == null || be.isRemoved()) {
            return Status.of(null, null);
        }

        // Sealed needs both the lockdown feature enabled in config and an active lockdown on the
        // installation. With the feature off, an active lockdown never shows as sealed.
        boolean sealed = NeroSecurityConfig.isLockdownEnabled() && installation.lockdown().active();

        if (be instanceof SecurityDoorBlockEntity door) {
            boolean powered = door.hasPowerToOpen();
            // A door counts as open while it is opening or still has open ticks left, so an
            // unpowered door that is open during a lockdown still reads open.
            return Status.of(powered,
                    doorState(sealed, door.opening() || door.openTicks() > 0, powered));
        }
        if (be instanceof SecureChestBlockEntity chest) {
            // Open/locked from live lid state — never contents.
            return Status.of(null, chest.isOpenForRender() ? "open" : "locked");
        }
        if (be instanceof LaserGridNodeBlockEntity laser) {
            boolean powered = laser.energyAmount() > 0L;
            String state;
            // Pairing is checked before arming and power, so an unpaired laser reads unpaired even
            // when armed and powered, and an armed laser reads armed whatever its energy.
            if (!laser.paired()) {
                state = "unpaired";
            } else if (laser.armed()) {
                state = "armed";
            } else if (!powered) {
                state = "unpowered";
            } else {
                state = "disarmed";
            }
            long trippedAt = laser.lastTripGameTime();
            // Long.MIN_VALUE means the laser has never tripped.
            boolean tripped = trippedAt != Long.MIN_VALUE
                    && level.getGameTime() - trippedAt <= TRIPPED_TICKS;
            // Only lasers can report tripped, because every other branch goes through Status.of,
            // which sets it to false.
            return new Status(true, powered, state, tripped, 0L);
        }
        if (be instanceof SecurityCameraBlockEntity camera) {
            boolean powered = camera.energyAmount() > 0L;
            return Status.of(powered,
                    camera.armed() ? "armed" : (powered ? "disarmed" : "unpowered"));
        }
        if (be instanceof AlarmBlockEntity alarm) {
            BlockState state = alarm.getBlockState();
            // hasProperty guards against a block state that lacks ACTIVE before getValue reads it.
            boolean active = state.hasProperty(AlarmBlock.ACTIVE) && state.getValue(AlarmBlock.ACTIVE);
            if (active) {
                return Status.of(null, "active");
            }
            if (alarm.armed(installation, now)) {
                return Status.of(null, "armed");
            }
            // Neither active nor armed: report the later of the alarm's and the
            // installation's silence deadlines.
            long until = Math.max(alarm.silencedUntil(), installation.alarmSilencedUntil());
            return new Status(true, null, "silenced", false, until);
        }
        if (be instanceof ForceFieldEmitterBlockEntity emitter) {
            boolean powered = emitter.energyAmount() > 0L;
            final String state = switch (emitter.fieldState()) {
                case PROJECTING -> "projecting";
                case OVERLOADED -> "cooldown";
                case BROWNOUT -> "collapsed";
                // Any field state other than the three named above falls back to off or unpowered,
                // depending on stored energy.
                default -> (powered ? "off" : "unpowered");
            };
            return Status.of(powered, state);
        }
        return Status.of(null, null);
    }

    /** Open wins, then sealed (active lockdown), then unpowered, else closed. */
    private static String doorState(boolean sealed, boolean open, boolean powered) {
        if (open) {
            return "open";
        }
        if (sealed) {
            return "sealed";
        }
        if (!powered) {
            return "unpowered";
        }
        return "closed";
    }
}
