/*
 * Scroll bar look without arrow buttons. Both arrow buttons have zero size, the track is filled
 * white and the thumb is a translucent dark bar with rounded ends.
 */
package com.calvelia.activities.desktop.ui;

import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

public final class ThinScrollBarUi extends BasicScrollBarUI {

	/**
	 * An alpha of 155 out of 255 lets the content show faintly through the thumb.
	 */
	private static final Color thumbColor = new Color(0, 0, 0, 155);

	private static JButton createZeroSizeButton() {
		JButton b = new JButton("zero button");
		Dimension zeroDim = new Dimension(0, 0);
		b.setPreferredSize(zeroDim);
		b.setMinimumSize(zeroDim);
		b.setMaximumSize(zeroDim);
		// Non-focusable, so keyboard focus never lands on the invisible buttons.
		b.setFocusable(false);
		return b;
	}

	@Override
	protected final JButton createDecreaseButton(int orientation) {
		return createZeroSizeButton();
	}

	@Override
	protected final JButton createIncreaseButton(int orientation) {
		return createZeroSizeButton();
	}

	@Override
	protected final void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		g.setColor(thumbColor);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// diam serves as both the bar width and the corner diameter, so the ends are fully round.
		// A 10-pixel thumb with scalePixels(2) of 2 gives an 8-wide bar with 8-pixel corners,
		// left-aligned.
		int diam = thumbBounds.width - UiToolkit.scalePixels(2);
		g.fillRoundRect(thumbBounds.x, thumbBounds.y, diam, thumbBounds.height, diam, diam);
	}

	@Override
	protected final void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
		g.setColor(Color.WHITE);
		((Graphics2D) g).fill(trackBounds);
	}
}
