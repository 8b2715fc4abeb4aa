// Stand-in for Forge's Capability: a key naming one kind of thing a provider may offer (energy, items...).
package net.minecraftforge.common.capabilities;

/** Capabilities are told apart by identity; the name only labels them. */
public final class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
