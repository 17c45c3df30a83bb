/*
 * Replaces the check box's icons with two images painted at construction: a rounded box, and the
 * same box with a check mark. Each image is 17 pixels square, or 34 when UiScale reports high DPI,
 * with every coordinate multiplied by that same factor.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;

public class StyledCheckBox extends JCheckBox {
	private static final Color borderColor = new Color(0xc5, 0xc5, 0xc5);
	private static final Color backgroundColor = new Color(0xfa, 0xfa, 0xfa);
	private static final Color trackColor = new Color(0xf2, 0xf2, 0xf2);
	private static final Color checkColor = new Color(0x6f, 0x9f, 0xce);

	public StyledCheckBox(String text, boolean initialState) {
		super(text, initialState);

		setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
		setOpaque(false);
		setFocusPainted(false);
		setFocusable(false);

		setIcon(new IconResource(createUncheckedIcon()));
		setSelectedIcon(new IconResource(createCheckedIcon()));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	private BufferedImage createUncheckedIcon() {
		final int hiDpi = UiScale.isHighDpi() ? 2 : 1;
		BufferedImage image = new BufferedImage(17 * hiDpi, 17 * hiDpi, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2D = image.createGraphics();
		UiScale.applyRenderingHints(g2D);

		g2D.setColor(backgroundColor);
		g2D.fillRoundRect(0, 0, image.getWidth(), image.getHeight(), 12 * hiDpi, 12 * hiDpi);

		g2D.setStroke(UiScale.isHighDpi() ? UiScale.strokeMedium : UiScale.strokeThin);
		// The white highlight is a rounded rectangle 24 units tall clipped to the top 14 rows, so
		// only its upper corners and sides show.
		g2D.setClip(0, 0, image.getWidth(), 14 * hiDpi);
		g2D.setColor(Color.WHITE);
		g2D.drawRoundRect(1 * hiDpi + (UiScale.isDoubleScale() ? 1 : 0), 1 * hiDpi + (UiScale.isDoubleScale() ? 1 : 0),
				image.getWidth() - (3 * hiDpi), 24 * hiDpi, 12 * hiDpi, 12 * hiDpi);
		g2D.setClip(0, image.getHeight() - 14 * hiDpi, image.getWidth(), 14 * hiDpi);
		g2D.setColor(trackColor);
		g2D.drawRoundRect(1 * hiDpi + (UiScale.isDoubleScale() ? 1 : 0), 24 * hiDpi, image.getWidth() - (3 * hiDpi),
				image.getHeight() - (27 * hiDpi), 12 * hiDpi, 12 * hiDpi);
		g2D.setClip(0, 0, image.getWidth(), image.getHeight());

		g2D.setColor(borderColor);
		g2D.drawRoundRect(UiScale.isDoubleScale() ? 1 : 0, UiScale.isDoubleScale() ? 1 : 0, image.getWidth() - 1 * hiDpi,
				image.getHeight() - 1 * hiDpi, 12 * hiDpi, 12 * hiDpi);

		g2D.dispose();

		return image;
	}

	private BufferedImage createCheckedIcon() {
		final int hiDpi = UiScale.isHighDpi() ? 2 : 1;

		// Starts from a freshly drawn unchecked image, so drawing the check does not alter the
		// image used as the unchecked icon.
		BufferedImage image = createUncheckedIcon();
		Graphics2D g2d = image.createGraphics();
		UiScale.applyRenderingHints(g2d);

		g2d.setStroke(UiScale.isHighDpi() ? UiScale.strokeHeavy : UiScale.strokeThick);
		g2d.setColor(checkColor);
		// The check mark runs through (5,9), (7,11) and (11,6), which become (10,18), (14,22) and
		// (22,12) at high DPI.
		g2d.drawPolyline(new int[] { 5 * hiDpi, 7 * hiDpi, 11 * hiDpi }, new int[] { 9 * hiDpi, 11 * hiDpi, 6 * hiDpi }, 3);

		g2d.dispose();

		return image;
	}
}
