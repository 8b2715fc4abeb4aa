// Stand-in for NeroLandCore's MapLabel: the text shown by a map marker.
package za.co.weldedor.nerolandcore.map;

/** Either literal text or a translation key. */
public record MapLabel(String text, boolean translatable) {

    public static MapLabel literal(String text) {
        return new MapLabel(text, false);
    }

    public static MapLabel translatable(String key) {
        return new MapLabel(key, true);
    }
}
