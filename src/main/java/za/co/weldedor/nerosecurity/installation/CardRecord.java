package za.co.weldedor.nerosecurity.installation;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * The stored state of one issued card serial.
 *
 * @param boundOwner the player the card is bound to, or null when not yet bound.
 */
public record CardRecord(AccessLevel level, boolean encrypted, @Nullable UUID boundOwner, long issuedAt) {
    @Nullable
    public UUID boundOwner() { return boundOwner; }
}
