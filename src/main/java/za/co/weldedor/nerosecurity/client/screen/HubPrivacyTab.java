/*
 * Builds the Privacy tab's three buttons from HubLayout's panel-local boxes offset by the screen's
 * left and top, and draws two cards: what the hub keeps, filled from a PrivacySnapshot, and the
 * member's actions with three explanation paragraphs. The screen calls request to ask the server
 * for a snapshot, refresh with that snapshot (or null while none has arrived) to set button states
 * and the toggle's label, and extract each frame to draw. Export and the opt toggle send intents
 * through the screen, while erase only opens a confirm panel whose yes opens the screen's erase
 * chat. The optedOut field, written by refresh, decides which opt action the toggle sends.
 */
package za.co.weldedor.nerosecurity.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.client.widget.ConfirmPanel;
import za.co.weldedor.nerosecurity.client.widget.SectionBox;
import za.co.weldedor.nerosecurity.client.widget.SecurityButton;
import za.co.weldedor.nerosecurity.client.widget.SecurityWidget;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetGroup;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.privacy.PrivacyActions;
import za.co.weldedor.nerosecurity.privacy.PrivacyPayloads;

/**
 * The Privacy tab: what the hub keeps and what a member may do about it (export, opt out, erase).
 * The numbers come from one server snapshot.
 */
public final class HubPrivacyTab implements WidgetGroup {
	/**
	 * Shown as the reason export and the opt toggle are disabled when the snapshot reports actions
	 * unavailable.
	 */
	private static final Component UNAVAILABLE = Component.translatable(PrivacyActions.UNAVAILABLE_KEY);
	private static final Component WAITING = Component.translatable("ui.nerosecurity.waiting");

	private final SecurityHubScreen screen;
	private final SecurityButton export;
	private final SecurityButton optToggle;
	private final SecurityButton erase;
	private final List<SecurityButton> widgets;

	/**
	 * Stays false until refresh receives a snapshot, so until then the toggle would send OPT_OUT.
	 */
	private boolean optedOut;

	HubPrivacyTab(final SecurityHubScreen screen) {
		this.screen = screen;
		int left = screen.left();
		int top = screen.top();

		HubLayout.Box b0 = HubLayout.yoursButton(0);
		HubLayout.Box b1 = HubLayout.yoursButton(1);
		HubLayout.Box b2 = HubLayout.yoursButton(2);
		this.export = SecurityButton.of(left + b0.x0(), top + b0.y0(), b0.width(), b0.height(),
				Component.translatable("privacy.nerosecurity.button.export"),
				b -> screen.sendIntent(new PrivacyPayloads.HubPrivacyAction(PrivacyPayloads.PrivacyAction.EXPORT)));
		// The lambda reads optedOut at click time, so once refresh flips it the same button sends
		// OPT_IN without being rebuilt.
		this.optToggle = SecurityButton.of(left + b1.x0(), top + b1.y0(), b1.width(), b1.height(),
				Component.translatable("privacy.nerosecurity.button.optout"),
				b -> screen.sendIntent(new PrivacyPayloads.HubPrivacyAction(this.optedOut
						? PrivacyPayloads.PrivacyAction.OPT_IN : PrivacyPayloads.PrivacyAction.OPT_OUT)));
		// Erase sends nothing itself; the click only goes through confirmErase.
		this.erase = SecurityButton.danger(left + b2.x0(), top + b2.y0(), b2.width(), b2.height(),
				Component.translatable("privacy.nerosecurity.button.erase"), b -> confirmErase());
		this.erase.setIntent(false);
		// Each control states its own consequence.
		this.export.setHelp(Component.translatable("privacy.nerosecurity.explain.export"));
		this.optToggle.setHelp(Component.translatable("privacy.nerosecurity.explain.optout"));
		this.erase.setHelp(Component.translatable("privacy.nerosecurity.explain.erase"));
		// Order matches the yoursButton indices 0, 1, 2 used above.
		this.widgets = List.of(this.export, this.optToggle, this.erase);
	}

	@Override
	public List<? extends SecurityWidget> widgets() {
		return this.widgets;
	}

	/**
	 * Sets each button's visible field; the cards drawn by extract are not affected by this.
	 */
	void setVisible(final boolean visible) {
		for (SecurityButton w : this.widgets) {
			w.visible = visible;
		}
	}

	void request() {
		this.screen.sendIntent(PrivacyPayloads.HubPrivacyRequest.INSTANCE);
	}

