package za.co.weldedor.nerosecurity.sensor;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * Resolves whether the entity spotted by a security sensor is an intruder.
 *
 * <p>A player, or a mob with a known owner, resolves through the access resolver on
 * {@link AccessAction#SENSOR_PASS}: a credited subject passes, anyone else is an intruder.
 * Other entities are classified by the sensor's {@link SensorEntityMode}. Without an
 * installation, or for an unclassifiable entity, the result is always ignore.
 *
 * <p>Pure helper. Carries no state; every method is a function of its arguments.
 */
public final class SensorPermission {

    /** The triage outcome of one spotted subject. */
    public enum Classification {
        /** Not a read on an intruder — ignored. */
        IGNORE,
        /** The resolver credited the subject — no alert. */
        PERMITTED,
        /** Not permitted — an intruder. */
        INTRUDER
    }

    /** The coarse identity of a sensed living entity. */
    public enum Kind {
        /** Non-living, spectating, or otherwise unclassifiable — ignored. */
        IGNORED,
        /** A {@link Player}. */
        PLAYER,
        /** A tamed {@link OwnableEntity} with a known owner. */
        OWNED,
        /** A hostile {@link Enemy} mob. */
        HOSTILE,
        /** Anything else living — a passive, neutral, or unowned creature. */
        PASSIVE
    }

    /**
     * A sensed entity reduced to the facts the classifier needs: its {@link Kind} and, for
     * those kinds that carry identity, its subject UUID. Only {@link Kind#PLAYER} and
     * {@link Kind#OWNED} carry a subject; {@link #IGNORED}/{@link #HOSTILE}/
     * {@link #PASSIVE} always hold {@code null}.
     *
     * @param kind the entity's coarse identity
     * @param subject player UUID for {@link Kind#PLAYER}, owner UUID for {@link Kind#OWNED}, else {@code null}
     */
    public record Sensed(Kind kind, @Nullable UUID subject) {

        /** Not a read on an intruder — ignored. */
        public static final Sensed IGNORED = new Sensed(Kind.IGNORED, null);

        /** A hostile mob, carrying no identity. */
        public static final Sensed HOSTILE = new Sensed(Kind.HOSTILE, null);

        /** A passive/neutral, unowned entity, carrying no identity. */
        public static final Sensed PASSIVE = new Sensed(Kind.PASSIVE, null);

        public Sensed {
            // Invariant: only PLAYER and OWNED ever hold a subject, and they always do. The rest
            // of the class relies on subject() != null meaning exactly those two kinds.
            if (kind == null) kind = Kind.IGNORED;
            // A subject is required for the identity-carrying kinds and forbidden
            // for the rest; coerce malformed combinations to IGNORED rather than
            // throwing.
            if ((kind == Kind.PLAYER || kind == Kind.OWNED) && subject == null) kind = Kind.IGNORED;
            if (kind != Kind.PLAYER && kind != Kind.OWNED) subject = null;
        }

        /** A player subject. */
        public static Sensed player(UUID id) {
            // A null id yields an IGNORED record here rather than an exception.
            return new Sensed(Kind.PLAYER, id);
        }

        /** A player-owned entity subject; classified by its owner. */
        public static Sensed ownedBy(UUID owner) {
            return new Sensed(Kind.OWNED, owner);
        }

        /** The player or owner UUID, or {@code null} when the kind carries no identity. */
        @Override
        public @Nullable UUID subject() {
            return subject;
        }
    }

    private SensorPermission() {
    }

    /**
     * Reduce a live entity to its {@link Sensed} record. A missing, non-living, dead or
     * spectating entity is {@link Sensed#IGNORED}; a {@link Player} reduces to its UUID; an
     * owned mob to {@link Sensed#ownedBy(UUID) OWNED} (its owner is the subject); the rest
     * split on {@link Enemy} into {@link Sensed#HOSTILE}/{@link Sensed#PASSIVE}.
     *
     * @param entity the sensed entity, or {@code null}
     * @return the reduced {@link Sensed}; never {@code null}
     */
    public static Sensed describe(@Nullable Entity entity) {
        // A dead or spectating entity never triggers a sensor. The null check must come first
        // because the other tests dereference the entity.
        if (entity == null || entity.isSpectator() || !entity.isAlive() || !(entity instanceof LivingEntity)) {
            return Sensed.IGNORED;
        }
        // Player is tested before OwnableEntity and Enemy, so a player is always resolved by its
        // own UUID.
        if (entity instanceof Player player) {
            return Sensed.player(player.getUUID());
        }
        if (entity instanceof OwnableEntity ownable) {
            // A tamed mob carries its owner as the subject so the classifier resolves
            // the owner, not the mob.
            var ownerId = ownerUuid(ownable);
            // An ownable mob with no owner reference falls through. It is then treated like any
            // unowned mob: hostile or passive by Enemy.
            if (ownerId != null) return Sensed.ownedBy(ownerId);
        }
        return entity instanceof Enemy ? Sensed.HOSTILE : Sensed.PASSIVE;
    }

    /**
     * The UUID to record as a log entry's actor. Returns the subject only for
     * {@link Kind#PLAYER}; every other kind yields {@code null}.
     *
     * @param sensed the reduced entity, or {@code null}
     * @return the player UUID, or {@code null}
     */
    public static @Nullable UUID loggedActor(@Nullable Sensed sensed) {
        // An owned mob's owner is deliberately not returned. A pet sighting is logged without
        // attributing it to the owner as actor.
        return sensed != null && sensed.kind() == Kind.PLAYER ? sensed.subject() : null;
    }

    /**
     * The owner's UUID for an {@link OwnableEntity}, or {@code null} when the entity has no
     * owner reference.
     */
    static @Nullable UUID ownerUuid(OwnableEntity ownable) {
        EntityReference<LivingEntity> reference = ownable.getOwnerReference();
        // A mob with no owner reference reports no owner, so describe classifies it by Enemy.
        if (reference == null) return null;
        return reference.getUUID();
    }

    /**
     * Classify one spotted entity; see the {@link Sensed} overload.
     *
     * @param resolver the access resolver
     * @param server the current server, or {@code null}
     * @param installation the installation the sensor belongs to, or {@code null} when
     *     unmounted, in which case everything is ignored
     * @param at the sensor's position
     * @param entity the spotted entity, or {@code null}
     * @param settings the sensor's entity mode and minimum level
     * @return the {@link Classification} verdict
     */
    public static Classification classify(
            AccessResolver resolver,
            @Nullable MinecraftServer server,
            @Nullable Installation installation,
            DevicePos at,
            @Nullable Entity entity,
            SensorSettings settings) {
        // The entity is reduced first. The other overload can then be driven from a plain Sensed
        // without a live entity.
        return classify(resolver, server, installation, at, describe(entity), settings);
    }

    /**
     * Classify an already reduced entity. A subject-carrying kind (player or owned mob) is
     * {@link Classification#PERMITTED} if the resolver allows {@link AccessAction#SENSOR_PASS}
     * at the settings' minimum level, otherwise {@link Classification#INTRUDER}. Subject-less
     * kinds follow the entity mode: {@code PLAYERS_ONLY} ignores them,
     * {@code PLAYERS_AND_HOSTILES} flags only hostiles, {@code ALL_LIVING} flags all.
     */
    public static Classification classify(
            AccessResolver resolver,
            @Nullable MinecraftServer server,
            @Nullable Installation installation,
            DevicePos at,
            Sensed sensed,
            SensorSettings settings) {
        // Unmounted sensors and unclassifiable readings never alarm.
        if (installation == null || sensed == null || sensed.kind() == Kind.IGNORED) return Classification.IGNORE;
        // Null settings act as DEFAULT: MEMBER minimum level and PLAYERS_AND_HOSTILES.
        var effective = settings == null ? SensorSettings.DEFAULT : settings;
        // A subject (player or owner) is credited through the resolver; an uncredited one is
        // an intruder.
        if (sensed.subject() != null) {
            // For an OWNED read the query carries the owner's UUID. A credited player's pet passes
            // and an uncredited player's pet is an intruder. The minimum level is passed alongside
            // the query, not inside it.
            var decision = resolver.resolve(
                    new AccessQuery(server, sensed.subject(), installation, AccessAction.SENSOR_PASS, at),
                    effective.minLevel());
            return decision.allowed() ? Classification.PERMITTED : Classification.INTRUDER;
        }
        // Only HOSTILE and PASSIVE reach here, because IGNORED and both subject-carrying kinds
        // have already returned.
        return switch (effective.entityMode()) {
            case PLAYERS_ONLY -> Classification.IGNORE;
            // A PASSIVE read is ignored under this mode.
            case PLAYERS_AND_HOSTILES -> sensed.kind() == Kind.HOSTILE
                    ? Classification.INTRUDER : Classification.IGNORE;
            // Every subject-less living read alarms here, passive animals included.
            case ALL_LIVING -> Classification.INTRUDER;
        };
    }
}
