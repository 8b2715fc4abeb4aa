// Stand-in for NeroLandCore's MapAreaStyle: the colours a map area is drawn with.
package za.co.weldedor.nerolandcore.map;

/** Fill and outline colours, each as 0xAARRGGBB. */
public record MapAreaStyle(int fillArgb, int outlineArgb) {

    public static MapAreaStyle of(int fillArgb, int outlineArgb) {
        return new MapAreaStyle(fillArgb, outlineArgb);
    }
}
