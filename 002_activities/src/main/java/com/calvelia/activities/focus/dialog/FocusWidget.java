/*
 * Shows an always-on-top utility window with the current sub-focus's clock, its focus and
 * sub-focus names and a play/pause button, and lets the user drag it, click it or open a context
 * menu on it. The window sits collapsed as a thin strip and one Animation resizes it: play expands
 * it and reverse collapses it. The reveal and unreveal methods work out the current state by
 * comparing the window's size exactly with the collapsed and expanded sizes. The position is kept
 * as fractions of the screen bounds, in a file per device. It is loaded once in the constructor
 * and written back by finishDrag, checkPositions and resetPositions. updateFocus refreshes the
 * labels on the event thread from whichever SubFocus it is given.
 */
package com.calvelia.activities.focus.dialog;

import com.google.common.hash.Hashing;
import com.calvelia.activities.widgets.Theme;
import com.calvelia.activities.widgets.IconButton;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.absence.Animation;
import com.calvelia.activities.absence.Icons;
import com.calvelia.activities.support.DurationFormat;
import com.calvelia.activities.model.Focus;
import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.RenderFlags;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.service.FocusService;
import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.NumberUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

@SuppressWarnings("OverlyCoupledClass")
public class FocusWidget extends JWindow {

	/**
	 * Both icons are derived at the same scaled 48 size as the play button's bounds, so swapping
	 * them never changes the button's layout.
	 */
	private static final IconResource playIcon  = Icons.PLAY_ICON.derive(UiScale.scale(48));
	private static final IconResource pauseIcon = Icons.PAUSE_ICON.derive(UiScale.scale(48));

	/**
	 * At scale 1 the window is 600x82, inset is 6, cornerSize is 12 and panelHeight is 82-12=70,
	 * so the panel fills the window between an inset strip above and one below.
	 */
	private static final int widgetWidth  = UiScale.scale(600);
	private static final int widgetHeight = UiScale.scale(82);
	static final         int inset        = UiScale.scale(6);
	static final         int cornerSize   = inset * 2;
	static final         int panelHeight  = widgetHeight - cornerSize;

	/**
	 * When collapsed, the panel shrinks to collapsedThickness and the window to partialHeight
	 * (12+10=22 at scale 1). The reveal methods compare the window size with this exact value.
	 */
	private static final int collapsedThickness = UiScale.scale(10);
	private static final int partialHeight      = cornerSize + collapsedThickness;

	static final int chevronLength = UiScale.scale(180);


	final FocusService focusService;

	private final JLabel         timerLabel;
	private final JLabel         timerHintLabel1;
	private final JLabel         timerHintLabel2;
	private final JLabel         focusNameLabel;
	private final JLabel         subFocusNameLabel;
	private final IconButton     playButton;
	private final JComponent     chevron;
	private final Animation      animation;
	/**
	 * The screen this widget was built for; it also names the position file.
	 */
	private final String         originalDeviceId;
	/**
	 * Written only inside updateFocus's event-thread runnable. The border colour and the play
	 * button's toggle read it.
	 */
	SubFocus lastSubFocus;
	/**
	 * Time in milliseconds of the last expansion or deferral; unreveal does nothing until 2000 ms
	 * have passed since it.
	 */
	private       long           lastReveal;
	/**
	 * Element 0 is the fraction of the screen width at the widget's horizontal center; element 1
	 * is the fraction of the screen height at its top edge. finishDrag updates it in place.
	 */
	private final float[]        relativePositions;
	/**
	 * Set by layoutChevron; its horizontal flag decides whether the animation changes the height
	 * or the width.
	 */
	ChevronPosition chevronPosition;

	// For dragging the widget around the screen.
	private Point  initialClick;
	/**
	 * Pointer location on screen when the left button was pressed; the drag offset is measured
	 * from it.
	 */
	private Point  initialClickOnScreen;
	/**
	 * Last clamped location applied while dragging; it stays null until a drag actually moves the
	 * window, and finishDrag persists only when it is set.
	 */
	private Point  finalDrag;
	/**
	 * Milliseconds that reveal waits before calling revealNow.
	 */
	private final int revealDelay;

