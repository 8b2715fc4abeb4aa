package za.co.weldedor.nerosecurity.installation;

import net.minecraft.network.chat.Component;

/**
 * The outcome of an installation operation: whether it succeeded, and the {@link Component} to show
 * the actor.
 */
public record ServiceResult(boolean ok, Component message) {
    /**
     * Both results carry a message. Only ok tells success from failure.
     */
    public static ServiceResult success(Component message) {
        return new ServiceResult(true, message);
    }

    public static ServiceResult failure(Component message) {
        return new ServiceResult(false, message);
    }
}
