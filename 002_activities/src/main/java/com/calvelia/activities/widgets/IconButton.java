/*
 * Paints an icon-only button itself at the UiScale factor, dimmed to half opacity when disabled,
 * with an optional two-tone focus rectangle.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class IconButton extends JButton {
	private static final Color accentColor = new Color(0x56, 0x8e, 0xc4);
	private static final Color focusColor = new Color(0xa5, 0xc5, 0xe1);

	public IconButton(IconResource icon) {
		super(icon);

		setBorder(new EmptyBorder(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The constructor turns off both focusability and focus painting, so the focus rectangle
		// in paintComponent appears only if a caller turns them back on.
		setFocusable(false);
		setFocusPainted(false);
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy of the graphics so the scale and alpha composite set below don't leak to
		// the caller. The copy is disposed at the end.
		final Graphics2D g2D = (Graphics2D) g.create();
		g2D.scale(UiScale.getScaleFactor(), UiScale.getScaleFactor());

		if (!isEnabled()) {
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		}

		getIcon().paintIcon(this, g2D, 0, 0);

		if (isFocusPainted() && isFocusOwner()) {
			g2D.setStroke(UiScale.strokeMedium);
			g2D.setColor(focusColor);
			g2D.drawRect(UiScale.scale(1), UiScale.scale(1), getWidth() - UiScale.scale(2), getHeight() - UiScale.scale(2));

			g2D.setStroke(UiScale.strokeThin);
			g2D.setColor(accentColor);
			// On scaled graphics the inner rectangle's height gains one pixel; otherwise its width
			// loses one.
			if (UiScale.isScaledGraphics(g2D)) {
				g2D.drawRect(UiScale.scale(2), UiScale.scale(2), getWidth() - UiScale.scale(4),
						getHeight() - UiScale.scale(5) + 1);
			} else {
				g2D.drawRect(UiScale.scale(2), UiScale.scale(2), getWidth() - (UiScale.scale(4) + 1),
						getHeight() - UiScale.scale(5));
			}
		}
		g2D.dispose();
	}
}
