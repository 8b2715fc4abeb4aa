// Stand-in for Minecraft's UuidArgument: a UUID typed in a command.
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads text up to the next space as a UUID; Minecraft reads only leading hex digits and dashes.
 */
public final class UuidArgument implements ArgumentType<UUID> {
    private UuidArgument() {
    }

    public static UuidArgument uuid() {
        return new UuidArgument();
    }

    public static UUID getUuid(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.read();
        }
        try {
            return UUID.fromString(reader.getString().substring(start, reader.getCursor()));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Invalid UUID", reader.getString(), start);
        }
    }
}
