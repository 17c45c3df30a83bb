/*
 * Shows one undecorated, always-on-top popup beside a FocusWidget that lists sub focuses grouped
 * under their focus, and lets the user start or pause a sub focus with a click. The static
 * showDialog builds a fresh instance and disposes any earlier one, while refresh, disposeDialog
 * and isDialogVisible act on that shared instance under the class lock. Typing restarts a 500 ms
 * debounce timer, and both that timer and the tab buttons end in fillResults, which filters a
 * FocusService list by every query word and rebuilds the table model. Hiding the dialog, including
 * when the window loses focus, stops its timers and fades it out, and the dialog is disposed when
 * the fade finishes.
 */
package com.calvelia.activities.focus.dialog;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.RenderFlags;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.widgets.IconButton;
import com.calvelia.activities.widgets.LabeledField;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.widgets.SegmentedControl;
import com.calvelia.activities.widgets.TableScrollPane;
import com.calvelia.activities.widgets.Theme;
import com.calvelia.activities.absence.Animation;
import com.calvelia.activities.model.Focus;
import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.service.FocusService;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

public class FocusSelectDialog extends JDialog {

	/**
	 * The dialog currently shown, or null; it is read and replaced only inside blocks synchronized
	 * on the class.
	 */
	private static FocusSelectDialog instance;

	private static final int W = UiScale.scale(480);
	private static final int H = UiScale.scale(500);

	private final SegmentedControl buttonGroup;
	private final JScrollPane scrollpane;
	private final JTable table;
	private final JLabel hint;

	/**
	 * These renderers are static, so every instance shares them: the cell renderer updates the
	 * same component with each row's value just before that row is painted.
	 */
	private static final FocusPanel PAGE_RENDERER = new FocusPanel(W);

	/**
	 * Returned by the renderer for the placeholder Focus with a null id that fillResults appends
	 * when it hits its row cap.
	 */
	private static final JLabel LOAD_MORE_FOCUS = createHintLabel();

	private static final SubFocusPanel SUBPAGE_RENDERER = new SubFocusPanel(W, true);

	private final Timer searchDelay;

	private final JTextField searchQuery;

	/**
	 * lastSearch and lastIndex hold the query and tab that fillResults last applied, so a repeat
	 * call with the same pair returns early; forceSearch, set by refresh, bypasses that check
	 * once.
	 */
	private String lastSearch = null;
	private int lastIndex = 0;
	private boolean forceSearch = false;
	private final Timer refreshTimer;

	private final FocusService focusService = FocusService.getInstance();

	/**
	 * Created only when a sub focus is running at construction time; otherwise null, which is why
	 * setVisible checks it before stopping it.
	 */
	private final Timer repaintTimer;

	private FocusSelectDialog(FocusWidget owner) {
		// The null owner makes the dialog ownerless; the widget only supplies the graphics
		// configuration here and the position further down.
		super((Window) null, TextUtils.getMessage("focusSelect.title"), null, owner.getGraphicsConfiguration());
		super.setIconImage(UiScale.logoIcon.getImage());

		JRootPane rp = getRootPane();
		rp.putClientProperty("Window.shadow", Boolean.FALSE);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setUndecorated(true);
		setAlwaysOnTop(true);
		setSize(W, H);
		setResizable(false);
		// With null layouts, every child is placed by setBounds using the scaled pixel values
		// below, so changing W or H means rechecking each of those bounds.
		setLayout(null);

		JPanel content = new JPanel() {
			@Override
			public void paint(Graphics g) {
				UiScale.applyRenderingHints(g);
				super.paint(g);
			}
		};
		content.setBackground(Theme.getCurrent().getBackground());
		content.setOpaque(true);
		content.setLayout(null);
		content.setBounds(0, 0, getWidth(), getHeight());

		// The border is drawn with strokeMedium, and drawRect uses width-1 and height-1 so that
		// the right and bottom edges stay inside the component.
		rp.setBorder(new LineBorder(Theme.getCurrent().getBaseColor(), UiScale.scale(2)) {
			@Override
			public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				UiScale.applyRenderingHints(g);
				Color old = g2d.getColor();
				g2d.setColor(this.lineColor);
				g2d.setStroke(UiScale.strokeMedium);
				g2d.drawRect(x, y, width - 1, height - 1);
				g2d.setColor(old);
			}
		});

