// Stand-in for Minecraft's ComponentSerialization: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;

import io.netty.handler.codec.DecoderException;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Wire form of components: contents, then colour; translatable arguments are written recursively. */
public final class ComponentSerialization {
    private static final int MAX_STRING_LENGTH = 32767;

    private static final byte LITERAL = 0;
    private static final byte TRANSLATABLE = 1;

    private static final byte ARG_COMPONENT = 0;
    private static final byte ARG_STRING = 1;
    private static final byte ARG_INT = 2;
    private static final byte ARG_LONG = 3;
    private static final byte ARG_BOOLEAN = 4;

    /**
     * The game's TRUSTED_STREAM_CODEC writes the component as an NBT tag through its full codec;
     * this stub writes its own tagged binary layout instead, so its bytes do not match the game's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents translatable) {
            buf.writeByte(TRANSLATABLE);
            buf.writeUtf(translatable.getKey(), MAX_STRING_LENGTH);
            Object[] args = translatable.getArgs();
            buf.writeVarInt(args.length);
            for (Object arg : args) {
                writeArg(buf, arg);
            }
        } else {
            buf.writeByte(LITERAL);
            buf.writeUtf(contents instanceof PlainTextContents plain ? plain.text() : component.getString(),
                    MAX_STRING_LENGTH);
        }
        // Only the colour of the style is carried here, whereas the game's codec keeps the whole
        // style, such as bold, italics and click or hover events.
        Integer color = component instanceof MutableComponent mutable ? mutable.color() : null;
        buf.writeBoolean(color != null);
        if (color != null) {
            buf.writeInt(color);
        }
        List<Component> siblings = component instanceof MutableComponent mutable ? mutable.getSiblings() : List.of();
        buf.writeVarInt(siblings.size());
        siblings.forEach(sibling -> write(buf, sibling));
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        byte kind = buf.readByte();
        MutableComponent component = switch (kind) {
            case LITERAL -> Component.literal(buf.readUtf(MAX_STRING_LENGTH));
            case TRANSLATABLE -> {
                String key = buf.readUtf(MAX_STRING_LENGTH);
                int count = buf.readVarInt();
                if (count < 0 || count > buf.readableBytes()) {
                    throw new DecoderException("Bad component argument count: " + count);
                }
                Object[] args = new Object[count];
                for (int i = 0; i < count; i++) {
                    args[i] = readArg(buf);
                }
                yield Component.translatable(key, args);
            }
            default -> throw new DecoderException("Unknown component kind: " + kind);
        };
        if (buf.readBoolean()) {
            component.withColor(buf.readInt());
        }
        int siblings = buf.readVarInt();
        if (siblings < 0 || siblings > buf.readableBytes()) {
            throw new DecoderException("Bad component sibling count: " + siblings);
        }
        for (int i = 0; i < siblings; i++) {
            component.append(read(buf));
        }
        return component;
    }

    private static void writeArg(RegistryFriendlyByteBuf buf, Object arg) {
        if (arg instanceof Component component) {
            buf.writeByte(ARG_COMPONENT);
            write(buf, component);
        } else if (arg instanceof Integer value) {
            buf.writeByte(ARG_INT);
            buf.writeInt(value);
        } else if (arg instanceof Long value) {
            buf.writeByte(ARG_LONG);
            buf.writeLong(value);
        } else if (arg instanceof Boolean value) {
            buf.writeByte(ARG_BOOLEAN);
            buf.writeBoolean(value);
        } else {
            buf.writeByte(ARG_STRING);
            buf.writeUtf(String.valueOf(arg), MAX_STRING_LENGTH);
        }
    }

    private static Object readArg(RegistryFriendlyByteBuf buf) {
        byte kind = buf.readByte();
        return switch (kind) {
            case ARG_COMPONENT -> read(buf);
            case ARG_STRING -> buf.readUtf(MAX_STRING_LENGTH);
            case ARG_INT -> buf.readInt();
            case ARG_LONG -> buf.readLong();
            case ARG_BOOLEAN -> buf.readBoolean();
            default -> throw new DecoderException("Unknown component argument kind: " + kind);
        };
    }
}
