// Stand-in for Forge's BlockEvent: events about one block of a level.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** A block event: the level, the position and the state there. */
public abstract class BlockEvent {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /**
     * A player is about to break a block. Posted by the server's block breaking
     * ({@link ServerPlayerGameMode#BEFORE_BREAK}, hooked in when this class is first used); a
     * listener that sets {@link Result#DENY} prevents the break.
     */
    public static final class BreakEvent extends BlockEvent {
        public static final EventBus<BreakEvent> BUS = EventBus.create(BreakEvent.class);

        static {
            ServerPlayerGameMode.BEFORE_BREAK.add((level, player, pos, state, blockEntity) -> {
                BreakEvent event = new BreakEvent(level, pos, state, player);
                BUS.post(event);
                return event.getResult() != Result.DENY;
            });
        }

        private final Player player;
        private Result result = Result.DEFAULT;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }
}
