package za.co.weldedor.nerosecurity.client.screen.monitor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.audit.AnonymousEvent;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.screen.SecurityScreen;
import za.co.weldedor.nerosecurity.client.widget.ScrollRegion;
import za.co.weldedor.nerosecurity.client.widget.SectionBox;
import za.co.weldedor.nerosecurity.client.widget.SecurityButton;
import za.co.weldedor.nerosecurity.client.widget.SentenceList;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorMenu;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorPayloads;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorSnapshot;

/**
 * The monitor terminal - the installation's dashboard. See {@link
 * za.co.weldedor.nerosecurity.menu.monitor.MonitorMenu}.
 *
 * <p>Two bordered regions: on the left what every sensor reports, on the right the
 * recent events. {@code onSnapshot} gives feedback when the server answers, and
 * the Refresh button asks for a new snapshot.</p>
 *
 * <p>Both columns scroll under the mouse; sensor rows are fitted to one line and
 * show their full text in a hover.</p>
 */
public class MonitorScreen extends SecurityScreen<MonitorMenu> {

	private static final int W = 276;
	private static final int H = 210;
	private static final int STATUS_Y = 30;

	/** The two regions' shared frame; the Refresh button sits below them on the right. */
	private static final int BOX_Y0 = 44;
	private static final int BOX_Y1 = 172;
	private static final int LEFT_X0 = 8;
	private static final int LEFT_X1 = 122;
	private static final int RIGHT_X0 = 130;
	private static final int RIGHT_X1 = 268;
	private static final int INNER_PAD = 4;

	/** The sensor list's fixed line height. */
	private static final int LINE = 11;

	private static final int BUTTON_W = 64;
	private static final int BUTTON_H = 16;
	private static final int BUTTON_Y = 176;

	/** Rebuilds the lines every 20 ticks so relative times stay current. */
	private static final int REAGE_TICKS = 20;

	/** The left column - sensors. */
	private SensorList sensors;
	/** The right column - recent events. */
	private SentenceList events;
	private SecurityButton refreshButton;

	/** The snapshot version the two lists were last built from. */
	private long builtVersion = Long.MIN_VALUE;
	/** Lets {@link #refreshWidgets} rebuild the lines as the snapshot ages. */
	private int ticks;

