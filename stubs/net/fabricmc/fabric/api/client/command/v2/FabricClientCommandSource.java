// Stand-in for Fabric API's FabricClientCommandSource: the source of a command run on the client.
package net.fabricmc.fabric.api.client.command.v2;

/**
 * Who runs a client command. The mod's client commands are generic over their source and read
 * nothing from it (their feedback goes to {@code Minecraft.getInstance().player}), so this has no
 * members; the host runs client commands with {@code new FabricClientCommandSource() {}}.
 */
public interface FabricClientCommandSource {
}
