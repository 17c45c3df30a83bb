/*
 * Renders a row of equal-width tabs, one per Action in the order added, and fires the action of
 * whichever tab becomes selected. Mouse presses select a tab directly. With keyboard focus, the
 * left and right arrows move a separate focus index, and Enter or Space turns it into the
 * selection. The listeners, key handling and painting all share selectedIndex and focusIndex, and
 * each path repaints after changing them.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.ui.UiScale;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class SegmentedControl extends JComponent {
	private final List<Action> actions = new ArrayList<>();
	/**
	 * Index 0 is the constructor's initial action, and no action fires for it at construction.
	 */
	private int selectedIndex = 0;
	/**
	 * The tab that Enter or Space would select. It is reset to selectedIndex on focus gain and on
	 * every selection.
	 */
	private int focusIndex = 0;

	@SuppressWarnings("serial")
	public SegmentedControl(Action initialAction) {
		super();

		setLayout(null);
		setFocusable(true);

		actions.add(initialAction);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Example: a width of 301 with three actions gives tabWidth 100, so a press at x
				// 300 gives 3, which is clamped to 2. Pressing the already selected tab does
				// nothing.
				final int tabWidth = getWidth() / actions.size();
				// clicks in the leftover pixels at the right edge belong to the last tab
				final int tabIndex = Math.min(e.getX() / tabWidth, actions.size() - 1);
				if (tabIndex != selectedIndex) {
					selectedIndex = tabIndex;
					focusIndex = selectedIndex;
					actions.get(selectedIndex).actionPerformed(null);
					requestFocusInWindow();
					repaint();
				}
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				focusIndex = selectedIndex;
				repaint();
			}

			@Override
			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	/**
	 * There is no range check, so an index outside 0..size-1 throws from actions.get. The action
	 * fires even when the index is unchanged.
	 */
	public void setSelectedIndex(final int index) {
		selectedIndex = index;
		focusIndex = selectedIndex;
		actions.get(selectedIndex).actionPerformed(null);
		repaint();
	}

	@Override
	protected void processKeyEvent(KeyEvent e) {
		// Keys are handled on release only. Arrow moves stop at the first and last tab without
		// wrapping.
		if (e.getID() == KeyEvent.KEY_RELEASED) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				--focusIndex;
				if (focusIndex < 0) {
					focusIndex = 0;
				}
				repaint();
				break;
			case KeyEvent.VK_RIGHT:
				++focusIndex;
				if (focusIndex >= actions.size()) {
					focusIndex = actions.size() - 1;
				}
				repaint();
				break;
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_SPACE:
				selectedIndex = focusIndex;
				actions.get(selectedIndex).actionPerformed(null);
				repaint();
				break;
			}
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);

		JLabel dummy = new JLabel("T");
		dummy.setFont(font);
		// The preferred height is one and a half text lines plus 6 scaled units, measured from a
		// throwaway label in the new font. The width of 100 is a fixed value.
		setPreferredSize(new Dimension(100, (int) (dummy.getPreferredSize().height * 1.5f) + UiScale.scale(6)));
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Theme theme = Theme.getCurrent();

		final Graphics2D g2D = (Graphics2D) g;

		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		if (isFocusOwner()) {
			g2D.setColor(theme.getFocusColor());
			g2D.setStroke(UiScale.strokeThick);
			final int h = getHeight() - 1;
			final int r = (getHeight() - (UiScale.scale(6) + 1)) / 2;
			// The focus ring is drawn before the translate below, so it uses untranslated
			// coordinates.
			g.drawRoundRect(3, 3, getWidth() - UiScale.scale(6), h - UiScale.scale(5), r, r);
		}

		g2D.translate(UiScale.scale(3), UiScale.scale(3));

		g2D.setStroke(UiScale.strokeThin);
		final int height = getHeight() - (UiScale.scale(6) + 1);
		final int arc = height / 2;
		final int width = getWidth() - (UiScale.scale(6) + 1);
		final int tabWidth = width / actions.size();

		int tabOffset = 1;
		for (int i = 0; i < actions.size(); ++i) {
			if (i == selectedIndex) {
				g.setColor(theme.getBaseColor());
			} else {
				g.setColor(Color.WHITE);
			}
			// The first tab is widened by arc so its square right end lies under the next tab's
			// fill, leaving only its left corners rounded. A lone tab uses the plain width.
			if (i == 0) {
				if (actions.size() == 1) {
					g.fillRoundRect(1, 1, tabWidth, height - 1, arc, arc);
				} else {
					g.fillRoundRect(1, 1, tabWidth + arc, height - 1, arc, arc);
				}
			} else if (i == (actions.size() - 1)) {
				// The last tab is clipped to its own slot and drawn starting arc to the left, so
				// only its right corners show rounded. The clip is reset after the loop.
				g.setClip(tabOffset, 1, tabWidth + arc, height);
				g.fillRoundRect(tabOffset - arc, 1, tabWidth + arc, height - 1, arc, arc);
			} else {
				g.fillRect(tabOffset, 1, tabWidth, height - 1);
				g.setColor(theme.getBaseColor());
				g.drawRect(tabOffset, 1, tabWidth - 1, height - 1);
			}

			// The selected tab draws white text on the base color and the others use the reverse.
			// Each label is centered horizontally in its slot.
			if (i == selectedIndex) {
				g.setColor(Color.WHITE);
			} else {
				g.setColor(theme.getBaseColor());
			}
			final String label = actions.get(i).getValue(Action.NAME).toString();
			final Rectangle2D bounds = g.getFontMetrics().getStringBounds(label, g);
			g.drawString(label, tabOffset + (int) ((tabWidth - bounds.getWidth()) / 2d), (int) bounds.getHeight() + 2);

			// The focused tab gets a short bar, half the tab width, below its label.
			if (isFocusOwner() && (i == focusIndex)) {
				int focusWidth = tabWidth / 2;
				g.fillRoundRect(tabOffset + ((tabWidth - focusWidth) / 2), (int) (bounds.getHeight() + UiScale.scale(5)),
						focusWidth, UiScale.scale(2), UiScale.scale(2), UiScale.scale(2));
			}
			tabOffset += tabWidth;
		}
		g.setClip(0, 0, getWidth(), getHeight());

		g.setColor(theme.getBaseColor());
		g.drawRoundRect(1, 1, width - 1, height - 1, arc, arc);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

}