		JLabel title = new JLabel(TextUtils.getMessage("focusSelect.title"));
		title.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(18.0f)));
		title.setForeground(Theme.getCurrent().getForeground());
		title.setSize(title.getPreferredSize());
		title.setHorizontalAlignment(JLabel.CENTER);
		title.setBounds(UiScale.scale(29), UiScale.scale(5), content.getWidth() - UiScale.scale(58), title.getHeight());
		content.add(title);

		// This one-element array lets the action, which is created before the button exists,
		// disable the button that carries it.
		PrimaryButton[] refreshButtonRef = new PrimaryButton[1];
		AbstractAction action = new AbstractAction("Atualizar", FocusIcons.syncIcon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disabling at once blocks repeated sync requests; only refreshTimer enables the
				// button again.
				refreshButtonRef[0].setEnabled(false);
				focusService.requestSync();
			}
		};
		PrimaryButton refreshButton = new PrimaryButton(action);
		refreshButtonRef[0] = refreshButton;
		refreshButton.setDisabledIcon(FocusIcons.tagIcon);
		refreshButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		refreshButton.setFont(refreshButton.getFont().deriveFont(14.0f));
		// A new sync may only be requested 30 seconds after the last one
		refreshButton.setEnabled(focusService.getLastSyncTime() + 30_000L < System.currentTimeMillis());
		refreshButton.setBounds(content.getWidth() - UiScale.scale(120), UiScale.scale(2), UiScale.scale(110), UiScale.scale(30));
		content.add(refreshButton);

		// The first check runs 20 s after opening and then every 5 s. If the dialog opens right at
		// a sync, checks run near 20, 25, 30 and 35 s, and because the comparison is strict the
		// button is enabled at about the 35 s tick.
		this.refreshTimer = new Timer(5_000, (e) -> {
			if (this.focusService.getLastSyncTime() + 30_000 < System.currentTimeMillis()) {
				refreshButton.setEnabled(true);
			}
		});
		this.refreshTimer.setInitialDelay(20_000);
		this.refreshTimer.setCoalesce(false);
		this.refreshTimer.setRepeats(true);
		this.refreshTimer.start();

		// Index 0 is the last-used tab and index 1 is the all tab; other code compares
		// getSelectedIndex with 0 to choose between searchFocuses and showAll.
		buttonGroup = new SegmentedControl(new AbstractAction(TextUtils.getMessage("focusSelect.last-used")) {

			@Override
			public void actionPerformed(ActionEvent event) {
				showLastUsed();
				// Focus is handed back to the search field later, so typing can continue after a
				// tab is clicked.
				SwingUtilities.invokeLater(searchQuery::requestFocusInWindow);
			}
		});
		buttonGroup.addAction(new AbstractAction(TextUtils.getMessage("focusSelect.all")) {

			@Override
			public void actionPerformed(ActionEvent event) {
				showAll();
				SwingUtilities.invokeLater(searchQuery::requestFocusInWindow);
			}
		});
		buttonGroup.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16.0f)));
		buttonGroup.setBounds(UiScale.scale(30), title.getY() + title.getHeight() + UiScale.scale(5),
				content.getWidth() - UiScale.scale(60), (int) buttonGroup.getPreferredSize().getHeight());
		content.add(buttonGroup);

		this.searchQuery = new JTextField();
		searchQuery.setBorder(BorderFactory.createEmptyBorder());

		// Reports the inner text field's focus as the panel's own; the focus listener below
		// repaints searchField whenever that changes.
		JPanel searchPanel = new JPanel(new BorderLayout()) {
			@Override
			public boolean isFocusOwner() {
				return searchQuery.isFocusOwner();
			}
		};
		searchPanel.setOpaque(false);
		searchPanel.add(searchQuery, BorderLayout.CENTER);

		IconButton clearButton = new IconButton(new IconResource("/times16@2x.png"));
		// Because the button is not focusable, clicking it does not take focus from the text
		// field.
		clearButton.setFocusable(false);
		clearButton.addActionListener(e -> {
			// Clearing the text also fires the document listener and restarts searchDelay. When
			// that timer fires, fillResults returns early, because the direct call below has
			// already recorded the empty query and the current tab.
			searchQuery.setText("");
			if (buttonGroup.getSelectedIndex() == 0) {
				searchFocuses(false);
			} else {
				showAll();
			}
		});

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setOpaque(false);
		buttonPanel.add(clearButton, BorderLayout.CENTER);
		// The strut in NORTH pushes the clear button 5 scaled pixels down inside its panel.
		JComponent hStrut = new JComponent() {};
		hStrut.setPreferredSize(new Dimension(UiScale.scale(20), UiScale.scale(5)));
		buttonPanel.add(hStrut, BorderLayout.NORTH);
		searchPanel.add(buttonPanel, BorderLayout.EAST);

		LabeledField searchField = new LabeledField("focusSelect.search-query", new IconResource("/search20@2x.png"), searchPanel);

		searchQuery.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14.0f)));
		searchQuery.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				searchField.repaint();
			}

			@Override
			public void focusGained(FocusEvent e) {
				searchField.repaint();
			}
		});
		// The search field starts 5 scaled pixels above the bottom of the tab control, so the two
		// overlap slightly.
		searchField.setBounds(UiScale.scale(5), buttonGroup.getY() + buttonGroup.getHeight() - UiScale.scale(5),
				content.getWidth() - UiScale.scale(15), UiScale.scale(58));
		content.add(searchField);

		UiScale.createPlaceholderLabel(searchQuery, TextUtils.getMessage("focusSelect.search-query.hint"))
				.setVerticalAlignment(JLabel.CENTER);

		SwingUtilities.invokeLater(searchQuery::requestFocusInWindow);

		// Each text change restarts this single-shot timer, so the search runs only after typing
		// has paused for 500 ms.
		searchDelay = new Timer(500, (e) -> {
			if (buttonGroup.getSelectedIndex() == 0) {
				searchFocuses(false);
			} else {
				showAll();
			}
		});
		searchDelay.setCoalesce(false);
		searchDelay.setRepeats(false);
		searchQuery.getDocument().addDocumentListener((SimpleDocumentListener) event -> searchDelay.restart());

		table = new JTable() {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			@Override
			public void paint(Graphics g) {
				UiScale.applyRenderingHints(g);
				super.paint(g);
			}
		};
		table.setRowSelectionAllowed(false);
		table.setBorder(BorderFactory.createEmptyBorder());
		table.setCellSelectionEnabled(false);
		table.setTableHeader(null);

		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		// Area of a sub focus row holding the start/pause button
		final int leftX = W - UiScale.scale(55);
		final int rightX = W - UiScale.scale(23);
		// rowTop and rowBottom are offsets from the top of the row's cell. The press and move
		// listeners test the same rectangle, so the hand cursor shows exactly where a press will
		// act.
		final int rowTop = UiScale.scale(18);
		final int rowBottom = UiScale.scale(50);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Only SubFocus rows respond; focus header rows and the load-more placeholder
				// ignore presses, even inside the button area.
				if (e.getX() >= leftX && e.getX() <= rightX) {
					int row = table.rowAtPoint(e.getPoint());
					if (row >= 0) {
						Object object = table.getValueAt(row, 0);
						if (object instanceof SubFocus) {
							SubFocus page = (SubFocus) object;
							Rectangle bounds = table.getCellRect(row, 0, true);
							int y = (int) (e.getY() - bounds.getY());
							if (y >= rowTop && y <= rowBottom) {
								if (page.isPaused()) {
									FocusService.getInstance().startSubFocus(page);
								} else {
									FocusService.getInstance().pauseSubFocus(page);
								}
								// Hiding after the toggle also fades the dialog out and disposes
								// it.
								setVisible(false);
							}
						}
					}
				}
			}
		});

		table.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				if (e.getX() >= leftX && e.getX() <= rightX) {
					int row = table.rowAtPoint(e.getPoint());
					if (row >= 0) {
						Object object = table.getValueAt(row, 0);
						if (object instanceof SubFocus) {
							Rectangle bounds = table.getCellRect(row, 0, true);
							int y = (int) (e.getY() - bounds.getY());
							if (y >= rowTop && y <= rowBottom) {
								table.setCursor(handCursor);
								return;
							}
						}
					}
				}

				table.setCursor(defaultCursor);
			}
		});

		// A Focus with an id becomes a header, and a Focus without one is the row-cap placeholder.
		// Any other value is cast to SubFocus, so the model must hold only Focus or SubFocus
		// values.
		table.setDefaultRenderer(Object.class, (table, value, isSelected, hasFocus, row, column) -> {
			if (value instanceof Focus) {
				Focus f = (Focus) value;
				if (f.getId() != null) {
					PAGE_RENDERER.updateFocus(f);
					return PAGE_RENDERER;
				}
				return LOAD_MORE_FOCUS;
			}

			SUBPAGE_RENDERER.updateSubFocus((SubFocus) value, false);
			return SUBPAGE_RENDERER;
		});

		// Whether to repaint periodically is decided once, here; a sub focus started later does
		// not create the timer.
		SubFocus atual = focusService.getCurrentSubFocus();
		if (atual != null && !atual.isPaused()) {
			repaintTimer = new Timer(500, e -> table.repaint());
			repaintTimer.setCoalesce(false);
			repaintTimer.start();
		} else {
			repaintTimer = null;
		}

		this.scrollpane = new TableScrollPane(table, 20, 31);
		scrollpane.setBorder(BorderFactory.createEmptyBorder());
		JPanel listPanel = new JPanel(null);
		listPanel.setOpaque(false);
		listPanel.setBackground(Color.WHITE);

		int sTop = (searchField.getY() + searchField.getHeight()) + UiScale.scale(7);
		listPanel.setBounds(0, sTop, content.getWidth(), content.getHeight() - sTop);

		// Shown only when fillResults adds no rows; its text depends on the tab and the query.
		hint = new JLabel("", JLabel.CENTER);
		hint.setFont(UiScale.defaultFont.deriveFont(14.0f));
		hint.setBounds(0, UiScale.scale(100), listPanel.getWidth(), UiScale.scale(30));
		listPanel.add(hint);

		listPanel.add(scrollpane);

		scrollpane.setSize(listPanel.getWidth(), listPanel.getHeight());

		content.add(listPanel);

		add(content);
		Rectangle bounds = owner.getBounds();
		// The dialog is centred horizontally on the widget and placed vertically 520 scaled pixels
		// above it when the widget is at the bottom, or 60 below otherwise. The checks that follow
		// clamp it to the usable screen: with a screen at x=0, width 1920 and W=480, p.x=1600
		// becomes 1440.
		Point p = new Point(UiScale.scale(bounds.x) + (bounds.width - getWidth()) / 2,
				UiScale.scale(bounds.y) + UiScale.scale(owner.isBottom() ? -520 : 60));
		Rectangle screenBounds = UiScale.getUsableBounds(getGraphicsConfiguration());
		if (p.x < screenBounds.x) {
			p.x = screenBounds.x;
		} else if (p.x > screenBounds.x + screenBounds.width - W) {
			p.x = screenBounds.x + screenBounds.width - W;
		}

		if (p.y < screenBounds.y) {
			p.y = screenBounds.y;
		} else if (p.y > screenBounds.y + screenBounds.height - H) {
			p.y = screenBounds.y + screenBounds.height - H;
		}
		setLocation(p);
		// Enabling these events is what routes focus changes to processWindowFocusEvent, which
		// closes the dialog when it loses focus.
		enableEvents(AWTEvent.WINDOW_FOCUS_EVENT_MASK);
		// The first fill passes true, so an empty recent list moves the user to the all tab.
		SwingUtilities.invokeLater(() -> searchFocuses(true));
	}

	@Override
	protected void processWindowFocusEvent(WindowEvent e) {
		super.processWindowFocusEvent(e);
		// Close as soon as the dialog loses focus
		if (e.getID() == WindowEvent.WINDOW_LOST_FOCUS) {
			setVisible(false);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// Opacity is set to zero before the window is shown, so it never appears at full opacity
		// before fadeIn starts. Hiding does not call super.setVisible(false); the window stays
		// until fadeOut disposes it, and the timers are stopped so none of them fires on a closing
		// dialog.
		if (visible) {
			RenderFlags.setOpacity(this, 0.0f);
			super.setVisible(visible);
			fadeIn(this, 250);
		} else {
			RenderFlags.setOpacity(this, 1.0f);
			fadeOut(this, 250);
			searchDelay.stop();
			this.refreshTimer.stop();
			if (repaintTimer != null) {
				repaintTimer.stop();
			}
		}
	}

	private void showLastUsed() {
		searchFocuses(false);
	}

	/**
	 * Always reads the last-used list; the query filtering happens in fillResults.
	 */
	private void searchFocuses(boolean focusLastFocused) {
		List<SubFocus> focuses = FocusService.getInstance().getLastUsedSubFocuses();
		fillResults(focuses, focusLastFocused);
	}

	private void showAll() {
		List<SubFocus> focuses = FocusService.getInstance().getAllSubFocuses();
		fillResults(focuses, false);
	}

	private void fillResults(List<SubFocus> input, boolean focusLastFocused) {
		// The query is trimmed and uppercased, so comparisons ignore case and surrounding spaces.
		String query = this.searchQuery.getText().trim().toUpperCase();
		int index = buttonGroup.getSelectedIndex();
		if (!forceSearch && lastSearch != null && index == lastIndex
				&& lastSearch.equals(query)) {
			return;
		}

		lastSearch = query;
		lastIndex = index;
		forceSearch = false;

		// Each call installs a new one-column model, and heights are set row by row after each
		// addRow: 40 for focus headers and 70 for sub focuses.
		DefaultTableModel model = new DefaultTableModel(0, 1);
		this.table.setModel(model);

		// Without recently used entries, switch to the "all" tab instead
		if (input == null || input.isEmpty()) {
			// If the recent list is empty on the first open, this switches to the all tab and
			// returns, leaving the new model empty.
			if (focusLastFocused && buttonGroup.getSelectedIndex() == 0) {
				buttonGroup.setSelectedIndex(1);
				return;
			}
		}

		int row = 0;
		if (input != null) {
			// The query is split on single spaces. Consecutive spaces produce empty tokens, and
			// these match any name because every string contains the empty string.
			String[] q = TextUtils.isBlank(lastSearch) ? null : lastSearch.split(" ");
			if (q != null && q.length == 0) {
				q = null;
			}

			// Starting at -1 gives the first match a header. A header is added only when the focus
			// id differs from the previous match's id, so unsorted input repeats headers: ids A,
			// A, B, A yield the headers A, B, A.
			Long group = -1L;
			for (SubFocus page : input) {
				Focus f = focusService.getFocusOf(page);
				// Sub focuses whose focus cannot be found are skipped entirely.
				if (f != null && (q == null || matchesQuery(f, page, q))) {
					if (!Objects.equals(page.getFocusId(), group)) {
						group = page.getFocusId();
						model.addRow(new Object[] { f });
						table.setRowHeight(row, 40);
						row++;
					}
					model.addRow(new Object[] { page });
					table.setRowHeight(row, 70);
					row++;
				}

				// Past 300 rows, stop and add a row asking to filter for more
				if (row > 300) {
					// This Focus has no id, so the renderer shows LOAD_MORE_FOCUS for it. Header
					// rows count toward the cap: once row reaches 301, the placeholder becomes row
					// index 301, for 302 rows in total.
					Focus focus = new Focus();
					model.addRow(new Object[] { focus });
					table.setRowHeight(row, 40);
					break;
				}
			}
		}

		if (row == 0) {
			// The no-last-focus message appears only on the last-used tab with a blank query;
			// every other empty result shows no-results.
			if (lastIndex == 0 && TextUtils.isBlank(lastSearch)) {
				hint.setText(TextUtils.getMessage("focusSelect.no-last-focus"));
			} else {
				hint.setText(TextUtils.getMessage("focusSelect.no-results"));
			}
			hint.setVisible(true);
		} else {
			hint.setVisible(false);
		}

		// The reset is deferred so it runs after the table has taken on the new rows.
		SwingUtilities.invokeLater(() -> {
			scrollpane.getVerticalScrollBar().setValue(0);
		});
	}

	/**
	 * Each term must appear in the grouper, the focus name or the sub focus name, and different
	 * terms may match different fields. For example, the query WORK MAIL matches focus Work with
	 * sub focus Mail, because ok reaches 2, which equals q.length.
	 */
	private static boolean matchesQuery(Focus f, SubFocus page, String[] q) {
		int ok = 0;

		String fName = f.getName().toUpperCase();
		String fTag = TextUtils.hasText(f.getGrouper()) ? f.getGrouper().toUpperCase() : null;
		String pageName = page.getName().toUpperCase();
		for (String t : q) {
			if ((fTag != null && fTag.contains(t))
					|| fName.contains(t)
					|| pageName.contains(t)) {
				ok++;
			}
		}

		return ok == q.length;
	}

	/**
	 * The label is built once, when the class loads, so its theme colours are those current at
	 * that moment.
	 */
	private static JLabel createHintLabel() {
		final JLabel l = new JLabel(TextUtils.getMessage("focusSelect.filter-to-load-more-hint"));
		l.setOpaque(true);
		l.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14.0f)));
		l.setHorizontalAlignment(JLabel.CENTER);
		l.setBackground(Theme.getCurrent().getControlBackground());
		l.setForeground(Theme.getCurrent().getControlForeground());
		l.setBorder(new EmptyBorder(UiScale.scale(5), UiScale.scale(7), UiScale.scale(5), UiScale.scale(7)));
		return l;
	}

	private static class WindowOpacity {

		private final Window w;

		public WindowOpacity(Window w) {
			this.w = w;
		}

		public void setOpacity(float opacity) {
			RenderFlags.setOpacity(w, opacity);
		}
	}

	/**
	 * Opacity goes from 1 to 0 over the duration, and onFinished disposes the window whether or
	 * not the animation was interrupted.
	 */
	private static void fadeOut(final Window w, int duration) {
		final WindowOpacity wo = new WindowOpacity(w);
		new Animation(w) {
			@Override
			public void onProgress(float progress) {
				wo.setOpacity(1.0f - progress);
			}

			@Override
			public void onFinished(boolean interrupted) {
				w.dispose();
			}
		}
		.setDuration(duration).play();
	}

	private static void fadeIn(final Window w, int duration) {
		w.getBounds().translate(0, UiScale.scale(20));
		final WindowOpacity wo = new WindowOpacity(w);
		// Opacity rises from 0 to 1 while the window slides 20 unscaled pixels down from its
		// starting y; at progress 0.5 it sits at y+10.
		final int y = w.getY();
		new Animation(w) {
			@Override
			public void onProgress(float progress) {
				wo.setOpacity(progress);
				w.setLocation(w.getX(), (int) (y + 20.0f * progress));
			}
		}
		.setDuration(duration).play();
	}

	/**
	 * Disposal is deferred to the event thread, but the reference is cleared at once, so
	 * isDialogVisible returns false straight away.
	 */
	public static void disposeDialog() {
		synchronized (FocusSelectDialog.class) {
			if (instance != null) {
				SwingUtilities.invokeLater(instance::dispose);
				instance = null;
			}
		}
	}

	/**
	 * Every call builds a new dialog rather than reusing the old one. The old dialog is disposed
	 * later on the event thread, and the new one is constructed on the calling thread and shown
	 * later.
	 */
	public static void showDialog(FocusWidget f) {
		synchronized (FocusSelectDialog.class) {
			if (instance != null) {
				SwingUtilities.invokeLater(instance::dispose);
				instance = null;
			}
			instance = new FocusSelectDialog(f);
			FocusSelectDialog d = instance;
			SwingUtilities.invokeLater(() -> d.setVisible(true));
		}
	}
	
	public static boolean isDialogVisible() {
		synchronized (FocusSelectDialog.class) {
			return instance != null && instance.isVisible();
		}
	}

	/**
	 * Setting forceSearch makes fillResults rebuild even when the query and tab are unchanged, so
	 * the active tab's list is reloaded.
	 */
	public static void refresh() {
		synchronized (FocusSelectDialog.class) {
			if (instance != null) {
				instance.forceSearch = true;
				if (instance.buttonGroup.getSelectedIndex() == 0) {
					instance.searchFocuses(false);
				} else {
					instance.showAll();
				}
			}
		}
	}
}
