/*
 * A borderless, icon-only button that paints its icon through a copied Graphics scaled by the
 * toolkit's factor, at half opacity when disabled. It draws a square focus ring only when focus
 * painting is on and the button holds focus; the constructor turns both focusability and focus
 * painting off.
 */
package com.calvelia.activities.desktop.ui;

import static com.calvelia.activities.desktop.toolkit.UiToolkit.*;

import com.calvelia.activities.ui.IconResource;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class IconButton extends JButton
{
	private static final Color focusBorderColor = new Color(86, 142, 196);
	private static final Color focusColor = new Color(165, 197, 225);

	public IconButton(IconResource icon)
	{
		super(icon);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setFocusable(false);
		setFocusPainted(false);
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Works on a copy, so the scale and composite do not carry over to later painting; the
		// copy is disposed at the end.
		Graphics2D copy = (Graphics2D) g.create();
		// The icon is drawn at the origin in scaled coordinates, and the focus ring rectangles
		// below also pass through this scale.
		copy.scale(getScaleFactor(), getScaleFactor());

		if (!isEnabled())
		{
			// SRC_OVER at 0.5 alpha paints the disabled icon at half opacity.
			copy.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		}

		getIcon().paintIcon(this, copy, 0, 0);

		// Both conditions are off by default from the constructor, so the ring appears only after
		// a caller enables focusability and focus painting again.
		if (isFocusPainted() && isFocusOwner())
		{
			copy.setStroke(lightStroke);
			copy.setColor(focusColor);
			copy.drawRect(scalePixels(1), scalePixels(1), getWidth() - scalePixels(2), getHeight() - scalePixels(2));

			copy.setStroke(hairlineStroke);
			copy.setColor(focusBorderColor);

			// The inner rectangle's width and height differ slightly between scaled and unscaled
			// transforms, which keeps its right and bottom edges inside the button.
			if (hasScaledTransform(copy))
			{
				copy.drawRect(scalePixels(2), scalePixels(2), getWidth() - scalePixels(4), getHeight() - scalePixels(5) + 1);
			}
			else
			{
				copy.drawRect(scalePixels(2), scalePixels(2), getWidth() - (scalePixels(4) + 1), getHeight() - scalePixels(5));
			}
		}

		copy.dispose();
	}
}
