// Stand-in for Nerospace's StationInfo: one space station and its current owner.
package za.co.weldedor.nerospace.api;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record StationInfo(int id, @Nullable UUID owner) {
}
