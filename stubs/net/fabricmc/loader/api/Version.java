// Stand-in for Fabric Loader's Version: a mod's version as written in its metadata.
package net.fabricmc.loader.api;

public final class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    /** The version as written, for showing to people. */
    public String getFriendlyString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
