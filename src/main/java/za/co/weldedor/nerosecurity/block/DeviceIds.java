package za.co.weldedor.nerosecurity.block;

import net.minecraft.resources.Identifier;

/**
 * Block ids of the shipped security devices.
 */
public final class DeviceIds {

	public static final Identifier LASER_GRID_NODE = id("laser_grid_node");
	public static final Identifier SECURITY_CAMERA = id("security_camera");
	public static final Identifier ALARM = id("alarm");
	public static final Identifier SECURITY_MONITOR = id("security_monitor");

	private DeviceIds() {
	}

	/** The device types that act as sensors. */
	public static boolean isSensor(Identifier blockId) {
		// Only the laser grid node and the camera count as sensors; the alarm and the monitor do
		// not. A new sensor id must be added here.
		return LASER_GRID_NODE.equals(blockId) || SECURITY_CAMERA.equals(blockId);
	}

	private static Identifier id(String path) {
		// Every id uses the "nerosecurity" namespace, the same one as the devices tag.
		return Identifier.fromNamespaceAndPath("nerosecurity", path);
	}
}
