// Stand-in for Minecraft's BlockPlaceContext: only the members the mod's blocks and BlockItem call.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/**
 * A placement made by using a block item: the block goes into the clicked block when that one
 * can be replaced, otherwise into the block next to the clicked face.
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;
    private final boolean replacingClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                context.getClickedPos(), context.getClickedFace());
        this.replacingClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
        this.placePos = replacingClicked
                ? context.getClickedPos()
                : context.getClickedPos().relative(context.getClickedFace(), 1);
    }

    /** Where the block will go. */
    @Override
    public BlockPos getClickedPos() {
        return placePos;
    }

    /** Whether the block at the placing position can be replaced by the new one. */
    public boolean canPlace() {
        return replacingClicked || getLevel().getBlockState(placePos).canBeReplaced();
    }
}
