// Stand-in for Minecraft's ContainerLevelAccess: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Where a menu was opened from: a level and a position, or nowhere. */
public interface ContainerLevelAccess {
    /** No level and no position: every evaluation gives its fallback. */
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
        @Override
        public <T> T evaluate(BiFunction<Level, BlockPos, T> function, T fallback) {
            return fallback;
        }
    };

    /** The access for {@code pos} in {@code level}; the position is copied so it cannot move. */
    static ContainerLevelAccess create(Level level, BlockPos pos) {
        BlockPos at = pos.immutable();
        return new ContainerLevelAccess() {
            @Override
            public <T> T evaluate(BiFunction<Level, BlockPos, T> function, T fallback) {
                return level == null ? fallback : function.apply(level, at);
            }
        };
    }

    /** Applies {@code function} to the level and position, or gives {@code fallback} when there are none. */
    <T> T evaluate(BiFunction<Level, BlockPos, T> function, T fallback);
}
