package za.co.weldedor.nerosecurity.client.widget;

import java.util.Objects;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Base for every control built on this toolkit.
 *
 * <p>A control is active only while it is enabled and not held. A disabled control carries a
 * reason, a held control carries its own reason, and otherwise the control may carry a help text;
 * whichever applies is shown as the tooltip.
 */
public abstract class SecurityWidget extends AbstractWidget {

    /** The reason used when {@link #disable} is given none. */
    private static final Component FALLBACK_WHY = Component.translatable("ui.nerosecurity.why.unavailable");

    private boolean enabled = true;
    private @Nullable Component why;
    private @Nullable Component help;

    /**
     * `active` is never set directly; sync() derives it from enabled and held.
     */
    private boolean intent = true;
    private boolean held;
    private @Nullable Component heldWhy;

    /** What the tooltip last showed — avoids rebuilding the same tooltip. */
    private @Nullable Component shownTip;

    protected SecurityWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    // ------------------------------------------------------------------ enablement

    /** Enable the control. Clears any reason. */
    public final void enable() {
        this.enabled = true;
        this.why = null;
        sync();
    }

    /**
     * Disable the control, recording {@code why}. Passing {@code null} falls back to a generic
     * "unavailable" reason.
     */
    public final void disable(Component why) {
        this.enabled = false;
        this.why = why == null ? FALLBACK_WHY : why;
        sync();
    }

    /** Set enablement and reason together. */
    public final void setEnabled(boolean enabled, Component whyIfDisabled) {
        if (enabled) {
            enable();
        } else {
            disable(whyIfDisabled);
        }
    }

    /** The enablement alone, ignoring any hold. */
    public final boolean isEnabledByScreen() {
        return this.enabled;
    }

    /**
     * Returns null while enabled, whatever reason is stored.
     */
    public final @Nullable Component why() {
        return this.enabled ? null : this.why;
    }

    /** The tooltip shown while the control is enabled and not held. */
    public final void setHelp(@Nullable Component help) {
        this.help = help;
        sync();
    }

    public final @Nullable Component help() {
        return this.help;
    }

    // ------------------------------------------------------------------ intent and hold

    /**
     * Whether this control may be held — true by default. Turning intent off releases any hold.
     */
    public final void setIntent(boolean intent) {
        this.intent = intent;
        if (!intent && held) {
            setHeld(false, null);
        }
    }

    public final boolean isIntent() {
        return intent;
    }

    /** Hold the control with a reason. No-op on controls without intent. */
    public final void setHeld(boolean held, @Nullable Component why) {
        boolean value = held && intent;
        if (value == this.held && Objects.equals(why, this.heldWhy)) {
            return;
        }
        this.held = value;
        this.heldWhy = why;
        sync();
    }

    public final boolean isHeld() {
        return held;
    }

    /** Called each tick; does nothing by default. */
    public void tick() {
    }

    // ------------------------------------------------------------------ the sync point

    /**
     * Derives {@code active} and the tooltip from the current state:
     * {@code enabled ? (held ? heldWhy : help) : why}. The tooltip is rebuilt only when that text
     * changes.
     */
    protected final void sync() {
        this.active = this.enabled && !this.held;
        Component tip = !this.enabled ? this.why
            : this.held ? this.heldWhy
            : this.help;
        if (!Objects.equals(tip, this.shownTip)) {
            this.shownTip = tip;
            setTooltip(tip == null ? null : Tooltip.create(tip));
        }
    }

    // ------------------------------------------------------------------ render plumbing

    /** Whether the control is active and hovered or focused. */
    protected final boolean hot() {
        return this.active && this.isHoveredOrFocused();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