	/**
	 * A null snapshot disables export and the toggle with WAITING but leaves optedOut and the
	 * toggle's label as they were. Erase is never enabled or disabled here, in either case.
	 */
	void refresh(final @Nullable PrivacyPayloads.PrivacySnapshot snap) {
		if (snap == null) {
			this.export.disable(WAITING);
			this.optToggle.disable(WAITING);
			return;
		}
		this.optedOut = snap.viewerOptedOut();
		this.optToggle.setMessage(Component.translatable(this.optedOut
				? "privacy.nerosecurity.button.optin" : "privacy.nerosecurity.button.optout"));
		// Disabled buttons carry UNAVAILABLE as their reason when the snapshot reports no actions
		// available.
		this.export.setEnabled(snap.actionsAvailable(), UNAVAILABLE);
		this.optToggle.setEnabled(snap.actionsAvailable(), UNAVAILABLE);
	}

	private void confirmErase() {
		ConfirmPanel.show(this.screen,
				Component.translatable("privacy.nerosecurity.erase.title"),
				Component.translatable("privacy.nerosecurity.erase.body"),
				Component.translatable("privacy.nerosecurity.erase.yes"),
				this.screen::openEraseChat);
	}

	/**
	 * extraSeconds is the time since the snapshot, added to its oldest-entry age; e.g. an oldest
	 * age of 100 plus 30 gives 130 seconds, which Ages shows as 2 minutes ago.
	 */
	void extract(final GuiGraphicsExtractor g, final Font font, final @Nullable PrivacyPayloads.PrivacySnapshot snap,
			final long extraSeconds) {
		final int left = this.screen.left();
		final int top = this.screen.top();

		// What the hub keeps, every number taken from the snapshot.
		HubLayout.Box kept = HubLayout.KEPT;
		SectionBox.draw(g, font, left + kept.x0(), top + kept.y0(), left + kept.x1(), top + kept.y1(),
				Component.translatable("privacy.nerosecurity.section.kept"));
		// Each row advances y by the height its value used plus KEPT_ROW_GAP, so a wrapped value
		// pushes later rows down: two lines return 20, putting the next label 23 pixels lower.
		int y = top + HubLayout.KEPT_FIRST_Y;
		final int labelX = left + HubLayout.KEPT_LABEL_X;
		final int valueX = left + HubLayout.KEPT_VALUE_X;
		final int valueW = HubLayout.KEPT_VALUE_W;
		// Two pixels above the card's bottom edge; every value on the card clips against it.
		final int bottom = top + kept.y1() - 2;
		g.text(font, Component.translatable("privacy.nerosecurity.audit"), labelX, y, WidgetColours.HINT, false);
		// Branch order matters: a null snapshot shows WAITING with no glyph, a disabled audit
		// shows off before any counts are read, and a zero count uses the empty phrase without an
		// age.
		if (snap == null) {
			y += drawValue(g, font, valueX, y, valueW, null, WAITING, WidgetColours.HINT, bottom);
		} else if (!snap.auditEnabled()) {
			y += drawValue(g, font, valueX, y, valueW, Status.OFF,
					Component.translatable("privacy.nerosecurity.audit.off"), WidgetColours.TEXT, bottom);
		} else if (snap.entryCount() == 0) {
			y += drawValue(g, font, valueX, y, valueW, Status.OK,
					Component.translatable("privacy.nerosecurity.audit.empty",
							snap.retentionDays(), snap.maxEntries()), WidgetColours.TEXT, bottom);
		} else {
			y += drawValue(g, font, valueX, y, valueW, Status.OK,
					Component.translatable("privacy.nerosecurity.audit.on",
							snap.retentionDays(), snap.maxEntries(), snap.entryCount(),
							Ages.ago(HubRules.aged(snap.oldestAgeSeconds(), extraSeconds))), WidgetColours.TEXT, bottom);
		}
		y += HubLayout.KEPT_ROW_GAP;
		g.text(font, Component.translatable("privacy.nerosecurity.cameras"), labelX, y, WidgetColours.HINT, false);
		if (snap == null) {
			y += drawValue(g, font, valueX, y, valueW, null, WAITING, WidgetColours.HINT, bottom);
		} else if (!snap.camerasEnabled()) {
			y += drawValue(g, font, valueX, y, valueW, Status.OFF,
					Component.translatable("privacy.nerosecurity.cameras.off"), WidgetColours.TEXT, bottom);
		} else if (snap.cameraLogsMembers()) {
			// Cameras that log members use the WARN colour for the text as well as the glyph.
			y += drawValue(g, font, valueX, y, valueW, Status.WARN,
					Component.translatable("privacy.nerosecurity.cameras.members_logged"), Status.WARN.argb(), bottom);
		} else {
			y += drawValue(g, font, valueX, y, valueW, Status.OK,
					Component.translatable("privacy.nerosecurity.cameras.members_not_logged"), WidgetColours.TEXT, bottom);
		}
		y += HubLayout.KEPT_ROW_GAP;
		g.text(font, Component.translatable("privacy.nerosecurity.readers"), labelX, y, WidgetColours.HINT, false);
		y += drawValue(g, font, valueX, y, valueW, null,
				Component.translatable("privacy.nerosecurity.readers.value"), WidgetColours.TEXT, bottom);
		y += HubLayout.KEPT_ROW_GAP;
		g.text(font, Component.translatable("privacy.nerosecurity.notice"), labelX, y, WidgetColours.HINT, false);
		// The last row's height is not needed, so its return value is dropped.
		drawValue(g, font, valueX, y, valueW, null,
				Component.translatable("privacy.nerosecurity.notice.value"), WidgetColours.TEXT, bottom);

		// What the player can do, with each control's consequence in plain words below it.
		HubLayout.Box yours = HubLayout.YOURS;
		SectionBox.draw(g, font, left + yours.x0(), top + yours.y0(), left + yours.x1(), top + yours.y1(),
				Component.translatable("privacy.nerosecurity.section.yours"));
		int ty = top + HubLayout.YOURS_TEXT_Y;
		final int tx = left + HubLayout.YOURS_TEXT_X;
		final int tw = HubLayout.YOURS_TEXT_W;
		// Paragraphs stop two pixels above the actions card's bottom edge.
		final int limit = top + yours.y1() - 2;
		// Each paragraph starts after the previous one's drawn height plus YOURS_PARAGRAPH_GAP.
		ty += drawClipped(g, font, Component.translatable("privacy.nerosecurity.explain.export"), tx, ty, tw, limit) + HubLayout.YOURS_PARAGRAPH_GAP;
		ty += drawClipped(g, font, Component.translatable("privacy.nerosecurity.explain.optout"), tx, ty, tw, limit) + HubLayout.YOURS_PARAGRAPH_GAP;
		drawClipped(g, font, Component.translatable("privacy.nerosecurity.explain.erase"), tx, ty, tw, limit);
	}

