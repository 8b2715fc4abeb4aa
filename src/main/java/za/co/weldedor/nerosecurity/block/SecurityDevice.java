package za.co.weldedor.nerosecurity.block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.nerosecurity.feedback.FeedbackPayloads;

/**
 * A security device block that can be linked to an installation.
 */
public interface SecurityDevice {

	/** Tag of every block that is a security device. */
	TagKey<Block> DEVICES = TagKey.create(Registries.BLOCK,
			Identifier.fromNamespaceAndPath("nerosecurity", "devices"));

	/**
	 * The position a device link attaches to, for a device occupying {@code state}
	 * at {@code clicked}. Defaults to the clicked block.
	 */
	default BlockPos devicePos(Level level, BlockPos clicked,
			BlockState state) {
		// Overrides may map the clicked block to another anchor. Link creation and lookup must
		// both use the position this returns.
		return clicked;
	}

	/** Called after the device is linked to an installation. */
	default void onLinked(ServerLevel level, BlockPos pos, UUID installationId) {
	}

	/** Called after the device is unlinked from an installation. */
	default void onUnlinked(ServerLevel level, BlockPos pos, UUID installationId) {
	}

	/** Sends the denied feedback for {@code pos}. */
	static void denyFeedback(ServerPlayer player, BlockPos pos) {
		// Both helpers only forward to FeedbackPayloads. pos names the block the feedback is shown
		// for.
		FeedbackPayloads.denied(player, pos);
	}

	/** Sends the accepted feedback for {@code pos}. */
	static void acceptFeedback(ServerPlayer player, BlockPos pos) {
		FeedbackPayloads.accepted(player, pos);
	}
}
