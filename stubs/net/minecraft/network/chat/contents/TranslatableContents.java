// Stand-in for Minecraft's TranslatableContents: a translation key plus its format arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;

import net.minecraft.network.chat.ComponentContents;

/** Text looked up by key in the language table; "%s" and "%N$s" in it are filled from the arguments. */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args.clone();
    }

    public String getKey() {
        return key;
    }

    /** The format arguments: components, strings, numbers or booleans. */
    public Object[] getArgs() {
        return args.clone();
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof TranslatableContents contents
                && key.equals(contents.key) && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
