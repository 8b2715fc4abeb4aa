package za.co.weldedor.nerosecurity.client.widget;

import java.util.List;

/**
 * A set of controls that belong together (a tab strip, a segmented choice, a ladder). The screen
 * registers the group's widgets as its own children; the group only answers which they are.
 */
public interface WidgetGroup {

    /** The group's widgets, in tab order. */
    List<? extends SecurityWidget> widgets();
}