	/**
	 * Draws one value line wrapped to {@code width}, optionally led by a status glyph. Returns the
	 * height it used, so the values below it can follow without overlapping.
	 */
	private int drawValue(final GuiGraphicsExtractor g, final Font font, final int x, final int y,
			final int width, final @Nullable Status mark, final Component text, final int colour,
			final int bottom) {
		int tx = x;
		int tw = width;
		// The glyph is drawn one pixel lower than the text and takes 11 pixels, which come off the
		// text's start and width.
		if (mark != null) {
			StatusDot.drawGlyph(g, x, y + 1, mark);
			tx += 11;
			tw -= 11;
		}
		return drawLines(g, font, text, tx, y, tw, colour, bottom);
	}

	private int drawClipped(final GuiGraphicsExtractor g, final Font font, final Component text, final int x,
			final int y, final int width, final int bottom) {
		return drawLines(g, font, text, x, y, width, WidgetColours.HINT, bottom);
	}

	/** Draws wrapped lines, stopping at {@code bottom}. */
	private int drawLines(final GuiGraphicsExtractor g, final Font font, final Component text, final int x,
			final int y, final int width, final int colour, final int bottom) {
		List<FormattedCharSequence> lines = WidgetText.wrap(font, text, width);
		int drawn = 0;
		for (FormattedCharSequence line : lines) {
			int ly = y + drawn * HubLayout.TEXT_LINE;
			// A line is drawn only if its 9-pixel height stays within bottom; e.g. with bottom
			// 212, a line at 200 fits (209), but the next at 210 would end at 219 and stops the
			// loop.
			if (ly + 9 > bottom) {
				break;
			}
			g.text(font, line, x, ly, colour, false);
			drawn++;
		}
		// Clipped text gets its whole text offered through the screen's explain area.
		if (drawn < lines.size()) {
			// The explain area covers the rows actually drawn, at least one line tall even when
			// none fit.
			this.screen.explain(g, x, y, width, Math.max(1, drawn) * HubLayout.TEXT_LINE, text);
		}
		// Always at least one TEXT_LINE, so even empty or fully clipped text moves the next row
		// down by 10.
		return Math.max(1, drawn) * HubLayout.TEXT_LINE;
	}
}