	public MonitorScreen(MonitorMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, W, H, false, ClientMonitorState::version);
		setSubtitle(Component.translatable("monitor.nerosecurity.subtitle"));
	}

	@Override
	protected void initWidgets() {
		int x = left();
		int y = top();
		int contentTop = SectionBox.contentTop(y + BOX_Y0);
		// The lists end INNER_PAD above the box's lower edge. Their width is the box minus padding
		// on both sides: 122 - 8 - 8 = 106 on the left and 268 - 130 - 8 = 130 on the right.
		int contentHeight = (y + BOX_Y1) - INNER_PAD - contentTop;
		sensors = addScrollRegion(new SensorList(x + LEFT_X0 + INNER_PAD, contentTop,
				LEFT_X1 - LEFT_X0 - 2 * INNER_PAD, contentHeight));
		events = addScrollRegion(new SentenceList(x + RIGHT_X0 + INNER_PAD, contentTop,
				RIGHT_X1 - RIGHT_X0 - 2 * INNER_PAD, contentHeight));

		// Right-aligned to the right box: x + 268 - 64 = x + 204. It sits at y + 176, four pixels
		// under the boxes' lower edge at 172.
		refreshButton = addRenderableWidget(SecurityButton.of(x + RIGHT_X1 - BUTTON_W, y + BUTTON_Y,
				BUTTON_W, BUTTON_H, Component.translatable("monitor.nerosecurity.button.refresh"),
				b -> refresh()));
		// The lists were just created empty, so the next refreshWidgets must rebuild them even if
		// the version has not changed.
		builtVersion = Long.MIN_VALUE;
	}

	@Nullable
	private static MonitorSnapshot snapshot() {
		return ClientMonitorState.current();
	}

	/** Whole seconds since the snapshot arrived, never negative. */
	private static long elapsedSeconds() {
		// Integer division truncates, so 1999 ms counts as 1 s. The max keeps a backwards clock
		// step from giving a negative age.
		return Math.max(0, (System.currentTimeMillis() - ClientMonitorState.receivedAt()) / 1000L);
	}

	/**
	 * The site's state in words, as of now: the auto-release countdown is reduced
	 * by the time since the snapshot arrived.
	 */
	private static Component statusText(MonitorSnapshot snap) {
		// Example: 90 s at arrival and 30 s elapsed leaves 60. Once it reaches 0, MonitorText
		// falls back to the plain lockdown text.
		int release = (int) Math.max(0, snap.autoReleaseInSeconds() - elapsedSeconds());
		return MonitorText.status(snap.lockdown(), snap.source(), release);
	}

	@Override
	protected void refreshWidgets() {
		ticks++;
		MonitorSnapshot snap = snapshot();

		// Refresh needs the snapshot's position to address its request, so it stays off until a
		// snapshot exists.
		refreshButton.setEnabled(snap != null, Component.translatable("ui.nerosecurity.waiting"));

		// With no snapshot the lists are not rebuilt, and extractPanel does not draw them.
		if (snap == null) {
			setTitleLine(title);
			return;
		}
		setTitleLine(Component.translatable("monitor.nerosecurity.title",
				snap.installationName(), statusText(snap)));

		long version = ClientMonitorState.version();
		// A new version rebuilds at once. Otherwise every 20th call rebuilds, so the event ages
		// passed in below keep moving.
		if (version != builtVersion || ticks % REAGE_TICKS == 0) {
			builtVersion = version;
			rebuild(snap);
		}
	}

	/** Rebuilds both lists from the current snapshot. */
	private void rebuild(MonitorSnapshot snap) {
		sensors.setRows(MonitorRows.of(snap));

		// Events are aged by the time since arrival, so their relative times count from now rather
		// than from when the server sent them.
		long extra = elapsedSeconds();
		List<SentenceList.Row> rows = new ArrayList<>(snap.events().size());
		// With audit disabled, any events in the snapshot are dropped. The empty text then says
		// why the list is blank.
		if (!snap.auditDisabled()) {
			for (AnonymousEvent event : snap.events()) {
				rows.add(SentenceList.event(event, extra));
			}
		}
		events.setEmpty(Component.translatable(snap.auditDisabled()
				? "monitor.nerosecurity.audit_disabled"
				: "monitor.nerosecurity.none"));
		events.setRows(rows);
	}

	@Override
	protected void onSnapshot(boolean answeredIntent) {
		MonitorSnapshot snap = snapshot();
		// Nothing is reported once the state has been cleared.
		if (snap != null) {
			feedbackFromSnapshot(snap.ok(), snap.message(), answeredIntent);
		}
	}

	// --- intents ------------------------------------------------------------------

	private void refresh() {
		MonitorSnapshot snap = snapshot();
		if (snap != null) {
			// The request names the position the current snapshot came from.
			sendIntent(new MonitorPayloads.MonitorRefresh(snap.pos()));
		}
	}

	/**
	 * Forgets the snapshot when the screen closes, so reopening the monitor never
	 * paints the old one first.
	 */
	@Override
	public void removed() {
		// The state is static and outlives this screen, so it has to be wiped here.
		ClientMonitorState.clear();
		super.removed();
	}

	// --- painting: text only; the widgets above draw themselves --------------------

	@Override
	protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int x = left();
		int y = top();

		MonitorSnapshot snap = snapshot();
		if (snap != null) {
			Status status = MonitorRows.installationStatus(snap.lockdown());
			StatusDot.draw(g, font(), x + LEFT_X0, y + STATUS_Y, status, statusText(snap));
		}

		// The sensor count rides the caption; before any snapshot it reads zero.
		Component sensorsCaption = Component.translatable("monitor.nerosecurity.section.sensors",
				snap == null ? 0 : MonitorRows.sensorCount(snap));
		SectionBox.draw(g, font(), x + LEFT_X0, y + BOX_Y0, x + LEFT_X1, y + BOX_Y1, sensorsCaption);
		SectionBox.draw(g, font(), x + RIGHT_X0, y + BOX_Y0, x + RIGHT_X1, y + BOX_Y1,
				Component.translatable("monitor.nerosecurity.section.events"));

		// Without a snapshot the lists are left empty.
		if (snap != null) {
			sensors.extract(g);
			events.extract(g, font());
		}
	}

	/**
	 * The left column: what every sensor reports, with a fixed hue per state,
	 * scrolled under the mouse.
	 */
	private final class SensorList implements ScrollRegion {
		private final int x, y, width, height;

		private List<MonitorRows.Row> rows = List.of();
		private int scroll;
		private int lineCount;

		private record Line(MonitorRows.Row row, FormattedCharSequence text, @Nullable Component full) {
			public @Nullable Component full() {
				return full;
			}
		}

		SensorList(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		void setRows(List<MonitorRows.Row> rows) {
			// A copy, so later changes to the caller's list cannot alter what is drawn.
			this.rows = List.copyOf(rows);
		}

		private int visibleLines() {
			// At least one line, so the scroll limits below stay sane in a very short region.
			// Example: height 110 gives 10 lines.
			return Math.max(1, height / LINE);
		}

		/** Wraps every note to the column width and fits every device onto one line. */
		private List<Line> layout() {
			List<Line> out = new ArrayList<>();
			for (MonitorRows.Row row : rows) {
				switch (row.kind()) {
					// Headings are not wrapped and always take exactly one line.
					case HEADING -> out.add(new Line(row, Component.translatable(row.key()).getVisualOrderText(), null));
					case NOTE, WARNING -> {
						for (FormattedCharSequence part : WidgetText.wrap(font(),
								Component.translatable(row.key()), width)) {
							out.add(new Line(row, part, null));
						}
					}
					case DEVICE -> {
						MonitorSnapshot.DeviceRow device = row.device();
						Component state = Component.translatable(device.state().translationKey());
						Component text = MonitorText.position(device.pos()).copy().append("  ").append(state);
						Component full = Component.translatable("device.nerosecurity.tooltip",
								Component.translatable(MonitorRows.blockKey(device.kind())),
								MonitorText.position(device.pos()), state);
						// The text starts GLYPH_DEVICE_WIDTH (7 + 4) in, so a width of 106 leaves
						// 95 px and the text ends at the column's right edge.
						int room = width - GLYPH_DEVICE_WIDTH;
						out.add(new Line(row, WidgetText.fit(font(), text, room), full));
					}
				}
			}
			return out;
		}

		@Override
		public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
			// Outside the region the scroll is declined, so the other column can take it.
			if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
				return false;
			}
			// lineCount comes from the last extract. Before the first one it is 0, so the list
			// cannot scroll.
			int max = Math.max(0, lineCount - visibleLines());
			// One line per notch, and positive scrollY moves up. Clamped to 0..max.
			scroll = Math.max(0, Math.min(scroll + (scrollY > 0 ? -1 : 1), max));
			return true;
		}

		void extract(GuiGraphicsExtractor g) {
			List<Line> lines = layout();
			lineCount = lines.size();
			int max = visibleLines();
			// Clamped again because a rebuild may have shortened the list under the current
			// offset.
			scroll = Math.max(0, Math.min(scroll, Math.max(0, lineCount - max)));

			int end = Math.min(lineCount, scroll + max);
			for (int i = scroll; i < end; i++) {
				Line line = lines.get(i);
				int ly = y + (i - scroll) * LINE;
				switch (line.row().kind()) {
					case HEADING -> g.text(font(), line.text(), x, ly, WidgetColours.HINT, false);
					case NOTE -> g.text(font(), line.text(), x, ly, WidgetColours.HINT, false);
					case WARNING -> g.text(font(), line.text(), x, ly,
							SecurityColours.opaque(0xE0A526), false);
					case DEVICE -> {
						MonitorSnapshot.DeviceRow device = line.row().device();
						// The dot sits a pixel lower to centre it on the text line.
						StatusDot.drawGlyph(g, x, ly + 1, MonitorRows.status(device.state()));
						g.text(font(), line.text(), x + GLYPH_DEVICE_WIDTH, ly, WidgetColours.TEXT, false);
						// The hover shows the whole, unshortened description.
						explain(g, x, ly, width, LINE, line.full());
					}
				}
			}
			// Small marks at the top and bottom edge when more lines are scrolled away.
			if (scroll > 0) {
				g.fill(x + width - 5, y, x + width - 1, y + 1, 0xFF8DA0B4);
			}
			// Drawn while any line lies below the last visible one.
			if (scroll < lineCount - max) {
				g.fill(x + width - 5, y + height - 1, x + width - 1, y + height, 0xFF8DA0B4);
			}
		}

		/** Indent width of a status dot plus its gap - aligns device-row text. */
		private static final int GLYPH_DEVICE_WIDTH = 7 + 4;
	}
}