	@SuppressWarnings("HardCodedStringLiteral")
	public FocusWidget(final GraphicsDevice device, final boolean showIfIdle) {
		// Building on the device's default configuration puts the window on that screen, which the
		// bounds used for positioning rely on.
		super(device.getDefaultConfiguration());
		super.setIconImage(UiScale.logoIcon.getImage());

		this.originalDeviceId = device.getIDstring();
		this.focusService = FocusService.getInstance();
		final JRootPane rootPane = getRootPane();
		rootPane.putClientProperty("Window.shadow", false);
		rootPane.putClientProperty("apple.awt.draggableWindowBackground", false);

		setType(Window.Type.UTILITY);
		setAlwaysOnTop(true);
		RenderFlags.apply(this, false);
		// The background is made fully transparent only when per-pixel transparency is supported,
		// so the rounded panel corners show through; otherwise the default window background
		// stays.
		if (super.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
			setBackground(new Color(0, 0, 0, 0));
			rootPane.setBackground(new Color(0, 0, 0, 0));
		}
		setSize(widgetWidth, widgetHeight);
		// With the null layout, every child needs explicit bounds, which is why the code below
		// sets sizes and locations by hand.
		setLayout(null);



		// A failure to read the setting leaves the string null. Any value that NumberUtils does
		// not accept as numeric falls back to the same 250 ms default.
		String revealDelayStr = null;
		try {
			revealDelayStr = ConfigStore.getStoredValue("focusWidget.revealDelay", "250");
		}
		catch (final Exception ignored) {}
		if (NumberUtils.isNumeric(revealDelayStr))
			revealDelay = Integer.parseInt(revealDelayStr);
		else
			revealDelay = 250;


		// Context menu
		// ------------
		final JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem(new AbstractAction(TextUtils.getMessage("focusWidget.reset-clock")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The paused flag is read before reset. Only a sub-focus that was running is
				// handed back to the service as current afterwards; a paused one is just reset.
				final SubFocus subFocus = focusService.getCurrentSubFocus();
				if (subFocus != null) {
					final boolean paused = subFocus.isPaused();
					subFocus.reset(null);
					if (!paused)
						focusService.setCurrentSubFocus(subFocus, false);
				}
			}
		}));
		menu.addSeparator();
		menu.add(new JMenuItem(new AbstractAction(TextUtils.getMessage("focusWidget.reset-position")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// resetPositions stores the default position and queues this window's dispose; the
				// service is then told to drop the widget.
				resetPositions();
				focusService.removeWidget(FocusWidget.this);
			}
		}));


		// Position on screen
		// ------------------
		relativePositions = loadPosition(originalDeviceId);
		final Rectangle bounds = getGraphicsConfiguration().getBounds();
		// Element 0 marks the center, so half the widget width is subtracted. For example, a
		// 1920-wide screen at x=0 with 0.5 gives 960-300=660.
		setLocation(bounds.x + (int)(bounds.width * relativePositions[0]) - (int)(getWidth() / 2f), bounds.y + (int)(bounds.height * relativePositions[1]));


		// Chevron (shown when collapsed) - location
		// -----------------------------------------
		chevron = new ChevronButton(this);
		// This must follow setLocation because layoutChevron tests getX() against the screen's
		// left edge. It must also come before the animation calls below, which read
		// chevronPosition.
		layoutChevron();
		this.add(chevron);


		// Panel
		// -----
		final JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(final Graphics g) {
				g.setColor(getBackground());
				final Graphics2D g2 = (Graphics2D)g;
				UiScale.applyRenderingHints(g);
				g.fillRoundRect(0, 0, getWidth(), getHeight(), cornerSize, cornerSize);
				// The border is drawn accent green only while the last known sub-focus is running;
				// otherwise it uses the theme's base colour.
				g.setColor((lastSubFocus != null && !lastSubFocus.isPaused()) ? Icons.ACCENT_GREEN : Theme.getCurrent().getBaseColor());
				g2.setStroke(UiScale.strokeThin);
				// Shrinking the outline by one scaled pixel keeps the thin stroke inside the
				// component, so its right and bottom edges are not clipped.
				g.drawRoundRect(0, 0, getWidth() - UiScale.scale(1), getHeight() - UiScale.scale(1), cornerSize - UiScale.scale(1), cornerSize - UiScale.scale(1));
			}
		};
		panel.setDoubleBuffered(true);
		final Color color = Theme.getCurrent().getBackground();
		panel.setBackground(color);
		panel.setOpaque(false);
		panel.setLayout(null);
		//noinspection MagicNumber
		panel.setBounds(0, inset, widgetWidth, panelHeight);

		// Main ticking timer.
		this.timerLabel = new JLabel(DurationFormat.formatClock(3_599_999.0));
		this.timerLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(28f)));
		this.timerLabel.setForeground(Theme.getCurrent().getForeground());
		this.timerLabel.setSize(this.timerLabel.getPreferredSize());
		this.timerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.timerLabel.setLocation(UiScale.scale(8), UiScale.scale(5));
		this.timerLabel.setText(DurationFormat.formatClock(0.0));

		this.timerHintLabel1 = new JLabel("...");
		this.timerHintLabel1.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(13f)));
		this.timerHintLabel1.setForeground(Theme.getCurrent().getForeground());
		// The hint labels share the timer's width and x and are stacked below it, overlapping by 5
		// and then 4 scaled pixels to keep the block compact.
		this.timerHintLabel1.setSize(this.timerLabel.getWidth(), this.timerHintLabel1.getPreferredSize().height);
		this.timerHintLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		this.timerHintLabel1.setLocation(this.timerLabel.getX(), this.timerLabel.getY() + this.timerLabel.getHeight() - UiScale.scale(5));
		panel.add(this.timerHintLabel1);

		this.timerHintLabel2 = new JLabel("...");
		this.timerHintLabel2.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(13f)));
		this.timerHintLabel2.setForeground(Theme.getCurrent().getForeground());
		this.timerHintLabel2.setSize(this.timerLabel.getWidth(), this.timerHintLabel2.getPreferredSize().height);
		this.timerHintLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		this.timerHintLabel2.setLocation(this.timerLabel.getX(), this.timerHintLabel1.getY() + this.timerHintLabel1.getHeight() - UiScale.scale(4));
		panel.add(this.timerHintLabel2);

		panel.add(this.timerLabel);

		// Focus and sub-focus name labels.
		this.focusNameLabel = new JLabel("...");
		this.focusNameLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
		this.focusNameLabel.setForeground(Theme.getCurrent().getForeground());
		this.focusNameLabel.setSize(this.focusNameLabel.getPreferredSize());
		// The name column starts right of the timer and is the window width minus 210 scaled
		// pixels, leaving space for the timer and the play button.
		this.focusNameLabel.setSize(getWidth() - UiScale.scale(210), this.focusNameLabel.getHeight());
		this.focusNameLabel.setLocation(this.timerLabel.getX() + this.timerLabel.getWidth(), UiScale.scale(13));
		panel.add(this.focusNameLabel);

		this.subFocusNameLabel = new JLabel("...");
		this.subFocusNameLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(15f)));
		this.subFocusNameLabel.setForeground(Theme.getCurrent().getForeground());
		this.subFocusNameLabel.setSize(this.subFocusNameLabel.getPreferredSize());
		this.subFocusNameLabel.setSize(this.focusNameLabel.getWidth(), this.subFocusNameLabel.getHeight());
		this.subFocusNameLabel.setLocation(this.focusNameLabel.getX(), UiScale.scale(35));
		panel.add(this.subFocusNameLabel);

		// Play button.
		this.playButton = new IconButton(pauseIcon);
		this.playButton.setVisible(false);
		// The toggle goes by the cached lastSubFocus's paused state; the icon and labels change
		// only when updateFocus is next called.
		this.playButton.addActionListener(e -> {
			final SubFocus subFocus = this.lastSubFocus;
			if (subFocus != null) {
				if (subFocus.isPaused())
					this.focusService.startSubFocus(subFocus);
				else
					this.focusService.pauseSubFocus(subFocus);
			}
		});

		// The button is placed 70 scaled pixels from the right edge, which leaves a margin beside
		// its 48-pixel width.
		this.playButton.setBounds(getWidth() - UiScale.scale(70), UiScale.scale(10), UiScale.scale(48), UiScale.scale(48));
		panel.add(this.playButton);

		// Update the fields.
		updateFocus(this.focusService.getCurrentSubFocus());

		this.add(panel);

		// The RGB of the theme background is captured once so both animations can rebuild it with
		// a different alpha.
		final int red = color.getRed();
		final int green = color.getGreen();
		final int blue = color.getBlue();

		// This fades the panel's alpha from 100 to 255 as progress runs from 0 to 1; at 0.5 it is
		// 100+(int)77.5=177. The main animation plays it after an expansion starts and reverses it
		// after a collapse.
		final Animation buttonAnimation = new Animation(this.playButton) {
			@Override
			public void onProgress(final float progress) {
				panel.setBackground(new Color(red, green, blue, 100 + (int)(155f * progress)));
				panel.repaint();
				FocusWidget.this.repaint();
			}
		}.setDuration(150L);


		// Collapse/expand animation
		// -------------------------
		animation = new Animation(panel) {

			// Window top in the collapsed state. For UP it is the anchor from which the top edge
			// rises while the bottom edge stays put.
			int startY = FocusWidget.this.getY();

			@Override
			public void onProgress(final float progress) {
				if (chevronPosition.horizontal) {
					// At scale 1 and progress 0.5, the panel is 10+60*0.5=40 high and the window
					// 22+60*0.5=52 high. For UP the window also moves to startY-30.
					panel.setSize(widgetWidth, (int)(collapsedThickness + (panelHeight - collapsedThickness) * progress));
					if (chevronPosition == ChevronPosition.UP)
						FocusWidget.this.setBounds(FocusWidget.this.getX(), (int)(startY - (panelHeight - collapsedThickness) * progress), widgetWidth, (int)(partialHeight + (widgetHeight - partialHeight) * progress));
					else
						FocusWidget.this.setSize(widgetWidth, (int)(partialHeight + (widgetHeight - partialHeight) * progress));
				}
				else {
					// The width runs from cornerSize to widgetWidth; the left edge never moves, so
					// no relocation is needed.
					panel.setSize((cornerSize + (int)((widgetWidth - cornerSize) * progress)), panelHeight);
					FocusWidget.this.setSize((cornerSize + (int)((widgetWidth - cornerSize) * progress)), widgetHeight);
				}
			}

			@Override
			public void onStart(final boolean isReversed) {
				// A collapse starts from the expanded geometry, where the top is higher by the
				// growth amount, so adding that amount back gives the collapsed top that
				// onProgress measures from.
				startY = isReversed ? (FocusWidget.this.getY() + (panelHeight - collapsedThickness)) : FocusWidget.this.getY();
				FocusWidget.this.chevron.setVisible(!isReversed);
				// The panel is set back to fully opaque here. On expansion the alpha fade is
				// queued to run after this start.
				panel.setBackground(new Color(red, green, blue));
				if (!isReversed) SwingUtilities.invokeLater(buttonAnimation::play);
			}

			@Override
			public void onFinished(final boolean isReversed) {
				// Final sizes are snapped to the exact values, because the int truncation in
				// onProgress may not land on them and the equality checks in the reveal methods
				// depend on them.
				if (isReversed) {
					if (chevronPosition.horizontal) {
						panel.setSize(widgetWidth, collapsedThickness);
						FocusWidget.this.setSize(widgetWidth, partialHeight);
					}
					else {
						panel.setSize(cornerSize, panelHeight);
						FocusWidget.this.setSize(cornerSize, widgetHeight);
					}
					SwingUtilities.invokeLater(buttonAnimation::reverse);
				}
				else {
					panel.setSize(widgetWidth, panelHeight);
					FocusWidget.this.setSize(widgetWidth, widgetHeight);
				}
				FocusWidget.this.chevron.setVisible(!isReversed);
			}

		}.setDuration(250L);
		// Running the reversed start, progress 0 and the reversed finish by hand puts the new
		// widget straight into the collapsed geometry without animating. For UP this shifts it
		// down so that its bottom edge stays where the expanded one was.
		animation.onStart(true);
		animation.onProgress(0.0f);
		animation.onFinished(true);


		panel.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				// Each mouse move over the panel schedules a delayed reveal.
				reveal();
			}

			@Override
			public void mouseDragged(final MouseEvent e) {
				// A drag is followed only with the left button and after a press was recorded.
				if (FocusWidget.this.initialClick == null || !SwingUtilities.isLeftMouseButton(e)) return;

				// Service updates stay off while dragging; finishDrag turns them back on.
				FocusWidget.this.focusService.setUpdatesSuppressed(true);
				final Point location = FocusWidget.this.getLocation();
				// The new position is the window location at the press plus the pointer's
				// displacement since then. Pressing at window x 100 with the pointer at 150 and
				// dragging to 180 gives 130.
				int x = FocusWidget.this.initialClick.x + e.getXOnScreen() - FocusWidget.this.initialClickOnScreen.x;
				int y = FocusWidget.this.initialClick.y + e.getYOnScreen() - FocusWidget.this.initialClickOnScreen.y;

				// The clamp uses the full expanded size against the screen's usable bounds, so the
				// widget cannot be dragged partly off screen.
				final Rectangle r = UiScale.getUsableBounds(FocusWidget.this.getGraphicsConfiguration());

				if (x < r.x) x = r.x;
				else {
					if (x > (r.x + r.width - widgetWidth))
						x = r.x + r.width - widgetWidth;
				}
				if (y < r.y) y = r.y;
				else {
					if (y > r.y + r.height - widgetHeight)
						y = r.y + r.height - widgetHeight;
				}
				if (x != location.x || y != location.y) {
					FocusWidget.this.setLocation(x, y);
					FocusWidget.this.finalDrag = new Point(x, y);
					// Moving the widget closes any open selection dialog.
					FocusSelectDialog.disposeDialog();
				}
			}
		});

		// Releases on the window outside the panel also end a drag, so updates are always turned
		// back on.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1)
					finishDrag();
			}
		});

		panel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(final MouseEvent ev) {
				// A single-click release is sent straight to mouseClicked and then consumed.
				if (ev.getButton() == MouseEvent.BUTTON1) {
					finishDrag();
					if (ev.getClickCount() == 1) {
						mouseClicked(ev);
						ev.consume();
					}
				}
				else {
					// The right button opens the context menu at the pointer inside the panel.
					if (ev.getButton() == MouseEvent.BUTTON3)
						menu.show(panel, ev.getX(), ev.getY());
				}
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					// getLocation here is the window's location, which is the base that
					// mouseDragged offsets.
					FocusWidget.this.initialClick = getLocation();
					FocusWidget.this.initialClickOnScreen = e.getLocationOnScreen();
				}
			}

			@Override
			public void mouseClicked(final MouseEvent ev) {
				if (ev.getButton() == MouseEvent.BUTTON1) {
					// The selection dialog opens only when the window is at full height. revealNow
					// then expands it if it was collapsed.
					if (getHeight() == widgetHeight)
						FocusSelectDialog.showDialog(FocusWidget.this);
					revealNow();
				}
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				reveal();
			}

		});


		// A widget that is idle, with no sub-focus or a paused one, tries to expand at once,
		// though revealNow still applies its pointer check.
		if (showIfIdle) {
			final SubFocus lastSubFocus = focusService.getCurrentSubFocus();
			if (lastSubFocus == null || lastSubFocus.isPaused())
				revealNow();
		}
	}

	// Stores the new relative position after the widget was moved.
	private void finishDrag() {
		// Updates are turned back on even after a plain click without a drag.
		this.focusService.setUpdatesSuppressed(false);
		if (this.finalDrag == null) return;

		final Rectangle screenBounds = getGraphicsConfiguration().getBounds();
		// This is the inverse of the constructor's placement: x is the widget center as a fraction
		// of the width, y the top as a fraction of the height. On a 1920-wide screen at x 1920, a
		// drag to 2580 gives (660+300)/1920=0.5.
		final float[] relativePositions = {(Math.abs(screenBounds.x - this.finalDrag.x) + (int)(getWidth() / 2f)) / (float)screenBounds.width, Math.abs(screenBounds.y - this.finalDrag.y) / (float)screenBounds.height};

		if (relativePositions[0] != this.relativePositions[0] || relativePositions[1] != this.relativePositions[1]) {
			final String deviceId = getGraphicsConfiguration().getDevice().getIDstring();
			// A window dragged onto another screen no longer matches its stored device. The
			// default position is saved, this window is disposed, and every widget is then
			// disposed through the service.
			if (!this.originalDeviceId.equals(deviceId)) {
				resetPositions();
				SwingUtilities.invokeLater(this.focusService::disposeAllWidgets);
			}
			else {
				// The chevron is laid out again because its side depends on the new y fraction and
				// on whether the window touches the left edge.
				savePosition(relativePositions, deviceId);
				this.relativePositions[0] = relativePositions[0];
				this.relativePositions[1] = relativePositions[1];
				layoutChevron();
			}
		}
	}

	// The chevron lies in the middle of the top or bottom edge, depending on the widget's vertical position on the screen.
	// It "moves" to the right side of the window if the widget is adjacent to the left screen edge.
	final void layoutChevron() {
		// A widget in the lower half gets its chevron on top (UP), otherwise at the bottom. Being
		// within 1 pixel of the screen's left edge overrides both with RIGHT.
		this.chevronPosition = (this.relativePositions[1] > 0.5f ? ChevronPosition.UP : ChevronPosition.DONW);
		if (getX() <= getGraphicsConfiguration().getBounds().x + 1)
			this.chevronPosition = ChevronPosition.RIGHT;
		if (this.chevron != null) {
			// A horizontal chevron is centered in the top or bottom inset strip. A RIGHT chevron
			// fills the right-hand cornerSize column beside the panel.
			if (this.chevronPosition.horizontal)
				this.chevron.setBounds((widgetWidth - chevronLength) / 2, this.chevronPosition == ChevronPosition.UP ? 0 : widgetHeight - cornerSize, chevronLength, cornerSize);
			else
				this.chevron.setBounds(widgetWidth - cornerSize, inset, cornerSize, panelHeight);
		}
	}

	public final void reveal() {
		// Each call starts its own one-shot timer, so repeated mouse moves queue several revealNow
		// calls; all but the first find the window no longer collapsed and return.
		final Timer timer = new Timer(this.revealDelay, e -> {
			revealNow();
		});
		timer.setRepeats(false);
		timer.start();
	}

	public final void revealNow() {
		// The animation starts only from the exact collapsed size, so calls while expanded or
		// mid-animation do nothing.
		if (this.chevronPosition.horizontal) {
			if (getHeight() != partialHeight)
				return;
		}
		else {
			if (getWidth() != cornerSize)
				return;
		}
		final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		// Skips expansion when the pointer is on this screen but outside the window, so a delayed
		// reveal does not fire after the pointer has left. Missing pointer info or a pointer on
		// another screen does not block it.
		if (pointerInfo != null && pointerInfo.getDevice() == getGraphicsConfiguration().getDevice() && !getBounds().contains(pointerInfo.getLocation())) return;
		this.animation.play();
		// The time is stamped so that unreveal's 2000 ms grace period starts here.
		this.lastReveal = System.currentTimeMillis();
	}

	/**
	 * Same as revealNow but without the pointer check, so it expands whenever the window is
	 * collapsed.
	 */
	public final void revealNowForced() {
		if (this.chevronPosition.horizontal) {
			if (getHeight() != partialHeight)
				return;
		}
		else {
			if (getWidth() != cornerSize)
				return;
		}
		this.animation.play();
		this.lastReveal = System.currentTimeMillis();
	}

	public final void unrevealNow() {
		// Collapsing starts only from the exact expanded size and never while the selection dialog
		// is visible. The time is still stamped either way.
		if (this.chevronPosition.horizontal) {
			if (getHeight() != widgetHeight)
				return;
		}
		else {
			if (getWidth() != widgetWidth)
				return;
		}
		this.lastReveal = System.currentTimeMillis();
		if (!FocusSelectDialog.isDialogVisible())
			this.animation.reverse();
	}

	public final void unreveal() {
		final long now = System.currentTimeMillis();
		// Within 2000 ms of the last reveal, nothing happens. A visible dialog restarts that grace
		// period.
		if ((now - this.lastReveal) < 2000)
			return;
		if (FocusSelectDialog.isDialogVisible()) {
			this.lastReveal = now;
			return;
		}
		if (this.chevronPosition.horizontal) {
			if (getHeight() != widgetHeight)
				return;
		}
		else {
			if (getWidth() != widgetWidth)
				return;
		}
		// With the pointer inside, the grace period is restarted. The reveal it schedules finds
		// the window not collapsed and does nothing, so the widget stays open.
		if (getBounds().contains(MouseInfo.getPointerInfo().getLocation())) {
			this.lastReveal = now;
			reveal();
		}
		else {
			unrevealNow();
		}
	}

	// The displayed text is a function of the subfocus.
	// Store the subfocus then request an update.
	public final void updateFocus(final SubFocus focus) {
		// All label changes and the lastSubFocus write run on the event thread, so callers on any
		// thread are serialized with painting.
		SwingUtilities.invokeLater(() -> {
			this.lastSubFocus = focus;
			// With no sub-focus, the clock shows zero in gray, placeholder names are shown and the
			// play button is hidden.
			if (focus == null) {
				this.timerLabel.setText(DurationFormat.formatClock(0.0));
				this.timerLabel.setForeground(Color.GRAY);
				this.timerHintLabel1.setText(TextUtils.getMessage("focusWidget.paused"));
				this.timerHintLabel2.setText(TextUtils.getMessage("focusWidget.no-focus"));

				this.focusNameLabel.setText(TextUtils.getMessage("focusWidget.no-focus.name"));
				this.subFocusNameLabel.setText(TextUtils.getMessage("focusWidget.no-subFocus.name"));
				this.playButton.setIcon(pauseIcon);
				this.timerLabel.setForeground(Color.GRAY);
				this.playButton.setVisible(false);
			}
			else {
				final Focus topFocus = this.focusService.getFocusOf(focus);
				this.focusNameLabel.setText(topFocus.getName());
				// The default sub-focus name is replaced by a localized label; any other name is
				// shown as stored.
				this.subFocusNameLabel.setText(SubFocus.DEFAULT_NAME.equals(focus.getName()) ? TextUtils.getMessage("focusWidget.default-subFocus.name") : focus.getName());
				// The clock shows the sub-focus's seconds for today; green and the pause icon mean
				// running, gray and the play icon mean paused.
				this.timerLabel.setText(DurationFormat.formatClock(focus.getSecondsToday()));
				if (focus.isPaused()) {
					this.playButton.setIcon(playIcon);
					this.timerLabel.setForeground(Color.GRAY);
					this.timerHintLabel1.setText(TextUtils.getMessage("focusWidget.paused.1"));
					this.timerHintLabel2.setText(TextUtils.getMessage("focusWidget.paused.2"));
				}
				else {
					this.playButton.setIcon(pauseIcon);
					this.timerLabel.setForeground(Icons.ACCENT_GREEN);
					this.timerHintLabel1.setText(TextUtils.getMessage("focusWidget.in-subfocus"));
					this.timerHintLabel2.setText(TextUtils.getMessage("focusWidget.today"));
				}
				this.playButton.setVisible(true);
			}
			// Each update re-clamps the window into the usable screen area.
			checkPositions();
			repaint();
		});
	}

	// Moves the window back inside the screen bounds if it lies partly outside of them.
	void checkPositions() {
		final Point location = getLocation();
		int x = location.x;
		int y = location.y;
		final Rectangle screenBounds = UiScale.getUsableBounds(getGraphicsConfiguration());
		if (x < screenBounds.x) x = screenBounds.x;
		else {
			if (x > (screenBounds.x + screenBounds.width - widgetWidth))
				x = screenBounds.x + screenBounds.width - widgetWidth;
		}
		if (y < screenBounds.y) y = screenBounds.y;
		else {
			if (y > screenBounds.y + screenBounds.height - getHeight())
				y = screenBounds.y + screenBounds.height - getHeight();
		}
		if (x != location.x || y != location.y) {
			setLocation(x, y);
			this.finalDrag = new Point(x, y);
			finishDrag();
			FocusSelectDialog.disposeDialog();
		}
	}

	// Stores the default position (top center of the original device) and disposes the widget.
	public void resetPositions() {
		// Element 0 is a center fraction, so 0.5 and 0.0 mean top center of the original screen.
		// The write happens now, but the dispose is queued.
		savePosition(new float[] {0.5f, 0.0f}, this.originalDeviceId);
		SwingUtilities.invokeLater(this::dispose);
	}

	// The widget positions are stored per device (file named by the md5 of the device id) in the data directory.
	@SuppressWarnings("HardCodedStringLiteral")
	private static float[] loadPosition(final String deviceId) {
		// The file holds "x,y". A missing file, a parse failure or a value outside 0..1 all give
		// the top-center default.
		final File storeDir = new File(DataDirectory.getPath(), ".focusWidget");
		if (storeDir.exists()) {
			// The file name is the hex MD5 of the device id's characters, which maps any id string
			// to a fixed-length name.
			final File widgetFile = new File(storeDir, Hashing.md5().hashUnencodedChars(deviceId).toString());
			if (widgetFile.exists()) {
				try (final FileInputStream in = new FileInputStream(widgetFile)) {
					final String str = FileUtils.readString(in).toString();
					final String[] parts = str.split(",");
					final float[] relativePositions = {Float.parseFloat(parts[0]), Float.parseFloat(parts[1])};

					if (relativePositions[0] <= 1 && relativePositions[0] >= 0
						&& relativePositions[1] <= 1 && relativePositions[1] >= 0)
						return relativePositions;
				}
				catch (final Exception ignored) {
					// noop
				}
			}
		}
		return new float[] {0.5f, 0.0f};
	}

	@SuppressWarnings("HardCodedStringLiteral")
	private static void savePosition(final float[] relativePositions, final String deviceId) {
		// The directory is created if needed and the file is overwritten with "x,y"; write
		// failures are ignored, so the position stays in memory only.
		final File storeDir = new File(DataDirectory.getPath(), ".focusWidget");
		//noinspection ResultOfMethodCallIgnored
		storeDir.mkdirs();
		final File widgetFile = new File(storeDir, Hashing.md5().hashUnencodedChars(deviceId).toString());
		try {
			FileUtils.writeString(widgetFile, relativePositions[0] + "," + relativePositions[1]);
		}
		catch (final Exception ignored) {}
	}

	/**
	 * Uses the same lower-half test that makes layoutChevron choose UP.
	 */
	boolean isBottom() {
		return (this.relativePositions[1] > 0.5);
	}

	public String getOriginalDeviceId() {
		return this.originalDeviceId;
	}

	/**
	 * UP and DONW are horizontal, so the animation changes the height; RIGHT is not, so it changes
	 * the width.
	 */
	enum ChevronPosition {
		UP(true), RIGHT(false), DONW(true);

		final boolean horizontal;

		ChevronPosition(final boolean horizontal) {
			this.horizontal = horizontal;
		}
	}

}
